/*
 * Bundles an item contract candidate's theme, item id, resolved Item and complexity rating.
 */
package com.draleren.createtradedepots.contract;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public record ItemContractDefinition(
        String theme,
        ResourceLocation itemId,
        Item item,
        int complexityRating) {
}
