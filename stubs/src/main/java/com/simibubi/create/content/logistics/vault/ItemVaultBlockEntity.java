// Stand-in for Create's com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity: the stacks a vault block
// holds, saved with the block entity.
package com.simibubi.create.content.logistics.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each block keeps its own 20 slots here, unlike Create, where joined vault blocks form one
 * multiblock sharing one inventory.
 */
public class ItemVaultBlockEntity extends BlockEntity {
    /** Stacks one vault block holds. */
    public static final int SLOTS_PER_BLOCK = 20;
    private final ItemVaultInventory inventory = new ItemVaultInventory(SLOTS_PER_BLOCK, this::setChanged);

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The item handler of this vault block. */
    public ItemVaultInventory getInventoryOfBlock() {
        return inventory;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", inventory.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND), registries);
    }
}
