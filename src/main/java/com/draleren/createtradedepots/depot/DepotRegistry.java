/*
 * Keeps a world's trade depots as a saved map from depot id to DepotRecord and answers which
 * non-planned depot claims a given chunk or block. Every creation path ends in one private
 * createDepot. That method takes a block-space box and derives the chunk span, anchor chunk,
 * random id and generated name from it. Planned depots start with only a chosen chunk set, and
 * realizePlannedDepot replaces them once a structure has been placed. Every mutation ends with
 * setDirty so that SavedData writes the map through save, and load rebuilds it from the same NBT
 * layout, filling in defaults for missing fields.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.config.TradeDepotsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class DepotRegistry extends SavedData {
    /**
     * Key under which the level's data storage files this registry; under a different key,
     * existing worlds would find no data and start with an empty registry.
     */
    static final String DATA_NAME = "create_trade_depots_depots";
    /**
     * Pairs the no-argument constructor, used when no saved data exists, with load, used to read
     * existing NBT.
     */
    static final Factory<DepotRegistry> FACTORY = new Factory<>(DepotRegistry::new, DepotRegistry::load);

    /**
     * Insertion-ordered, so save writes depots in creation order and the lookups below return the
     * earliest-created match. A put on an existing id keeps its position, so updates do not
     * reorder entries.
     */
    private final Map<UUID, DepotRecord> depots = new LinkedHashMap<>();

    public Collection<DepotRecord> all() {
        // An unmodifiable snapshot, so callers cannot alter the map and later registry changes do
        // not show up in it.
        return List.copyOf(this.depots.values());
    }

    public Optional<DepotRecord> get(UUID depotId) {
        return Optional.ofNullable(this.depots.get(depotId));
    }

    public Optional<DepotRecord> remove(UUID depotId) {
        DepotRecord removed = this.depots.remove(depotId);
        // Unknown ids return empty without marking the data dirty.
        if (removed == null) {
            return Optional.empty();
        }
        this.setDirty();
        return Optional.of(removed);
    }

    /**
     * Matches only on the depot's selected chunk keys, not its block bounds, and skips PLANNED
     * depots. If selections overlap, the first depot in insertion order wins.
     */
    public Optional<DepotRecord> getDepotAtChunk(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return this.depots.values().stream()
                .filter(depot -> depot.dimension().equals(dimension))
                .filter(depot -> depot.state() != DepotState.PLANNED)
                .filter(depot -> intersectsChunk(depot, chunkX, chunkZ))
                .findFirst();
    }

    /**
     * The block's chunk must be selected and its Y must lie within the depot's effective vertical
     * range. Planned depots never match.
     */
    public Optional<DepotRecord> getDepotAtBlockPos(ResourceKey<Level> dimension, BlockPos pos) {
        return this.depots.values().stream()
                .filter(depot -> depot.dimension().equals(dimension))
                .filter(depot -> depot.state() != DepotState.PLANNED)
                .filter(depot -> containsBlock(depot, pos))
                .findFirst();
    }

    /**
     * The inverse of the lookups above: only PLANNED depots of the dimension, returned as an
     * unmodifiable list.
     */
    public List<DepotRecord> plannedDepots(ResourceKey<Level> dimension) {
        return this.depots.values().stream()
                .filter(depot -> depot.dimension().equals(dimension))
                .filter(depot -> depot.state() == DepotState.PLANNED)
                .toList();
    }

    /**
     * Creates an already GENERATED depot with a config-sized square around centerPos, skipping the
     * planning step.
     */
    public DepotRecord createTestDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos) {
        return this.createDepot(corpId, dimension, centerPos, DepotPlacementMode.LAND_FLATTENED, DepotState.GENERATED);
    }

    public DepotRecord createTestDepot(
            ResourceLocation corpId,
            ResourceKey<Level> dimension,
            DepotStructurePlacer.PlacedDepotStructure footprint,
            Collection<DepotStructurePlacer.PlacedFoundation> foundations
    ) {
        // Generated depot whose Y range comes from the footprint box widened by any placed
        // foundations.
        return this.createDepotForPlacement(corpId, dimension, footprint, foundations, DepotPlacementMode.LAND_FLATTENED, DepotState.GENERATED);
    }

    public DepotRecord createTestDepot(
            ResourceLocation corpId,
            ResourceKey<Level> dimension,
            DepotStructurePlacer.PlacedDepotStructure footprint,
            DepotStructurePlacer.MarkerProcessingResult markerResult
    ) {
        // Same as the overload above, but the marker-derived bounds replace the footprint box when
        // the marker result has them.
        return this.createDepotForPlacement(corpId, dimension, footprint, markerResult.foundations(), markerResult.bounds(), DepotPlacementMode.LAND_FLATTENED, DepotState.GENERATED);
    }

    public DepotRecord createPlannedDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos) {
        // Assumes the ground lies one block below the center.
        return this.createPlannedDepot(corpId, dimension, centerPos, centerPos.getY() - 1);
    }

    public DepotRecord createPlannedDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY) {
        // Selects only the chunk holding the center. The >> 4 floors, so x = -1 maps to chunk -1,
        // not 0.
        return this.createPlannedDepot(corpId, dimension, centerPos, groundY, Set.of(DepotRecord.chunkKey(centerPos.getX() >> 4, centerPos.getZ() >> 4)));
    }

    /**
     * The depot stays PLANNED, so chunk and block lookups ignore it until realizePlannedDepot
     * turns it into GENERATED.
     */
    public DepotRecord createPlannedDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY, Set<String> selectedChunkKeys) {
        // The starting box is the single block at centerPos. processingAreaBounds turns it into a
        // Y range from centerY minus the below padding to centerY plus the above padding.
        // selectedChunkEnvelope then replaces X and Z with the full blocks of the selected chunks.
        return this.createDepot(
                corpId,
                dimension,
                centerPos,
                groundY,
                selectedChunkEnvelope(selectedChunkKeys, processingAreaBounds(centerPos, new Bounds(
                        centerPos.getX(),
                        centerPos.getY(),
                        centerPos.getZ(),
                        centerPos.getX(),
                        centerPos.getY(),
                        centerPos.getZ()
                ))),
                DepotPlacementMode.LAND_FLATTENED,
                DepotState.PLANNED,
                selectedChunkKeys
        );
    }

    DepotRecord createDepotForPlacement(
            ResourceLocation corpId,
            ResourceKey<Level> dimension,
            DepotStructurePlacer.PlacedDepotStructure footprint,
            Collection<DepotStructurePlacer.PlacedFoundation> foundations,
            DepotPlacementMode placementMode,
            DepotState state
    ) {
        return this.createDepotForPlacement(corpId, dimension, footprint, foundations, Optional.empty(), placementMode, state);
    }

    DepotRecord createDepotForPlacement(
            ResourceLocation corpId,
            ResourceKey<Level> dimension,
            DepotStructurePlacer.PlacedDepotStructure footprint,
            Collection<DepotStructurePlacer.PlacedFoundation> foundations,
            Optional<DepotStructurePlacer.PlacedBounds> generatedBounds,
            DepotPlacementMode placementMode,
            DepotState state
    ) {
        // Uses generatedBounds when present; otherwise it uses the footprint's min and size.
        Bounds bounds = generatedBounds
                .map(Bounds::from)
                .orElseGet(() -> Bounds.from(footprint.min(), footprint.size()));

        for (DepotStructurePlacer.PlacedFoundation foundation : foundations) {
            // Foundations that were not placed, or that lack min or size, add nothing to the box.
            if (!foundation.placed() || foundation.min().isEmpty() || foundation.size().isEmpty()) {
                continue;
            }

            bounds = bounds.include(foundation.min().get(), foundation.size().get());
        }

        // processingAreaBounds keeps only the Y range of this union. X and Z become the 3x3 chunk
        // square around the footprint center, so foundations reaching past it widen the depot only
        // vertically.
        return this.createDepot(corpId, dimension, footprint.center(), footprint.groundY(), processingAreaBounds(footprint.center(), bounds), placementMode, state);
    }

    DepotRecord createDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, DepotPlacementMode placementMode, DepotState state) {
        // The side is the configured chunk count times 16 blocks, at least 1. For example, 3
        // chunks give a size of 48 and a half of 24, so a center at x = 100 spans 76..123. The box
        // is one block tall at centerPos's Y.
        int size = Math.max(1, TradeDepotsConfig.DEPOT_PROTECTED_SIZE_CHUNKS.get() * 16);
        int half = size / 2;
        Bounds fallbackBounds = new Bounds(
                centerPos.getX() - half,
                centerPos.getY(),
                centerPos.getZ() - half,
                centerPos.getX() + half - 1,
                centerPos.getY(),
                centerPos.getZ() + half - 1
        );
        // The selected chunks are all chunks the square touches: 76 >> 4 = 4 to 123 >> 4 = 7, four
        // per axis.
        return this.createDepot(corpId, dimension, centerPos, centerPos.getY() - 1, fallbackBounds, placementMode, state, chunkKeysForBounds(fallbackBounds));
    }

    private DepotRecord createDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY, Bounds bounds, DepotPlacementMode placementMode, DepotState state) {
        // Selects every chunk the box touches.
        return this.createDepot(corpId, dimension, centerPos, groundY, bounds, placementMode, state, chunkKeysForBounds(bounds));
    }

    private DepotRecord createDepot(ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY, Bounds bounds, DepotPlacementMode placementMode, DepotState state, Set<String> selectedChunkKeys) {
        // Chunk span of the block box; >> 4 floors, so negative coordinates fall in the correct
        // chunk.
        int minChunkX = bounds.minX() >> 4;
        int minChunkZ = bounds.minZ() >> 4;
        int maxChunkX = bounds.maxX() >> 4;
        int maxChunkZ = bounds.maxZ() >> 4;
        // The side length is the larger of the two chunk spans, so a 3 by 2 chunk box records 3.
        // The anchor is the min chunk plus half of that: chunks 4..7 give a size of 4 and an
        // anchor of 6, and chunks 5..7 give 3 and 6.
        int protectedSizeChunks = Math.max(maxChunkX - minChunkX + 1, maxChunkZ - minChunkZ + 1);
        UUID depotId = UUID.randomUUID();
        // The generator receives a fresh random source and the current records on each call.
        String name = DepotNameGenerator.generate(RandomSource.create(), this.depots.values());
        // A new depot starts with no processed chunks, no discovering players and no contracts.
        DepotRecord depot = new DepotRecord(
                depotId,
                name,
                corpId,
                dimension,
                minChunkX + (protectedSizeChunks / 2),
                minChunkZ + (protectedSizeChunks / 2),
                centerPos,
                groundY,
                protectedSizeChunks,
                bounds.minX(),
                bounds.minY(),
                bounds.minZ(),
                bounds.maxX(),
                bounds.maxY(),
                bounds.maxZ(),
                placementMode,
                state,
                selectedChunkKeys,
                Set.of(),
                Set.of(),
                List.of()
        );
        this.depots.put(depotId, depot);
        this.setDirty();
        return depot;
    }

    /**
     * An unknown id returns empty. Otherwise the record's own discover result replaces the stored
     * one, and every such call marks the data dirty.
     */
    public Optional<DepotRecord> discover(UUID depotId, UUID playerId) {
        DepotRecord existing = this.depots.get(depotId);
        if (existing == null) {
            return Optional.empty();
        }

        DepotRecord discovered = existing.discover(playerId);
        this.depots.put(depotId, discovered);
        this.setDirty();
        return Optional.of(discovered);
    }

    public Optional<DepotRecord> realizePlannedDepot(UUID depotId, DepotStructurePlacer.PlacedDepotStructure footprint, DepotStructurePlacer.MarkerProcessingResult markerResult) {
        DepotRecord existing = this.depots.get(depotId);
        // Only a PLANNED depot can be realized. Anything else, or an unknown id, returns empty and
        // leaves the map unchanged.
        if (existing == null || existing.state() != DepotState.PLANNED) {
            return Optional.empty();
        }

        Bounds bounds = markerResult.bounds()
                .map(Bounds::from)
                .orElseGet(() -> Bounds.from(footprint.min(), footprint.size()));
        // X and Z come from the chunks chosen at planning time, not from the placed structure.
        // Only Y comes from the structure bounds plus the configured padding. An empty selection
        // falls back to the 3x3 chunk area around the new center.
        Bounds protectedBounds = selectedChunkEnvelope(existing.selectedChunkKeys(), processingAreaBounds(footprint.center(), bounds));
        int minChunkX = protectedBounds.minX() >> 4;
        int minChunkZ = protectedBounds.minZ() >> 4;
        int maxChunkX = protectedBounds.maxX() >> 4;
        int maxChunkZ = protectedBounds.maxZ() >> 4;
        // Same chunk-span and anchor derivation as in createDepot, applied to the new protected
        // box.
        int protectedSizeChunks = Math.max(maxChunkX - minChunkX + 1, maxChunkZ - minChunkZ + 1);
        // Keeps the identity, placement mode and all collected sets. The center and ground level
        // move to the placed footprint, and the state becomes GENERATED.
        DepotRecord realized = new DepotRecord(
                existing.depotId(),
                existing.name(),
                existing.corpId(),
                existing.dimension(),
                minChunkX + (protectedSizeChunks / 2),
                minChunkZ + (protectedSizeChunks / 2),
                footprint.center(),
                footprint.groundY(),
                protectedSizeChunks,
                protectedBounds.minX(),
                protectedBounds.minY(),
                protectedBounds.minZ(),
                protectedBounds.maxX(),
                protectedBounds.maxY(),
                protectedBounds.maxZ(),
                existing.placementMode(),
                DepotState.GENERATED,
                existing.selectedChunkKeys(),
                existing.processedChunkKeys(),
                existing.discoveredByPlayers(),
                existing.availableContractIds()
        );
        this.depots.put(depotId, realized);
        this.setDirty();
        return Optional.of(realized);
    }

    /**
     * Returns the 3x3 chunk square around centerPos's chunk in X and Z, and yBounds's Y range
     * padded down and up by the configured block counts; yBounds's X and Z are ignored. For
     * example, x = 100 is chunk 6, giving 80..127, and x = -1 is chunk -1, giving -32..15.
     */
    private static Bounds processingAreaBounds(BlockPos centerPos, Bounds yBounds) {
        int centerChunkX = centerPos.getX() >> 4;
        int centerChunkZ = centerPos.getZ() >> 4;
        Bounds verticalBounds = yBounds.padded(
                0,
                TradeDepotsConfig.DEPOT_BOUNDS_BELOW_BLOCKS.get(),
                TradeDepotsConfig.DEPOT_BOUNDS_ABOVE_BLOCKS.get()
        );
        return new Bounds(
                (centerChunkX - 1) << 4,
                verticalBounds.minY(),
                (centerChunkZ - 1) << 4,
                (((centerChunkX + 1) << 4) + 15),
                verticalBounds.maxY(),
                (((centerChunkZ + 1) << 4) + 15)
        );
    }

    public Optional<DepotRecord> markChunkProcessed(UUID depotId, int chunkX, int chunkZ) {
        DepotRecord existing = this.depots.get(depotId);
        // Already-processed chunks return empty without marking the data dirty, so a non-empty
        // result means this call recorded the chunk.
        if (existing == null || existing.hasProcessedChunk(chunkX, chunkZ)) {
            return Optional.empty();
        }

        DepotRecord updated = existing.withProcessedChunk(chunkX, chunkZ);
        this.depots.put(depotId, updated);
        this.setDirty();
        return Optional.of(updated);
    }

    /**
     * Writes one compound per depot into a "depots" list, in the field layout that load reads
     * back.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (DepotRecord depot : this.depots.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("depot_id", depot.depotId());
            entry.putString("name", depot.name());
            entry.putString("corp_id", depot.corpId().toString());
            entry.putString("dimension", depot.dimension().location().toString());
            entry.putInt("anchor_chunk_x", depot.anchorChunkX());
            entry.putInt("anchor_chunk_z", depot.anchorChunkZ());
            entry.putInt("center_x", depot.centerPos().getX());
            entry.putInt("center_y", depot.centerPos().getY());
            entry.putInt("center_z", depot.centerPos().getZ());
            entry.putInt("ground_y", depot.groundY());
            entry.putInt("protected_size_chunks", depot.protectedSizeChunks());
            entry.putInt("protected_min_x", depot.protectedMinX());
            entry.putInt("protected_min_y", depot.protectedMinY());
            entry.putInt("protected_min_z", depot.protectedMinZ());
            entry.putInt("protected_max_x", depot.protectedMaxX());
            entry.putInt("protected_max_y", depot.protectedMaxY());
            entry.putInt("protected_max_z", depot.protectedMaxZ());
            // Enums are stored by name, so renaming a constant makes load fall back to that
            // field's default.
            entry.putString("placement_mode", depot.placementMode().name());
            entry.putString("state", depot.state().name());
            // String and UUID collections become lists of compounds keyed "value" or "id", as the
            // load helpers expect.
            entry.put("selected_chunk_keys", saveStrings(depot.selectedChunkKeys()));
            entry.put("processed_chunk_keys", saveStrings(depot.processedChunkKeys()));
            entry.put("discovered_by_players", saveUuids(depot.discoveredByPlayers()));
            entry.put("available_contract_ids", saveUuids(depot.availableContractIds()));
            entries.add(entry);
        }

        tag.put("depots", entries);
        return tag;
    }

    private static DepotRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        DepotRegistry registry = new DepotRegistry();
        // Entries that are not compounds are not returned.
        ListTag entries = tag.getList("depots", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            try {
                UUID depotId = entry.getUUID("depot_id");
                // A missing name falls back to "Depot " plus the first eight characters of the
                // id's string form.
                String name = entry.contains("name", Tag.TAG_STRING) ? entry.getString("name") : "Depot " + depotId.toString().substring(0, 8);
                ResourceLocation corpId = ResourceLocation.parse(entry.getString("corp_id"));
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entry.getString("dimension")));
                BlockPos centerPos = new BlockPos(entry.getInt("center_x"), entry.getInt("center_y"), entry.getInt("center_z"));
                // A missing ground_y uses the creation default of one block below the center.
                int groundY = entry.contains("ground_y", Tag.TAG_INT) ? entry.getInt("ground_y") : centerPos.getY() - 1;
                // At least one chunk, even when the field is missing or zero.
                int protectedSizeChunks = Math.max(1, entry.getInt("protected_size_chunks"));
                Bounds bounds = loadBounds(entry, centerPos, protectedSizeChunks);
                // Anchor chunks are taken as stored, not recomputed from the bounds. Unknown or
                // missing enum names fall back to LAND_FLATTENED and PLANNED. A missing
                // selected-chunk list is rebuilt from every chunk the bounds touch.
                DepotRecord depot = new DepotRecord(
                        depotId,
                        name,
                        corpId,
                        dimension,
                        entry.getInt("anchor_chunk_x"),
                        entry.getInt("anchor_chunk_z"),
                        centerPos,
                        groundY,
                        protectedSizeChunks,
                        bounds.minX(),
                        bounds.minY(),
                        bounds.minZ(),
                        bounds.maxX(),
                        bounds.maxY(),
                        bounds.maxZ(),
                        parseEnum(entry.getString("placement_mode"), DepotPlacementMode.LAND_FLATTENED),
                        parseEnum(entry.getString("state"), DepotState.PLANNED),
                        entry.contains("selected_chunk_keys", Tag.TAG_LIST) ? loadStringSet(entry.getList("selected_chunk_keys", Tag.TAG_COMPOUND)) : chunkKeysForBounds(bounds),
                        loadStringSet(entry.getList("processed_chunk_keys", Tag.TAG_COMPOUND)),
                        loadUuidSet(entry.getList("discovered_by_players", Tag.TAG_COMPOUND)),
                        loadUuidList(entry.getList("available_contract_ids", Tag.TAG_COMPOUND))
                );
                registry.depots.put(depotId, depot);
            } catch (RuntimeException ignored) {
                // Ignore broken entries instead of failing the whole world load.
            }
        }
        return registry;
    }

    private static Bounds loadBounds(CompoundTag entry, BlockPos centerPos, int protectedSizeChunks) {
        // Only min_x and max_x decide between the stored and the derived box. The other four
        // coordinates are read as-is, and CompoundTag.getInt yields 0 for an absent int.
        if (!entry.contains("protected_min_x", Tag.TAG_INT) || !entry.contains("protected_max_x", Tag.TAG_INT)) {
            // The derived box is a square of protectedSizeChunks times 16 blocks, centered on
            // centerPos and one block tall. For example, a size of 2 gives a half of 16, so x =
            // 100 spans 84..115.
            int size = Math.max(1, protectedSizeChunks * 16);
            int half = size / 2;
            return new Bounds(
                    centerPos.getX() - half,
                    centerPos.getY(),
                    centerPos.getZ() - half,
                    centerPos.getX() + half - 1,
                    centerPos.getY(),
                    centerPos.getZ() + half - 1
            );
        }

        return new Bounds(
                entry.getInt("protected_min_x"),
                entry.getInt("protected_min_y"),
                entry.getInt("protected_min_z"),
                entry.getInt("protected_max_x"),
                entry.getInt("protected_max_y"),
                entry.getInt("protected_max_z")
        );
    }

    private static ListTag saveUuids(Collection<UUID> values) {
        ListTag entries = new ListTag();
        for (UUID value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("id", value);
            entries.add(entry);
        }
        return entries;
    }

    private static ListTag saveStrings(Collection<String> values) {
        ListTag entries = new ListTag();
        for (String value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putString("value", value);
            entries.add(entry);
        }
        return entries;
    }

    private static Set<String> loadStringSet(ListTag entries) {
        // Entries without a string "value" are skipped. The LinkedHashSet keeps the saved order
        // and drops duplicates.
        Set<String> values = new LinkedHashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (entry.contains("value", Tag.TAG_STRING)) {
                values.add(entry.getString("value"));
            }
        }
        return values;
    }

    private static Set<UUID> loadUuidSet(ListTag entries) {
        // Same parsing as loadUuidList, with duplicates removed and first-seen order kept.
        return new LinkedHashSet<>(loadUuidList(entries));
    }

    private static List<UUID> loadUuidList(ListTag entries) {
        // Keeps saved order and duplicates. Entries lacking a UUID "id" are skipped.
        List<UUID> values = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (entry.hasUUID("id")) {
                values.add(entry.getUUID("id"));
            }
        }
        return values;
    }

    private static <T extends Enum<T>> T parseEnum(String value, T fallback) {
        try {
            // Enum.valueOf throws for an unknown name, including the empty string that getString
            // yields for a missing tag. Those cases return the fallback.
            return Enum.valueOf(fallback.getDeclaringClass(), value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean intersectsChunk(DepotRecord depot, int chunkX, int chunkZ) {
        // Membership comes only from the selected key set, never from the stored bounds.
        return depot.hasSelectedChunk(chunkX, chunkZ);
    }

    private static boolean containsBlock(DepotRecord depot, BlockPos pos) {
        // X and Z are checked through chunk selection; the Y check is inclusive at both ends.
        return depot.hasSelectedChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && pos.getY() >= depot.effectiveProtectedMinY()
                && pos.getY() <= depot.effectiveProtectedMaxY();
    }

    private static Set<String> chunkKeysForBounds(Bounds bounds) {
        Set<String> chunks = new LinkedHashSet<>();
        // Walks every chunk of the inclusive box, X outer and Z inner. For example, 76..123 on
        // both axes gives chunks 4..7 each, 16 keys.
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                chunks.add(DepotRecord.chunkKey(x, z));
            }
        }
        return chunks;
    }

    /**
     * Parses each key as two comma-separated integers. Returns the whole blocks of the smallest
     * chunk rectangle containing them, with Y taken from verticalBounds. For example, keys 5,6 and
     * 7,6 give X 80..127 and Z 96..111. A key without a comma, or with non-integer parts, throws.
     */
    private static Bounds selectedChunkEnvelope(Set<String> selectedChunkKeys, Bounds verticalBounds) {
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (String key : selectedChunkKeys) {
            String[] parts = key.split(",", 2);
            int x = Integer.parseInt(parts[0]);
            int z = Integer.parseInt(parts[1]);
            minChunkX = Math.min(minChunkX, x);
            minChunkZ = Math.min(minChunkZ, z);
            maxChunkX = Math.max(maxChunkX, x);
            maxChunkZ = Math.max(maxChunkZ, z);
        }
        // No keys leaves the sentinels untouched, so the input box is returned whole.
        if (minChunkX == Integer.MAX_VALUE) {
            return verticalBounds;
        }
        return new Bounds(
                minChunkX << 4,
                verticalBounds.minY(),
                minChunkZ << 4,
                (maxChunkX << 4) + 15,
                verticalBounds.maxY(),
                (maxChunkZ << 4) + 15
        );
    }

    /**
     * Inclusive block box: min equals max for a box one block wide.
     */
    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Sizes below 1 count as 1. Min x 10 with size 5 gives max 14; with size 0 it gives 10.
         */
        static Bounds from(BlockPos min, Vec3i size) {
            return new Bounds(
                    min.getX(),
                    min.getY(),
                    min.getZ(),
                    min.getX() + Math.max(1, size.getX()) - 1,
                    min.getY() + Math.max(1, size.getY()) - 1,
                    min.getZ() + Math.max(1, size.getZ()) - 1
            );
        }

        /**
         * Smallest box holding both this box and the one given by min and size.
         */
        Bounds include(BlockPos min, Vec3i size) {
            Bounds other = Bounds.from(min, size);
            return new Bounds(
                    Math.min(this.minX, other.minX),
                    Math.min(this.minY, other.minY),
                    Math.min(this.minZ, other.minZ),
                    Math.max(this.maxX, other.maxX),
                    Math.max(this.maxY, other.maxY),
                    Math.max(this.maxZ, other.maxZ)
            );
        }

        /**
         * Copies both corners as they are, without any size adjustment.
         */
        static Bounds from(DepotStructurePlacer.PlacedBounds bounds) {
            return new Bounds(
                    bounds.min().getX(),
                    bounds.min().getY(),
                    bounds.min().getZ(),
                    bounds.max().getX(),
                    bounds.max().getY(),
                    bounds.max().getZ()
            );
        }

        Bounds padded(int horizontalPadding, int belowPadding, int abovePadding) {
            // Negative paddings count as 0, and when none is positive the same instance comes
            // back.
            if (horizontalPadding <= 0 && belowPadding <= 0 && abovePadding <= 0) {
                return this;
            }
            return new Bounds(
                    this.minX - Math.max(0, horizontalPadding),
                    this.minY - Math.max(0, belowPadding),
                    this.minZ - Math.max(0, horizontalPadding),
                    this.maxX + Math.max(0, horizontalPadding),
                    this.maxY + Math.max(0, abovePadding),
                    this.maxZ + Math.max(0, horizontalPadding)
            );
        }
    }
}
