package com.draleren.createtradedepots.rivet;

import com.draleren.createtradedepots.registry.ModBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the rivet's owner. A rivet without an owner, such as one found on a salvaged wreck after
 * SalvageWreckManager stripped "owner_id" and "owner_name", is unowned.
 */
public final class RivetBlockEntity extends BlockEntity {
    private UUID ownerId;
    private String ownerName = "";

    public RivetBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.RIVET_BLOCK_ENTITY.get(), pos, blockState);
    }

    public Optional<UUID> ownerId() {
        return Optional.ofNullable(ownerId);
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(UUID ownerId, String ownerName) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // These key names are the ones SalvageWreckManager strips from salvaged rivets.
        if (ownerId != null) {
            tag.putUUID("owner_id", ownerId);
        }
        if (!ownerName.isBlank()) {
            tag.putString("owner_name", ownerName);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ownerId = tag.hasUUID("owner_id") ? tag.getUUID("owner_id") : null;
        ownerName = tag.contains("owner_name", Tag.TAG_STRING) ? tag.getString("owner_name") : "";
    }
}
