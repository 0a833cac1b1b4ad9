// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: a container that keeps the loot table it is to be filled from.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items;
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;
    private Component name;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public Component getCustomName() {
        return name;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    public void setLootTableSeed(long seed) {
        this.lootTableSeed = seed;
    }

    public ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        // Returns the stored stack as is; Minecraft first fills the container from its loot table
        // on such access, which never happens here.
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = getItem(slot).split(amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes the loot table and the items both; Minecraft writes the items only when no loot
        // table is set, and leaves out a zero seed.
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.location().toString());
            tag.putLong("LootTableSeed", lootTableSeed);
        }
        if (name != null) {
            tag.putString("CustomName", name.getString());
        }
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                CompoundTag entry = items.get(slot).save(registries);
                entry.putByte("Slot", (byte) slot);
                list.add(entry);
            }
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        lootTable = tag.contains("LootTable") ? ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(tag.getString("LootTable"))) : null;
        lootTableSeed = tag.getLong("LootTableSeed");
        // The name is kept as plain text, where Minecraft stores it as a JSON component.
        name = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        clearContent();
        // Items load even when a loot table is present; Minecraft skips them then.
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            int slot = entry.getByte("Slot") & 255;
            if (slot < items.size()) {
                items.set(slot, ItemStack.parseOptional(registries, entry));
            }
        }
    }
}
