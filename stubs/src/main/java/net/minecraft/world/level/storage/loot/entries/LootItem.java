// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.entries.LootItem (an entry giving one item).
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class LootItem extends LootPoolEntryContainer {
    private final Item item;

    private LootItem(Item item) {
        this.item = item;
    }

    public static Builder lootTableItem(ItemLike item) {
        return new Builder(item.asItem());
    }

    @Override
    public void createItems(List<ItemStack> output, RandomSource random) {
        // Always adds one item; the game's entry also applies its loot functions, such as
        // set_count.
        output.add(new ItemStack(item));
    }

    public static final class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;

        private Builder(Item item) {
            this.item = item;
        }

        @Override
        public LootPoolEntryContainer build() {
            return new LootItem(item);
        }
    }
}
