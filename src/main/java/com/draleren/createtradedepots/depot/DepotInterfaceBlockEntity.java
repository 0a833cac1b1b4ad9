/*
 * Stores which depot an interface block is linked to, as its id, corporation id and name, plus the
 * name of whoever placed it, and saves these to NBT. The depot containing the block's position,
 * looked up through DepotManager, is the authority. resolveAttachedDepot brings the cached link in
 * line with it on each call, and the block calls attachTo directly at placement.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.registry.ModBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class DepotInterfaceBlockEntity extends BlockEntity {
    /**
     * A null id, a null corporation id and an empty name together mean the interface is unlinked.
     */
    private UUID attachedDepotId;
    private ResourceLocation attachedCorpId;
    private String attachedDepotName = "";
    private String placedBy = "";

    public DepotInterfaceBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.DEPOT_INTERFACE_BLOCK_ENTITY.get(), pos, blockState);
    }

    public Optional<DepotRecord> resolveAttachedDepot(MinecraftServer server) {
        if (level == null) {
            return Optional.empty();
        }

        // A missing level returns empty without touching the cached link. A level with no depot at
        // this position clears it.
        Optional<DepotRecord> depot = DepotManager.getDepotAtBlockPos(server, level.dimension(), worldPosition);

        if (depot.isEmpty()) {
            clearAttachment();
            return Optional.empty();
        }

        DepotRecord record = depot.get();

        // Only a different depot id triggers attachTo. When the depot at this position keeps its
        // id, the cached name and corporation id are not rewritten here.
        if (attachedDepotId == null || !attachedDepotId.equals(record.depotId())) {
            attachTo(record);
        }

        return Optional.of(record);
    }

    public Optional<UUID> attachedDepotId() {
        return Optional.ofNullable(attachedDepotId);
    }

    public Optional<ResourceLocation> attachedCorpId() {
        return Optional.ofNullable(attachedCorpId);
    }

    public String attachedDepotName() {
        return attachedDepotName;
    }

    public String placedBy() {
        return placedBy;
    }

    public void setPlacedBy(String placedBy) {
        // A null name is stored as an empty string, and any other name is trimmed.
        this.placedBy = placedBy == null ? "" : placedBy.trim();
        setChanged();
    }

    public void attachTo(DepotRecord depot) {
        attachedDepotId = depot.depotId();
        attachedCorpId = depot.corpId();
        attachedDepotName = depot.name();
        setChanged();
    }

    private void clearAttachment() {
        // Returning early when nothing is linked avoids calling setChanged for no change.
        if (attachedDepotId == null && attachedCorpId == null && attachedDepotName.isBlank()) {
            return;
        }

        attachedDepotId = null;
        attachedCorpId = null;
        attachedDepotName = "";
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Unset values are left out of the tag, and loadAdditional reads a missing key back as
        // null or an empty string.
        if (attachedDepotId != null) {
            tag.putUUID("attached_depot_id", attachedDepotId);
        }

        if (attachedCorpId != null) {
            tag.putString("attached_corp_id", attachedCorpId.toString());
        }

        if (!attachedDepotName.isBlank()) {
            tag.putString("attached_depot_name", attachedDepotName);
        }

        if (!placedBy.isBlank()) {
            tag.putString("placed_by", placedBy);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        attachedDepotId = tag.hasUUID("attached_depot_id") ? tag.getUUID("attached_depot_id") : null;
        // The corporation id is reset before parsing, so a value from an earlier load cannot
        // survive. A malformed string leaves it null instead of failing the whole load.
        attachedCorpId = null;

        if (tag.contains("attached_corp_id", Tag.TAG_STRING)) {
            try {
                attachedCorpId = ResourceLocation.parse(tag.getString("attached_corp_id"));
            } catch (RuntimeException ignored) {
                attachedCorpId = null;
            }
        }

        attachedDepotName = tag.contains("attached_depot_name", Tag.TAG_STRING)
                ? tag.getString("attached_depot_name")
                : "";
        placedBy = tag.contains("placed_by", Tag.TAG_STRING)
                ? tag.getString("placed_by")
                : "";
    }
}
