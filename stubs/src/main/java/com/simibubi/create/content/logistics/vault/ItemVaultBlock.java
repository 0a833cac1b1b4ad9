// Stand-in for Create's com.simibubi.create.content.logistics.vault.ItemVaultBlock: a storage block with an item vault block entity.
package com.simibubi.create.content.logistics.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ItemVaultBlock extends Block implements EntityBlock {
    private BlockEntityType<ItemVaultBlockEntity> blockEntityType;

    public ItemVaultBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Bound once the vault's block-entity type is registered. */
    public void setBlockEntityType(BlockEntityType<ItemVaultBlockEntity> blockEntityType) {
        this.blockEntityType = blockEntityType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.create(pos, state);
    }
}
