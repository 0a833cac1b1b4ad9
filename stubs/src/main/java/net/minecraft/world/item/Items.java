// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, and an item for each stand-in block.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new AirItem(Blocks.AIR, new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new MapItem(new Item.Properties()));

    static {
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (id.getNamespace().equals("minecraft") && !BuiltInRegistries.ITEM.containsKey(id) && !block.defaultBlockState().liquid()) {
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, "minecraft:" + name, item);
    }

    /** The empty item: stands for the air block and for nothing in a slot. */
    private static final class AirItem extends BlockItem {
        AirItem(Block block, Item.Properties properties) {
            super(block, properties);
        }
    }
}
