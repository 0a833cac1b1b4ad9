/*
 * Carries two cargo lists for a rivet screen, tagged with a container id, and serializes them
 * through STREAM_CODEC via the private write and read methods. Each list goes on the wire as a
 * clamped count followed by that many entries, and the entry encoding is handled by
 * RivetMenu.CargoEntry and CargoStackEntry. read consumes the lists in the same order write
 * produced them.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.rivet.RivetMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RivetCargoSyncPayload(
        int containerId,
        List<RivetMenu.CargoEntry> cargoEntries,
        List<RivetMenu.CargoStackEntry> cargoStackEntries
) implements CustomPacketPayload {
    public static final Type<RivetCargoSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "rivet_cargo_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RivetCargoSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> write(buffer, payload),
            RivetCargoSyncPayload::read
    );

    /**
     * Caps on encoded entries: up to 128 cargo entries and 512 stack entries, and anything past
     * the cap is not sent.
     */
    private static final int MAX_CARGO_ENTRIES = 128;
    private static final int MAX_CARGO_STACKS = 512;

    /**
     * Stores immutable copies; List.copyOf throws NullPointerException on a null list or element.
     */
    public RivetCargoSyncPayload {
        cargoEntries = List.copyOf(cargoEntries);
        cargoStackEntries = List.copyOf(cargoStackEntries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, RivetCargoSyncPayload payload) {
        buffer.writeVarInt(payload.containerId);
        buffer.writeVarInt(Math.min(payload.cargoEntries.size(), MAX_CARGO_ENTRIES));
        for (int i = 0; i < payload.cargoEntries.size() && i < MAX_CARGO_ENTRIES; i++) {
            payload.cargoEntries.get(i).write(buffer);
        }
        // For example, 600 stack entries produce a count of 512 followed by the first 512 entries,
        // matching what the loop below writes.
        buffer.writeVarInt(Math.min(payload.cargoStackEntries.size(), MAX_CARGO_STACKS));
        for (int i = 0; i < payload.cargoStackEntries.size() && i < MAX_CARGO_STACKS; i++) {
            payload.cargoStackEntries.get(i).write(buffer);
        }
    }

    private static RivetCargoSyncPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        int cargoEntryCount = Math.min(buffer.readVarInt(), MAX_CARGO_ENTRIES);
        List<RivetMenu.CargoEntry> cargoEntries = new ArrayList<>(cargoEntryCount);
        for (int i = 0; i < cargoEntryCount; i++) {
            cargoEntries.add(RivetMenu.CargoEntry.read(buffer));
        }
        // Clamping the decoded count bounds both the ArrayList capacity and the number of entry
        // reads.
        int cargoStackCount = Math.min(buffer.readVarInt(), MAX_CARGO_STACKS);
        List<RivetMenu.CargoStackEntry> cargoStackEntries = new ArrayList<>(cargoStackCount);
        for (int i = 0; i < cargoStackCount; i++) {
            cargoStackEntries.add(RivetMenu.CargoStackEntry.read(buffer));
        }
        return new RivetCargoSyncPayload(containerId, cargoEntries, cargoStackEntries);
    }
}
