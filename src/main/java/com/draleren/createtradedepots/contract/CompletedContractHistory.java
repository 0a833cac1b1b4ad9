/*
 * Immutable record of one finished contract, tying the player, contract, depot, corporation and
 * requested item to its ratings, payouts and completion day.
 */
package com.draleren.createtradedepots.contract;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record CompletedContractHistory(
        UUID playerId,
        UUID contractId,
        UUID depotId,
        ResourceLocation corpId,
        ResourceLocation itemId,
        int requestedCount,
        int sizeRating,
        int complexityRating,
        int rewardAmount,
        int reputationAmount,
        long completedDay
) {
}
