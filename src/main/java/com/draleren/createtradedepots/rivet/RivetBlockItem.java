package com.draleren.createtradedepots.rivet;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * The rivet's item: places the rivet block, and is the creative tab's icon.
 */
public final class RivetBlockItem extends BlockItem {
    public RivetBlockItem(RivetBlock block, Item.Properties properties) {
        super(block, properties);
    }
}
