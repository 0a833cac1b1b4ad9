/*
 * Carries a snapshot of a depot interface screen: a set of scalar fields plus lists of available,
 * accepted and reputation entries. STREAM_CODEC delegates to the private write and read methods.
 * write emits the scalars in a fixed order and then each list as a clamped count followed by its
 * entries, and read consumes them in exactly that order, so any field change must be made in both
 * methods together. The compact constructor stores immutable copies of every list.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.depot.DepotInterfaceMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DepotInterfaceSyncPayload(
        int containerId,
        BlockPos interfacePos,
        String depotName,
        String corporationName,
        String authorName,
        int acceptedCount,
        int maxOpen,
        int bankBalanceSpurs,
        boolean submitAllowed,
        List<DepotInterfaceMenu.Entry> availableEntries,
        List<DepotInterfaceMenu.Entry> acceptedEntries,
        List<DepotInterfaceMenu.ReputationEntry> reputationEntries
) implements CustomPacketPayload {
    /**
     * Fixed identifier under the create_trade_depots namespace that type() reports for every
     * instance of this payload.
     */
    public static final Type<DepotInterfaceSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "depot_interface_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DepotInterfaceSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            DepotInterfaceSyncPayload::read
    );

    /**
     * Upper bounds on how many entries each list may encode or decode; they are separate
     * constants, so the entry lists and the reputation list can be limited independently.
     */
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_REPUTATION = 64;

    /**
     * List.copyOf makes each list immutable and throws NullPointerException on a null list or null
     * element, so callers must pass non-null lists free of nulls.
     */
    public DepotInterfaceSyncPayload {
        availableEntries = List.copyOf(availableEntries);
        acceptedEntries = List.copyOf(acceptedEntries);
        reputationEntries = List.copyOf(reputationEntries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, DepotInterfaceSyncPayload payload) {
        buffer.writeVarInt(payload.containerId);
        buffer.writeBlockPos(payload.interfacePos);
        // writeUtf throws instead of truncating when a string exceeds 80 characters, and
        // readUtf(80) in read enforces the same bound, so names must be shortened before the
        // payload is built.
        buffer.writeUtf(payload.depotName, 80);
        buffer.writeUtf(payload.corporationName, 80);
        buffer.writeUtf(payload.authorName, 80);
        buffer.writeVarInt(payload.acceptedCount);
        buffer.writeVarInt(payload.maxOpen);
        buffer.writeVarInt(payload.bankBalanceSpurs);
        buffer.writeBoolean(payload.submitAllowed);
        // The count written is the clamped size, so it always equals the number of entries the
        // loop emits; with 70 available entries the count is 64 and entries 64 to 69 are dropped
        // silently.
        buffer.writeVarInt(Math.min(payload.availableEntries.size(), MAX_ENTRIES));
        for (int i = 0; i < payload.availableEntries.size() && i < MAX_ENTRIES; i++) {
            payload.availableEntries.get(i).write(buffer);
        }
        buffer.writeVarInt(Math.min(payload.acceptedEntries.size(), MAX_ENTRIES));
        for (int i = 0; i < payload.acceptedEntries.size() && i < MAX_ENTRIES; i++) {
            payload.acceptedEntries.get(i).write(buffer);
        }
        buffer.writeVarInt(Math.min(payload.reputationEntries.size(), MAX_REPUTATION));
        for (int i = 0; i < payload.reputationEntries.size() && i < MAX_REPUTATION; i++) {
            payload.reputationEntries.get(i).write(buffer);
        }
    }

    private static DepotInterfaceSyncPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        BlockPos interfacePos = buffer.readBlockPos();
        String depotName = buffer.readUtf(80);
        String corporationName = buffer.readUtf(80);
        String authorName = buffer.readUtf(80);
        int acceptedCount = buffer.readVarInt();
        int maxOpen = buffer.readVarInt();
        int bankBalanceSpurs = buffer.readVarInt();
        boolean submitAllowed = buffer.readBoolean();
        // The received count is clamped again before allocating, so the reader never allocates or
        // loops past 64 entries.
        int availableCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<DepotInterfaceMenu.Entry> availableEntries = new ArrayList<>(availableCount);
        for (int i = 0; i < availableCount; i++) {
            availableEntries.add(DepotInterfaceMenu.Entry.read(buffer));
        }
        int acceptedEntryCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<DepotInterfaceMenu.Entry> acceptedEntries = new ArrayList<>(acceptedEntryCount);
        for (int i = 0; i < acceptedEntryCount; i++) {
            acceptedEntries.add(DepotInterfaceMenu.Entry.read(buffer));
        }
        int reputationCount = Math.min(buffer.readVarInt(), MAX_REPUTATION);
        List<DepotInterfaceMenu.ReputationEntry> reputationEntries = new ArrayList<>(reputationCount);
        for (int i = 0; i < reputationCount; i++) {
            reputationEntries.add(DepotInterfaceMenu.ReputationEntry.read(buffer));
        }
        // Going through the canonical constructor turns these mutable ArrayLists into immutable
        // copies.
        return new DepotInterfaceSyncPayload(containerId, interfacePos, depotName, corporationName, authorName,
                acceptedCount, maxOpen, bankBalanceSpurs, submitAllowed,
                availableEntries, acceptedEntries, reputationEntries);
    }
}
