/*
 * Static entry points for the depot registry: every method fetches the DepotRegistry saved data
 * and hands the call to it, so callers need only the server. The registry lives in the overworld's
 * data storage, and computeIfAbsent creates it on first use, so depots of all dimensions share one
 * store. The create methods differ in how much placement data they pass, and the generated-depot
 * ones fix LAND_FLATTENED placement with the GENERATED state. find is the one method with logic of
 * its own, resolving either a UUID string or a depot name.
 */
package com.draleren.createtradedepots.depot;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class DepotManager {
    private DepotManager() {}

    /**
     * Test creation from a single centre position; everything else is left to the registry.
     */
    public static DepotRecord createTestDepot(MinecraftServer server, ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos) {
        return registry(server).createTestDepot(corpId, dimension, centerPos);
    }

    public static DepotRecord createTestDepot(
        MinecraftServer server,
        ResourceLocation corpId,
        ResourceKey<Level> dimension,
        DepotStructurePlacer.PlacedDepotStructure footprint,
        Collection<DepotStructurePlacer.PlacedFoundation> foundations
    ) {
        return registry(server).createTestDepot(corpId, dimension, footprint, foundations);
    }

    public static DepotRecord createTestDepot(
        MinecraftServer server,
        ResourceLocation corpId,
        ResourceKey<Level> dimension,
        DepotStructurePlacer.PlacedDepotStructure footprint,
        DepotStructurePlacer.MarkerProcessingResult markerResult
    ) {
        return registry(server).createTestDepot(corpId, dimension, footprint, markerResult);
    }

    /**
     * Generated depot at a centre position, with LAND_FLATTENED placement and GENERATED state.
     */
    public static DepotRecord createGeneratedDepot(MinecraftServer server, ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos) {
        return registry(server).createDepot(corpId, dimension, centerPos, DepotPlacementMode.LAND_FLATTENED, DepotState.GENERATED);
    }

    public static DepotRecord createGeneratedDepot(
        MinecraftServer server,
        ResourceLocation corpId,
        ResourceKey<Level> dimension,
        DepotStructurePlacer.PlacedDepotStructure footprint
    ) {
        // Footprint-only form, which passes an empty foundation list.
        return registry(server).createDepotForPlacement(corpId, dimension, footprint, List.of(), DepotPlacementMode.LAND_FLATTENED, DepotState.GENERATED);
    }

    public static DepotRecord createGeneratedDepot(
        MinecraftServer server,
        ResourceLocation corpId,
        ResourceKey<Level> dimension,
        DepotStructurePlacer.PlacedDepotStructure footprint,
        DepotStructurePlacer.MarkerProcessingResult markerResult
    ) {
        // Takes both the foundations and the bounds from the marker result, alongside the
        // footprint.
        return registry(server).createDepotForPlacement(
            corpId,
            dimension,
            footprint,
            markerResult.foundations(),
            markerResult.bounds(),
            DepotPlacementMode.LAND_FLATTENED,
            DepotState.GENERATED
        );
    }

    /**
     * The planned-depot overloads pass an optional ground height and a set of chosen chunk keys
     * straight through to the registry.
     */
    public static DepotRecord createPlannedDepot(MinecraftServer server, ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos) {
        return registry(server).createPlannedDepot(corpId, dimension, centerPos);
    }

    public static DepotRecord createPlannedDepot(MinecraftServer server, ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY) {
        return registry(server).createPlannedDepot(corpId, dimension, centerPos, groundY);
    }

    public static DepotRecord createPlannedDepot(MinecraftServer server, ResourceLocation corpId, ResourceKey<Level> dimension, BlockPos centerPos, int groundY, Set<String> selectedChunkKeys) {
        return registry(server).createPlannedDepot(corpId, dimension, centerPos, groundY, selectedChunkKeys);
    }

    public static Collection<DepotRecord> all(MinecraftServer server) {
        return registry(server).all();
    }

    public static Optional<DepotRecord> get(MinecraftServer server, UUID depotId) {
        return registry(server).get(depotId);
    }

    public static Optional<DepotRecord> remove(MinecraftServer server, UUID depotId) {
        return registry(server).remove(depotId);
    }

    /**
     * Accepts a depot UUID or a name. A string that parses as a UUID is looked up by id only, so
     * an unknown id returns empty without trying names.
     */
    public static Optional<DepotRecord> find(MinecraftServer server, String depotIdOrName) {
        try {
            return get(server, UUID.fromString(depotIdOrName));
        } catch (IllegalArgumentException ignored) {
            // Names are compared after normalize, so "Red Eagle", "red-eagle" and "RED  EAGLE" all
            // match "red_eagle"; with several matches, the first in the registry's iteration order
            // wins.
            String normalized = DepotNameGenerator.normalize(depotIdOrName);
            return all(server).stream()
                .filter(depot -> DepotNameGenerator.normalize(depot.name()).equals(normalized))
                .findFirst();
        }
    }

    public static Optional<DepotRecord> getDepotAtChunk(MinecraftServer server, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return registry(server).getDepotAtChunk(dimension, chunkX, chunkZ);
    }

    /**
     * Finds the depot covering a block position in the given dimension; DepotInterfaceMenu uses it
     * to decide whether the viewer stands inside the shown depot.
     */
    public static Optional<DepotRecord> getDepotAtBlockPos(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        return registry(server).getDepotAtBlockPos(dimension, pos);
    }

    public static List<DepotRecord> plannedDepots(MinecraftServer server, ResourceKey<Level> dimension) {
        return registry(server).plannedDepots(dimension);
    }

    public static Optional<DepotRecord> discover(MinecraftServer server, UUID depotId, UUID playerId) {
        return registry(server).discover(depotId, playerId);
    }

    public static Optional<DepotRecord> realizePlannedDepot(
        MinecraftServer server,
        UUID depotId,
        DepotStructurePlacer.PlacedDepotStructure footprint,
        DepotStructurePlacer.MarkerProcessingResult markerResult
    ) {
        return registry(server).realizePlannedDepot(depotId, footprint, markerResult);
    }

    public static Optional<DepotRecord> markChunkProcessed(MinecraftServer server, UUID depotId, int chunkX, int chunkZ) {
        return registry(server).markChunkProcessed(depotId, chunkX, chunkZ);
    }

    /**
     * Always goes through the overworld, whatever dimension a caller passes, and creates the
     * registry from FACTORY under DATA_NAME if the save has none yet.
     */
    private static DepotRegistry registry(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(DepotRegistry.FACTORY, DepotRegistry.DATA_NAME);
    }
}
