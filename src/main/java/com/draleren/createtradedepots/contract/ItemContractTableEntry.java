/*
 * Pairs a contract item id with its complexity rating.
 */
package com.draleren.createtradedepots.contract;

import net.minecraft.resources.ResourceLocation;

public record ItemContractTableEntry(ResourceLocation itemId, int complexityRating) {
}
