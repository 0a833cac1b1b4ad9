/*
 * Holds one immutable contract record that serves both item-fulfillment orders and salvage leads,
 * and `kind` decides which of the fields matter. Every change returns a new instance built by a
 * copy method. Each copy method changes only the owner and state, the salvage target data, or the
 * delivered progress, and carries the other fields over unchanged.
 */
package com.draleren.createtradedepots.contract;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record DepotContract(
        UUID contractId,
        ContractKind kind,
        UUID depotId,
        ResourceLocation corpId,
        String theme,
        ResourceLocation itemId,
        String title,
        String shortDescription,
        String longDescription,
        int requestedCount,
        int deliveredCount,
        int sizeRating,
        int complexityRating,
        int rewardEstimate,
        int reputationEstimate,
        int priceSpurs,
        long expiresAtGameTime,
        ResourceLocation targetDimension,
        int targetX,
        int targetY,
        int targetZ,
        int mapScale,
        String placementLabel,
        int durationTicks,
        int rotationDegrees,
        String salvageFile,
        ContractState state,
        UUID ownerPlayerId
) {
    /**
     * Short constructor for item orders. It fixes `kind` to ITEM_FULFILLMENT and leaves the title
     * and description fields as empty strings. It also sets the price to 0, the expiry to
     * Long.MIN_VALUE and the target dimension to null, and sets the coordinates, map scale,
     * duration and rotation to 0.
     */
    public DepotContract(
            UUID contractId,
            UUID depotId,
            ResourceLocation corpId,
            String theme,
            ResourceLocation itemId,
            int requestedCount,
            int deliveredCount,
            int sizeRating,
            int complexityRating,
            int rewardEstimate,
            int reputationEstimate,
            ContractState state,
            UUID ownerPlayerId
    ) {
        this(
                contractId,
                ContractKind.ITEM_FULFILLMENT,
                depotId,
                corpId,
                theme,
                itemId,
                "",
                "",
                "",
                requestedCount,
                deliveredCount,
                sizeRating,
                complexityRating,
                rewardEstimate,
                reputationEstimate,
                0,
                Long.MIN_VALUE,
                null,
                0,
                0,
                0,
                0,
                "",
                0,
                0,
                "",
                state,
                ownerPlayerId
        );
    }

    /**
     * Clamped at zero, so a delivered count above the requested count gives 0 rather than a
     * negative number. For example, 20 requested and 25 delivered returns 0.
     */
    public int remainingCount() {
        return Math.max(0, requestedCount - deliveredCount);
    }

    public boolean isItemFulfillment() {
        return kind == ContractKind.ITEM_FULFILLMENT;
    }

    public boolean isSalvageLead() {
        return kind == ContractKind.SALVAGE_LEAD;
    }

    /**
     * Copies every field, including the expiry and the salvage target. Only the state changes, to
     * ACCEPTED, and the owner is replaced by `playerId`.
     */
    public DepotContract acceptedBy(UUID playerId) {
        return new DepotContract(
                contractId,
                kind,
                depotId,
                corpId,
                theme,
                itemId,
                title,
                shortDescription,
                longDescription,
                requestedCount,
                deliveredCount,
                sizeRating,
                complexityRating,
                rewardEstimate,
                reputationEstimate,
                priceSpurs,
                expiresAtGameTime,
                targetDimension,
                targetX,
                targetY,
                targetZ,
                mapScale,
                placementLabel,
                durationTicks,
                rotationDegrees,
                salvageFile,
                ContractState.ACCEPTED,
                playerId
        );
    }

    /**
     * Accepts a salvage lead and at the same moment replaces the expiry, target dimension,
     * coordinates and map scale with the given values. The placement label, duration and salvage
     * file are kept. floorMod normalizes the rotation into 0..359, so -90 becomes 270 and 450
     * becomes 90.
     */
    public DepotContract acceptedSalvageBy(
            UUID playerId,
            long nextExpiresAtGameTime,
            ResourceLocation nextTargetDimension,
            int nextTargetX,
            int nextTargetY,
            int nextTargetZ,
            int nextMapScale,
            int nextRotationDegrees
    ) {
        return new DepotContract(
                contractId,
                kind,
                depotId,
                corpId,
                theme,
                itemId,
                title,
                shortDescription,
                longDescription,
                requestedCount,
                deliveredCount,
                sizeRating,
                complexityRating,
                rewardEstimate,
                reputationEstimate,
                priceSpurs,
                nextExpiresAtGameTime,
                nextTargetDimension,
                nextTargetX,
                nextTargetY,
                nextTargetZ,
                nextMapScale,
                placementLabel,
                durationTicks,
                Math.floorMod(nextRotationDegrees, 360),
                salvageFile,
                ContractState.ACCEPTED,
                playerId
        );
    }

    /**
     * Clamps the new value into 0..requestedCount. With 32 requested, passing 40 stores 32 and
     * switches the state to COMPLETED, while passing -5 stores 0 and keeps the current state. With
     * requestedCount 0, any value completes the contract. Lowering the count never moves a
     * COMPLETED contract back to an earlier state.
     */
    public DepotContract withDeliveredCount(int nextDeliveredCount) {
        int clampedDelivered = Math.max(0, Math.min(requestedCount, nextDeliveredCount));
        return new DepotContract(
                contractId,
                kind,
                depotId,
                corpId,
                theme,
                itemId,
                title,
                shortDescription,
                longDescription,
                requestedCount,
                clampedDelivered,
                sizeRating,
                complexityRating,
                rewardEstimate,
                reputationEstimate,
                priceSpurs,
                expiresAtGameTime,
                targetDimension,
                targetX,
                targetY,
                targetZ,
                mapScale,
                placementLabel,
                durationTicks,
                rotationDegrees,
                salvageFile,
                clampedDelivered >= requestedCount ? ContractState.COMPLETED : state,
                ownerPlayerId
        );
    }
}
