/*
 * Carries a rivet screen's bank balance and three lists (accepted, reputation and depot entries),
 * keyed by a container id, and serializes them through STREAM_CODEC using the private write and
 * read methods. write emits the id, then the balance, then each list as a clamped count plus
 * entries. read mirrors that sequence exactly, delegating each entry to its RivetMenu record's own
 * read. The compact constructor stores immutable copies of all three lists.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.rivet.RivetMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RivetInfoSyncPayload(
        int containerId,
        int bankBalanceSpurs,
        List<RivetMenu.AcceptedEntry> acceptedEntries,
        List<RivetMenu.ReputationEntry> reputationEntries,
        List<RivetMenu.DepotEntry> depotEntries
) implements CustomPacketPayload {
    public static final Type<RivetInfoSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "rivet_info_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RivetInfoSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            RivetInfoSyncPayload::read
    );

    /**
     * Per-list limits applied by both write and read: 64 accepted entries, 64 reputation entries
     * and 256 depot entries.
     */
    private static final int MAX_ACCEPTED = 64;
    private static final int MAX_CORPS = 64;
    private static final int MAX_DEPOTS = 256;

    /**
     * List.copyOf throws NullPointerException for a null list or element, so every list passed in
     * must be non-null and free of nulls.
     */
    public RivetInfoSyncPayload {
        acceptedEntries = List.copyOf(acceptedEntries);
        reputationEntries = List.copyOf(reputationEntries);
        depotEntries = List.copyOf(depotEntries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, RivetInfoSyncPayload payload) {
        buffer.writeVarInt(payload.containerId);
        // The balance is a varint; a negative value still round-trips but always costs the full
        // five bytes.
        buffer.writeVarInt(payload.bankBalanceSpurs);
        buffer.writeVarInt(Math.min(payload.acceptedEntries.size(), MAX_ACCEPTED));
        for (int i = 0; i < payload.acceptedEntries.size() && i < MAX_ACCEPTED; i++) {
            payload.acceptedEntries.get(i).write(buffer);
        }
        buffer.writeVarInt(Math.min(payload.reputationEntries.size(), MAX_CORPS));
        for (int i = 0; i < payload.reputationEntries.size() && i < MAX_CORPS; i++) {
            payload.reputationEntries.get(i).write(buffer);
        }
        // With 300 depots the count written is 256 and only the first 256 entries follow, keeping
        // the count consistent with the loop.
        buffer.writeVarInt(Math.min(payload.depotEntries.size(), MAX_DEPOTS));
        for (int i = 0; i < payload.depotEntries.size() && i < MAX_DEPOTS; i++) {
            payload.depotEntries.get(i).write(buffer);
        }
    }

    private static RivetInfoSyncPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        int bankBalanceSpurs = buffer.readVarInt();
        int acceptedCount = Math.min(buffer.readVarInt(), MAX_ACCEPTED);
        List<RivetMenu.AcceptedEntry> acceptedEntries = new ArrayList<>(acceptedCount);
        for (int i = 0; i < acceptedCount; i++) {
            acceptedEntries.add(RivetMenu.AcceptedEntry.read(buffer));
        }
        int reputationCount = Math.min(buffer.readVarInt(), MAX_CORPS);
        List<RivetMenu.ReputationEntry> reputationEntries = new ArrayList<>(reputationCount);
        for (int i = 0; i < reputationCount; i++) {
            reputationEntries.add(RivetMenu.ReputationEntry.read(buffer));
        }
        // The clamp here limits allocation and iterations to MAX_DEPOTS even if the count read is
        // larger.
        int depotCount = Math.min(buffer.readVarInt(), MAX_DEPOTS);
        List<RivetMenu.DepotEntry> depotEntries = new ArrayList<>(depotCount);
        for (int i = 0; i < depotCount; i++) {
            depotEntries.add(RivetMenu.DepotEntry.read(buffer));
        }
        return new RivetInfoSyncPayload(containerId, bankBalanceSpurs, acceptedEntries, reputationEntries, depotEntries);
    }
}
