/*
 * Sends a list of depot boundaries as one custom packet. Each entry holds ids, names, a dimension,
 * selected chunk tiles, a bounding box, a height range and two colors. The codec writes a count
 * and then each entry field by field, and reads them back in the same order. Both sides cap lists
 * alike, at 128 depots and 32 chunk tiles per depot, and the constructor and chunk reader store
 * immutable copies.
 */
package com.draleren.createtradedepots.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record DepotBoundaryPayload(List<Entry> depots) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DepotBoundaryPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "depot_boundaries"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DepotBoundaryPayload> STREAM_CODEC = StreamCodec.of(
            DepotBoundaryPayload::write,
            DepotBoundaryPayload::read);
    /**
     * With 200 depots, the count written is 128 and only the first 128 entries follow.
     */
    private static final int MAX_DEPOTS = 128;

    public DepotBoundaryPayload {
        // List.copyOf also throws on a null list or on null elements, so every entry must be
        // present.
        depots = List.copyOf(depots);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, DepotBoundaryPayload payload) {
        buffer.writeVarInt(Math.min(payload.depots.size(), MAX_DEPOTS));
        for (int i = 0; i < payload.depots.size() && i < MAX_DEPOTS; i++) {
            payload.depots.get(i).write(buffer);
        }
    }

    private static DepotBoundaryPayload read(RegistryFriendlyByteBuf buffer) {
        // Clamping the incoming count keeps a large value from sizing the list or driving the loop
        // past what the writer can send.
        int size = Math.min(buffer.readVarInt(), MAX_DEPOTS);
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(Entry.read(buffer));
        }
        return new DepotBoundaryPayload(entries);
    }

    public record Entry(
            UUID depotId,
            String depotName,
            ResourceLocation corpId,
            String corporationName,
            ResourceKey<Level> dimension,
            List<ChunkTile> selectedChunks,
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            int baseY,
            int maxY,
            int primaryRgb,
            int secondaryRgb) {
        private static Entry read(RegistryFriendlyByteBuf buffer) {
            // Arguments are read in the exact order write emits them. Both names are limited to 80
            // characters, and the dimension key is rebuilt from its written location.
            return new Entry(buffer.readUUID(), buffer.readUtf(80), buffer.readResourceLocation(),
                    buffer.readUtf(80), ResourceKey.create(Registries.DIMENSION,
                            buffer.readResourceLocation()),
                    readChunks(buffer),
                    buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                    buffer.readInt(), buffer.readInt(), buffer.readInt());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(depotId);
            // A name longer than 80 characters makes writeUtf throw, so both name fields must fit
            // that limit.
            buffer.writeUtf(depotName, 80);
            buffer.writeResourceLocation(corpId);
            buffer.writeUtf(corporationName, 80);
            buffer.writeResourceLocation(dimension.location());
            writeChunks(buffer, selectedChunks);
            buffer.writeInt(minX);
            buffer.writeInt(minZ);
            buffer.writeInt(maxX);
            buffer.writeInt(maxZ);
            buffer.writeInt(baseY);
            buffer.writeInt(maxY);
            buffer.writeInt(primaryRgb);
            buffer.writeInt(secondaryRgb);
        }

        /**
         * Scans the selected tiles in order and returns true on the first tile whose x and z both
         * match.
         */
        public boolean containsChunk(int chunkX, int chunkZ) {
            return selectedChunks.stream().anyMatch(chunk -> chunk.x() == chunkX && chunk.z() == chunkZ);
        }
    }

    public record ChunkTile(int x, int z) {
    }

    private static void writeChunks(RegistryFriendlyByteBuf buffer, List<ChunkTile> chunks) {
        // Uses the same cap of 32 as readChunks; for example, 40 tiles are sent as a count of 32
        // followed by 32 pairs of ints.
        buffer.writeVarInt(Math.min(chunks.size(), 32));
        for (int i = 0; i < chunks.size() && i < 32; i++) {
            buffer.writeInt(chunks.get(i).x());
            buffer.writeInt(chunks.get(i).z());
        }
    }

    private static List<ChunkTile> readChunks(RegistryFriendlyByteBuf buffer) {
        int size = Math.min(buffer.readVarInt(), 32);
        List<ChunkTile> chunks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            chunks.add(new ChunkTile(buffer.readInt(), buffer.readInt()));
        }
        // Returned as an immutable list, like the depot list held by the payload.
        return List.copyOf(chunks);
    }
}
