/*
 * Plans trade depots as chunk footprints and later turns them into placed structures as their
 * chunks load. Founding runs once for a new world, either as one depot at spawn followed by a
 * frontier plan per corporation around it, or as one depot per corporation at random points around
 * spawn. Frontier plans are added near discovered depots once a player moves far enough from them.
 * Chunk-load events, a periodic rescan and optional background chunk loading feed a deduplicated
 * queue that the server tick drains one chunk at a time, realizing a planned depot from its center
 * chunk and then placing splotch tiles or clearing vegetation in its other chunks. The queue, its
 * companion set, the realization guard and the tick counters are static state shared by all of
 * these paths.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FoundingDepotGenerator {
    /**
     * XORed with the world seed so the founding random sequence is fixed for a given world seed.
     */
    private static final long FOUNDING_RANDOM_SALT = 99_056_883_777_758L;
    /**
     * Retry budget both for finding a candidate in an allowed biome and for finding a center chunk
     * that no other initial depot has claimed.
     */
    private static final int BIOME_PLACEMENT_ATTEMPTS = 96;
    // Realize at most this many queued depot chunks per tick so the tick budget stays bounded.
    private static final int REALIZATION_CHUNKS_PER_TICK = 1;
    // Interval between re-scans of loaded chunks for depot chunks that still need processing.
    private static final int REALIZATION_RESCAN_INTERVAL_TICKS = 20;

    /**
     * Server tick at or after which the next background chunk load may run; it starts at 0, so the
     * first tick with background loading enabled loads immediately.
     */
    private static int nextBackgroundLoadTick;
    /**
     * Server tick at or after which loaded chunks are re-scanned; each rescan resets it to the
     * current tick plus REALIZATION_RESCAN_INTERVAL_TICKS.
     */
    private static int nextRealizationRescanTick;
    /**
     * Depot ids whose realization is in progress. realizePlannedDepot adds the id on entry and
     * removes it in a finally block, so a call for the same depot made while one is still running
     * returns false instead of placing the structure twice.
     */
    private static final Set<UUID> REALIZING_PLANNED_DEPOTS = new HashSet<>();
    /**
     * Work queue drained by processOneQueuedChunk; planned center chunks are pushed to the front,
     * everything else to the back.
     */
    private static final Deque<QueuedChunkRealization> QUEUED_CHUNK_REALIZATIONS = new ArrayDeque<>();
    /**
     * Mirror of the deque used for duplicate checks. Every task is added here before it enters the
     * deque and removed when it is popped, so a given chunk is queued at most once per depot.
     */
    private static final Set<QueuedChunkRealization> QUEUED_CHUNK_REALIZATION_SET = new LinkedHashSet<>();

    private FoundingDepotGenerator() {
    }

    /**
     * Returns how many depots existed and how many were planned, with notes explaining each
     * outcome. Corporations are sorted by id and the random is seeded from the world seed, so the
     * same seed and corporation set give the same placement draws; only the splotch shape uses the
     * level's own random.
     */
    public static FoundingGenerationResult ensureFoundingDepots(MinecraftServer server) {
        String mode = TradeDepotsConfig.INITIAL_DEPOT_SPAWN_MODE.get().toLowerCase(Locale.ROOT);
        if ("none".equals(mode)) {
            return new FoundingGenerationResult(DepotManager.all(server).size(), 0, List.of("initial_depot_spawn_mode is none"));
        }

        // Copied so the checks below work from the depots as they were before any planning in this
        // call.
        var existingDepots = List.copyOf(DepotManager.all(server));
        int existingCount = existingDepots.size();
        ServerLevel level = server.overworld();
        // Applies only when no depot exists at all; when depots already exist, the per-corporation
        // path below still fills in corporations that lack one, whatever the world age.
        if (existingCount == 0 && !isBrandNewWorld(level)) {
            return new FoundingGenerationResult(existingCount, 0, List.of("world is not brand new; initial founding depots skipped"));
        }

        // Sorted by id string so iteration order, and thus which corporation each random draw
        // serves, does not depend on the manager's ordering.
        List<KnownCorporation> corporations = CorporationManager.active(server).stream()
                .sorted(Comparator.comparing(corp -> corp.corpId().toString()))
                .toList();
        if (corporations.isEmpty()) {
            return new FoundingGenerationResult(existingCount, 0, List.of("no active corporations configured"));
        }

        RandomSource random = RandomSource.create(level.getSeed() ^ FOUNDING_RANDOM_SALT);
        List<String> notes = new ArrayList<>();
        int planned = 0;

        if ("spawn".equals(mode)) {
            // Spawn founding happens only when no depot exists in any dimension.
            if (existingCount > 0) {
                return new FoundingGenerationResult(existingCount, 0, List.of("existing depot count already meets spawn target"));
            }

            // One corporation, chosen with the seeded random, founds at the shared spawn position.
            KnownCorporation corporation = corporations.get(random.nextInt(corporations.size()));
            DepotRecord spawnPlan = planInitialDepot(server, level, corporation, level.getSharedSpawnPos(), "at spawn", notes);
            planned++;
            // Frontier plans are attempted for every corporation, including the one just chosen,
            // each subject to the usual planned-depot and cap checks; only plans actually created
            // are counted.
            planned += planFrontierDepotForEveryCorp(
                    server,
                    level,
                    spawnPlan.centerPos(),
                    corporations,
                    random,
                    "after spawn founding plan " + spawnPlan.name(),
                    notes
            );
            notes.add("planned " + planned + " initial depots from spawn founding");
            return new FoundingGenerationResult(existingCount, planned, List.copyOf(notes));
        }

        // Corporation ids that have a depot in any dimension; these get no initial depot below.
        Set<String> existingByCorp = existingDepots.stream()
                .map(depot -> depot.corpId().toString())
                .collect(Collectors.toSet());
        // No two initial depots may share a planned center chunk. Existing depots in this
        // dimension seed the occupied set; they are counted on conflict but left unchanged.
        Set<ChunkPos> occupiedInitialCenterChunks = new HashSet<>();
        int existingCenterConflicts = 0;
        for (DepotRecord depot : existingDepots) {
            if (!depot.dimension().equals(level.dimension())) {
                continue;
            }
            // Set.add returns false on a repeat, so each extra existing depot centered in an
            // already-seen chunk adds one to the conflict count.
            if (!occupiedInitialCenterChunks.add(centerChunk(depot.centerPos()))) {
                existingCenterConflicts++;
            }
        }
        if (existingCenterConflicts > 0) {
            notes.add("existing depot records share " + existingCenterConflicts
                    + " planned center chunk(s); records were left unchanged for manual remediation");
        }
        // Each corporation lacking a depot claims its own center chunk around spawn; a corporation
        // that finds none within BIOME_PLACEMENT_ATTEMPTS tries is noted and skipped, and the rest
        // continue.
        for (KnownCorporation corporation : corporations) {
            if (existingByCorp.contains(corporation.corpId().toString())) {
                continue;
            }
            // The occupied set is updated inside planDistinctInitialPlacement, so later
            // corporations avoid this one's chunk.
            Optional<PlacementAttempt> initialPlacement = planDistinctInitialPlacement(level, random, corporation, occupiedInitialCenterChunks);
            if (initialPlacement.isEmpty()) {
                notes.add("could not find a distinct planned center for initial depot " + corporation.corpId());
                continue;
            }
            PlacementAttempt attempt = initialPlacement.orElseThrow();
            planInitialDepot(server, level, corporation, attempt.center(), "near " + attempt.center().toShortString(), notes);
            planned++;
        }
        return new FoundingGenerationResult(existingCount, planned, List.copyOf(notes));
    }

    /**
     * Snaps the center to the middle of its chunk, grows a splotch of chunks around it, averages
     * their terrain height into a ground Y and records the planned depot. Snapping stays inside
     * the same chunk, so the center chunk claimed by the caller is the one recorded.
     */
    private static DepotRecord planInitialDepot(MinecraftServer server, ServerLevel level, KnownCorporation corporation,
                                                BlockPos center, String locationLabel, List<String> notes) {
        BlockPos plannedCenter = chunkCenterAligned(center);
        Set<String> selectedChunks = selectedSplotch(level.getRandom(), plannedCenter);
        DepotRecord planned = DepotManager.createPlannedDepot(
                server,
                corporation.corpId(),
                level.dimension(),
                plannedCenter,
                plannedGroundY(level, selectedChunks),
                selectedChunks
        );
        notes.add("planned initial depot " + planned.name() + " for " + corporation.corpId()
                + " " + locationLabel + " at " + planned.centerPos().toShortString());
        return planned;
    }

    /**
     * Tries one frontier plan per corporation around origin and returns how many succeeded;
     * failures only add notes.
     */
    private static int planFrontierDepotForEveryCorp(MinecraftServer server, ServerLevel level, BlockPos origin,
                                                     List<KnownCorporation> corporations, RandomSource random,
                                                     String reason, List<String> notes) {
        int planned = 0;
        for (KnownCorporation corporation : corporations) {
            if (tryPlanFrontierDepotForCorp(server, level, origin, corporation.corpId(), random, reason, notes)) {
                planned++;
            }
        }
        return planned;
    }

    /**
     * Automatic expansion is off when {@code initial_depot_spawn_mode} is {@code "none"} or
     * {@code max_depots_per_corp} is {@code 0}.
     */
    private static boolean automaticExpansionEnabled() {
        boolean spawnEnabled = !"none".equals(TradeDepotsConfig.INITIAL_DEPOT_SPAWN_MODE.get().toLowerCase(Locale.ROOT));
        // A negative cap means unlimited (see hasReachedDepotCap), so only exactly 0 turns
        // expansion off here.
        boolean capEnabled = TradeDepotsConfig.MAX_DEPOTS_PER_CORP.get() != 0;
        return spawnEnabled && capEnabled;
    }

    /**
     * Plans one frontier candidate near a discovered depot, independently for every active corporation.
     */
    public static FrontierGenerationResult planFrontierDepotFromDiscovery(MinecraftServer server, ServerLevel level, DepotRecord discoveredDepot) {
        if (!automaticExpansionEnabled()) {
            return new FrontierGenerationResult(false,
                    List.of("automatic frontier expansion is disabled"));
        }
        // Same id ordering as founding, so corporations are tried in a stable order.
        List<KnownCorporation> corporations = CorporationManager.active(server).stream()
                .sorted(Comparator.comparing(corp -> corp.corpId().toString()))
                .toList();
        if (corporations.isEmpty()) {
            return new FrontierGenerationResult(false, List.of("no active corporations configured"));
        }
        List<String> notes = new ArrayList<>();
        // Unseeded, so each discovery picks a fresh angle and distance around the origin.
        RandomSource random = RandomSource.create();
        int plannedCount = 0;
        // Each corporation is checked and placed on its own; one being skipped does not stop the
        // rest.
        for (KnownCorporation corporation : corporations) {
            if (tryPlanFrontierDepotForCorp(server, level, discoveredDepot.centerPos(), corporation.corpId(), random,
                    "after discovery of " + discoveredDepot.name(), notes)) {
                plannedCount++;
            }
        }
        if (plannedCount == 0) {
            notes.add("no eligible frontier corporations after discovery of " + discoveredDepot.name());
        }
        // Queues every already-loaded chunk of this dimension's planned depots, since a chunk
        // loaded before its plan existed gets no new load event; the server tick does the actual
        // work later.
        processLoadedPlannedDepotChunks(server, level, notes);
        return new FrontierGenerationResult(plannedCount > 0, List.copyOf(notes));
    }

    /**
     * Re-reads the corporation so an id that is unknown or inactive is rejected. A corporation may
     * hold only one planned depot per dimension, and the cap counts its depots of every state in
     * this dimension. The candidate is drawn around origin within the frontier min and max
     * distance, preferring allowed biomes, then planned the same way as an initial depot.
     */
    private static boolean tryPlanFrontierDepotForCorp(MinecraftServer server, ServerLevel level, BlockPos origin,
                                                       ResourceLocation corpId, RandomSource random, String reason,
                                                       List<String> notes) {
        KnownCorporation corporation = CorporationManager.get(server, corpId)
                .filter(KnownCorporation::active)
                .orElse(null);
        if (corporation == null) {
            notes.add("frontier expansion skipped inactive corporation " + corpId);
            return false;
        }
        if (hasPlannedDepotForCorp(server, level, corporation)) {
            notes.add("frontier plan already exists for " + corporation.corpId());
            return false;
        }
        if (hasReachedDepotCap(server, level, corporation)) {
            notes.add("frontier depot cap reached for " + corporation.corpId());
            return false;
        }
        PlacementAttempt attempt = planPlacementAround(level, origin, random, corporation);
        BlockPos plannedCenter = chunkCenterAligned(attempt.center());
        Set<String> selectedChunks = selectedSplotch(level.getRandom(), plannedCenter);
        DepotRecord planned = DepotManager.createPlannedDepot(
                server,
                corporation.corpId(),
                level.dimension(),
                plannedCenter,
                plannedGroundY(level, selectedChunks),
                selectedChunks
        );
        notes.add("planned frontier depot " + planned.name() + " for " + corporation.corpId()
                + " " + reason + " near " + attempt.center().toShortString());
        return true;
    }

    /**
     * Plans frontier depots only when the player stands at least the frontier minimum distance
     * from the nearest discovered, non-planned depot in this level; the quiet early exits return
     * no notes.
     */
    public static FrontierGenerationResult ensureFrontierPlanNearPlayer(ServerLevel level, BlockPos playerPos) {
        if (!automaticExpansionEnabled()) {
            return new FrontierGenerationResult(false, List.of());
        }
        MinecraftServer server = level.getServer();
        DepotRecord closestKnown = closestExpandableGloballyKnownDepot(server, level, playerPos);
        if (closestKnown == null) {
            return new FrontierGenerationResult(false, List.of());
        }
        int minDistanceBlocks = TradeDepotsConfig.frontierDepotMinDistanceChunks() * 16;
        // With a 10-chunk minimum the threshold is 160 blocks, and the squared horizontal distance
        // is compared against 25,600; the long cast keeps that square from overflowing int for
        // large configured distances.
        if (horizontalDistanceSqr(playerPos, closestKnown.centerPos()) < (long) minDistanceBlocks * minDistanceBlocks) {
            return new FrontierGenerationResult(false, List.of());
        }
        return planFrontierDepotFromDiscovery(server, level, closestKnown);
    }

    /**
     * Ignores client levels. A loaded chunk is queued for each planned depot whose splotch
     * contains it, and also for the non-planned depot the manager maps to this chunk;
     * enqueueChunkRealization drops chunks already processed or already queued.
     */
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        ChunkPos chunk = event.getChunk().getPos();
        enqueueLoadedPlannedDepotChunk(server, level, chunk);
        DepotManager.getDepotAtChunk(server, level.dimension(), chunk.x, chunk.z)
                .filter(depot -> depot.state() != DepotState.PLANNED)
                .ifPresent(depot -> enqueueChunkRealization(depot, chunk));
    }

    /**
     * Runs after each server tick in three steps: the periodic rescan, then at most
     * REALIZATION_CHUNKS_PER_TICK queued chunks, then at most one background chunk load per
     * configured interval across all levels.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Periodically re-scan loaded chunks so depot chunks missed by the chunk-load
        // event still get queued.
        if (server.getTickCount() >= nextRealizationRescanTick) {
            nextRealizationRescanTick = server.getTickCount() + REALIZATION_RESCAN_INTERVAL_TICKS;
            enqueueLoadedDepotChunks(server);
        }
        // processOneQueuedChunk returns false when nothing in the queue could run, which ends the
        // loop early.
        for (int processed = 0; processed < REALIZATION_CHUNKS_PER_TICK && processOneQueuedChunk(server); processed++) {
            // Process a bounded number of queued chunks per tick.
        }
        if (!TradeDepotsConfig.FRONTIER_BACKGROUND_CHUNK_LOADING_ENABLED.get()) {
            return;
        }
        if (server.getTickCount() < nextBackgroundLoadTick) {
            return;
        }
        // The next slot is measured from this run whether or not a chunk ends up loaded, so loads
        // stay spaced by the configured interval.
        nextBackgroundLoadTick = server.getTickCount() + TradeDepotsConfig.FRONTIER_BACKGROUND_CHUNK_LOAD_INTERVAL_TICKS.get();
        // Stops at the first level that loaded a chunk, so at most one chunk is force-loaded per
        // interval in total.
        for (ServerLevel level : server.getAllLevels()) {
            if (loadOnePlannedDepotChunk(server, level)) {
                return;
            }
        }
    }

    /**
     * Looks only at planned depots in this level's dimension; plans in other dimensions do not
     * block.
     */
    private static boolean hasPlannedDepotForCorp(MinecraftServer server, ServerLevel level, KnownCorporation corporation) {
        return DepotManager.plannedDepots(server, level.dimension()).stream()
                .anyMatch(depot -> depot.corpId().equals(corporation.corpId()));
    }

    /**
     * A negative cap means no limit. Otherwise depots of every state for the corporation in this
     * dimension count, so with a cap of 3, two realized depots plus one plan already reach it.
     */
    private static boolean hasReachedDepotCap(MinecraftServer server, ServerLevel level, KnownCorporation corporation) {
        int maxDepots = TradeDepotsConfig.MAX_DEPOTS_PER_CORP.get();
        if (maxDepots < 0) {
            return false;
        }
        return depotCountForCorp(server, level, corporation) >= maxDepots;
    }

    private static long depotCountForCorp(MinecraftServer server, ServerLevel level, KnownCorporation corporation) {
        return DepotManager.all(server).stream()
                .filter(depot -> depot.dimension().equals(level.dimension()))
                .filter(depot -> depot.corpId().equals(corporation.corpId()))
                .count();
    }

    /**
     * Returns the nearest non-planned depot in this dimension that at least one player has
     * discovered, or null if there is none or if no active corporation could take another frontier
     * plan.
     */
    private static DepotRecord closestExpandableGloballyKnownDepot(MinecraftServer server, ServerLevel level, BlockPos pos) {
        // Skip the linear scan when no active corp can expand anyway.
        boolean anyCorpCanExpand = CorporationManager.active(server).stream().anyMatch(corporation ->
                !hasPlannedDepotForCorp(server, level, corporation)
                        && !hasReachedDepotCap(server, level, corporation));
        if (!anyCorpCanExpand) {
            return null;
        }
        DepotRecord closest = null;
        long closestDistance = Long.MAX_VALUE;
        for (DepotRecord depot : DepotManager.all(server)) {
            if (!depot.dimension().equals(level.dimension()) || depot.state() == DepotState.PLANNED || depot.discoveredByPlayers().isEmpty()) {
                continue;
            }
            long distance = horizontalDistanceSqr(pos, depot.centerPos());
            // Strict less-than keeps the first depot found when two are equally distant.
            if (distance < closestDistance) {
                closest = depot;
                closestDistance = distance;
            }
        }
        return closest;
    }

    /**
     * Squared distance ignoring Y. The squares are taken in long, since a difference of 60,000
     * blocks squared already exceeds int range.
     */
    private static long horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long dx = first.getX() - second.getX();
        long dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Treats the world as new only for its first 20 ticks of game time, about one second at the
     * normal tick rate.
     */
    private static boolean isBrandNewWorld(ServerLevel level) {
        return level.getGameTime() <= 20L;
    }

    private static void processLoadedPlannedDepotChunks(MinecraftServer server, ServerLevel level, List<String> notes) {
        for (DepotRecord planned : DepotManager.plannedDepots(server, level.dimension())) {
            for (ChunkPos chunk : plannedDepotChunks(planned)) {
                // hasChunk only reports whether the chunk is already loaded, so nothing is loaded
                // by this scan.
                if (level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                    enqueueChunkRealization(planned, chunk);
                }
            }
        }
    }

    private static void processLoadedPlannedDepotChunk(MinecraftServer server, ServerLevel level, ChunkPos loadedChunk, List<String> notes) {
        for (DepotRecord planned : DepotManager.plannedDepots(server, level.dimension())) {
            if (plannedDepotChunks(planned).contains(loadedChunk)) {
                enqueueChunkRealization(planned, loadedChunk);
            }
        }
    }

    /**
     * Finds the first unloaded chunk of any planned depot in this level, loads it to FULL status,
     * queues it and returns true; returns false when every planned chunk is already loaded.
     */
    private static boolean loadOnePlannedDepotChunk(MinecraftServer server, ServerLevel level) {
        for (DepotRecord planned : DepotManager.plannedDepots(server, level.dimension())) {
            // Iterate every selected chunk of the planned tile, not just the center.
            for (ChunkPos chunk : plannedDepotChunks(planned)) {
                if (level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                    continue;
                }
                // Passing true makes the chunk source load or generate the chunk, blocking the
                // server thread until it reaches FULL status.
                level.getChunkSource().getChunk(chunk.x, chunk.z, ChunkStatus.FULL, true);
                CreateTradeDepots.LOGGER.debug("Create: Trade Depots background-loaded planned depot chunk {},{} for {}.",
                        chunk.x, chunk.z, planned.name());
                enqueueChunkRealization(planned, chunk);
                return true;
            }
        }
        return false;
    }

    /**
     * Does the work for one loaded chunk and always runs on chunks the queue has confirmed are
     * loaded.
     */
    private static void processPlannedDepotChunk(MinecraftServer server, ServerLevel level, DepotRecord depot, ChunkPos chunk, List<String> notes) {
        // A chunk that was already processed is never processed again.
        if (depot.hasProcessedChunk(chunk.x, chunk.z)) {
            return;
        }
        if (depot.state() != DepotState.PLANNED) {
            // Realized depot: the center chunk gets its vegetation cleared, every other
            // selected chunk gets its splotch tile placed.
            if (isDepotCenterChunk(depot, chunk)) {
                clearAndMarkChunkProcessed(server, level, depot, chunk);
            } else {
                // A failed tile placement leaves the chunk unprocessed, so the next rescan queues
                // it again.
                placePlannedSplotchTile(server, level, depot, chunk, notes);
            }
            return;
        }
        // Planned depots are realized only from their center chunk; once realized, the
        // loaded selected chunks are queued for processing.
        if (!isDepotCenterChunk(depot, chunk)) {
            return;
        }
        // A false result (realization already running, a required splotch pool missing, or failed
        // placement) leaves the depot planned, and its loaded center chunk is queued again by the
        // next rescan.
        if (!realizePlannedDepot(server, level, depot, notes)) {
            return;
        }
        // The record is fetched again by id, so the chunks queued come from the record
        // DepotManager holds after realization.
        DepotManager.get(server, depot.depotId()).ifPresent(realized -> enqueueLoadedGeneratedDepotChunks(level, realized));
    }

    /**
     * Rechecks the processed flag, clears vegetation only when the chunk is the depot's center,
     * and marks the chunk processed either way so enqueueChunkRealization refuses it from then on.
     */
    private static void clearAndMarkChunkProcessed(MinecraftServer server, ServerLevel level, DepotRecord depot, ChunkPos chunk) {
        if (depot.hasProcessedChunk(chunk.x, chunk.z)) {
            return;
        }
        if (isDepotCenterChunk(depot, chunk)) {
            DepotStructurePlacer.clearVegetationInChunk(level, depot, chunk);
        }
        DepotManager.markChunkProcessed(server, depot.depotId(), chunk.x, chunk.z);
    }

    /**
     * Queues only chunks that are already loaded; unloaded ones are picked up later by their load
     * event, the rescan or background loading.
     */
    private static void enqueueLoadedGeneratedDepotChunks(ServerLevel level, DepotRecord depot) {
        for (ChunkPos chunk : plannedDepotChunks(depot)) {
            if (level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                enqueueChunkRealization(depot, chunk);
            }
        }
    }

    /**
     * Public entry that queues a depot's loaded chunks; nothing is processed until the server tick
     * drains the queue.
     */
    public static void processLoadedDepotChunks(ServerLevel level, DepotRecord depot) {
        enqueueLoadedGeneratedDepotChunks(level, depot);
    }

    /**
     * A chunk is queued once for each planned depot in this dimension whose splotch includes it,
     * so overlapping plans each get their own task.
     */
    private static void enqueueLoadedPlannedDepotChunk(MinecraftServer server, ServerLevel level, ChunkPos loadedChunk) {
        for (DepotRecord planned : DepotManager.plannedDepots(server, level.dimension())) {
            if (plannedDepotChunks(planned).contains(loadedChunk)) {
                enqueueChunkRealization(planned, loadedChunk);
            }
        }
    }

    /**
     * Checks every depot against every level and queues each loaded splotch chunk. Processed
     * chunks and duplicates are dropped by enqueueChunkRealization, so repeating this every 20
     * ticks does not keep growing the queue.
     */
    private static void enqueueLoadedDepotChunks(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (DepotRecord depot : DepotManager.all(server)) {
                if (!depot.dimension().equals(level.dimension())) {
                    continue;
                }
                for (ChunkPos chunk : plannedDepotChunks(depot)) {
                    if (level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                        enqueueChunkRealization(depot, chunk);
                    }
                }
            }
        }
    }

    /**
     * Deduplication relies on record equality of dimension, depot id and chunk. The set add comes
     * before the deque insert so the two collections stay in step.
     */
    private static void enqueueChunkRealization(DepotRecord depot, ChunkPos chunk) {
        if (depot.hasProcessedChunk(chunk.x, chunk.z)) {
            return;
        }
        QueuedChunkRealization task = new QueuedChunkRealization(depot.dimension(), depot.depotId(), chunk);
        if (!QUEUED_CHUNK_REALIZATION_SET.add(task)) {
            return;
        }
        // The center chunk of a planned depot goes to the front of the queue so the
        // full structure realizes first.
        if (depot.state() == DepotState.PLANNED && isDepotCenterChunk(depot, chunk)) {
            QUEUED_CHUNK_REALIZATIONS.addFirst(task);
        } else {
            QUEUED_CHUNK_REALIZATIONS.addLast(task);
        }
    }

    /**
     * Pops tasks until one does real work and then returns true; returns false after one pass over
     * the queue as it stood on entry if none could run.
     */
    private static boolean processOneQueuedChunk(MinecraftServer server) {
        // The loop is bounded by the queue size at entry, and re-queued tasks go to the back of
        // the queue, so an unloaded chunk waits behind the others instead of taking every attempt.
        int attempts = QUEUED_CHUNK_REALIZATIONS.size();
        for (int attempt = 0; attempt < attempts; attempt++) {
            // Stale entries (chunk now processed, level unloaded, depot deleted) are
            // dropped without doing any work.
            QueuedChunkRealization task = QUEUED_CHUNK_REALIZATIONS.removeFirst();
            QUEUED_CHUNK_REALIZATION_SET.remove(task);

            ServerLevel level = server.getLevel(task.dimension());
            DepotRecord depot = DepotManager.get(server, task.depotId()).orElse(null);
            if (level == null || depot == null || !depot.dimension().equals(task.dimension())) {
                continue;
            }
            if (depot.hasProcessedChunk(task.chunk().x, task.chunk().z)) {
                continue;
            }
            if (!level.getChunkSource().hasChunk(task.chunk().x, task.chunk().z)) {
                // Chunk is not loaded; re-queue it at the back for a later attempt, even a planned
                // center.
                QUEUED_CHUNK_REALIZATION_SET.add(task);
                QUEUED_CHUNK_REALIZATIONS.addLast(task);
                continue;
            }
            if (depot.state() == DepotState.PLANNED && !isDepotCenterChunk(depot, task.chunk())) {
                // Wait for the center chunk so realizePlannedDepot can place the structure in one go.
                enqueueChunkRealization(depot, task.chunk());
                continue;
            }
            long started = System.nanoTime();
            processPlannedDepotChunk(server, level, depot, task.chunk(), new ArrayList<>());
            // Whole milliseconds, truncated: a 49.9 ms step counts as 49 and logs at debug level.
            long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
            // Warn when a single step takes a full tick (50 ms) or more.
            if (elapsedMillis >= 50L) {
                CreateTradeDepots.LOGGER.warn("Create: Trade Depots realization step for {} chunk {},{} took {} ms.",
                        depot.name(), task.chunk().x, task.chunk().z, elapsedMillis);
            } else {
                CreateTradeDepots.LOGGER.debug("Create: Trade Depots realization step for {} chunk {},{} took {} ms.",
                        depot.name(), task.chunk().x, task.chunk().z, elapsedMillis);
            }
            return true;
        }
        return false;
    }

    /**
     * The arithmetic shift floors toward negative infinity, so block -1 falls in chunk -1,
     * matching Minecraft chunk coordinates.
     */
    private static boolean isDepotCenterChunk(DepotRecord depot, ChunkPos chunk) {
        return chunk.x == (depot.centerPos().getX() >> 4)
                && chunk.z == (depot.centerPos().getZ() >> 4);
    }

    /**
     * Each key is split at its first comma into chunk x and z; the returned list is immutable.
     */
    private static List<ChunkPos> plannedDepotChunks(DepotRecord depot) {
        List<ChunkPos> chunks = new ArrayList<>();
        for (String key : depot.selectedChunkKeys()) {
            String[] parts = key.split(",", 2);
            chunks.add(new ChunkPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
        }
        return List.copyOf(chunks);
    }

    /**
     * If the manager no longer knows the corporation, a fallback built from the depot's id
     * supplies the contract themes. Returns false and leaves the chunk unprocessed when the placer
     * reports no structure.
     */
    private static boolean placePlannedSplotchTile(MinecraftServer server, ServerLevel level, DepotRecord depot, ChunkPos chunk, List<String> notes) {
        KnownCorporation corporation = CorporationManager.get(server, depot.corpId())
                .orElseGet(() -> KnownCorporation.fallback(depot.corpId()));
        DepotStructurePlacer.PlacementResult result = DepotStructurePlacer.placeConfiguredSplotchTile(
                level, chunk, depot.selectedChunkKeys(), corporation.contractThemes(), depot.groundY());
        if (result.structure().isEmpty()) {
            notes.add("failed to place planned splotch tile for " + depot.name() + ": " + result.error());
            return false;
        }
        DepotManager.markChunkProcessed(server, depot.depotId(), chunk.x, chunk.z);
        return true;
    }

    /**
     * Places the full depot structure at the planned center using the planned ground Y, then hands
     * the footprint and marker result to DepotManager. The splotch pool check runs first, so
     * nothing is placed when the corporation's themes lack a required pool.
     */
    private static boolean realizePlannedDepot(MinecraftServer server, ServerLevel level, DepotRecord planned, List<String> notes) {
        if (!REALIZING_PLANNED_DEPOTS.add(planned.depotId())) {
            return false;
        }
        try {
            KnownCorporation corporation = CorporationManager.get(server, planned.corpId())
                    .orElseGet(() -> KnownCorporation.fallback(planned.corpId()));
            if (!DepotStructurePlacer.hasRequiredSplotchPools(corporation.contractThemes())) {
                notes.add("failed to realize planned depot " + planned.name()
                        + ": required splotch pool is empty or missing");
                return false;
            }
            DepotStructurePlacer.PlacementResult result = DepotStructurePlacer.placeConfiguredDepot(
                    level,
                    planned.centerPos(),
                    corporation.contractThemes(),
                    Optional.of(planned.groundY())
            );
            if (result.structure().isEmpty()) {
                notes.add("failed to realize planned depot " + planned.name() + ": " + result.error());
                return false;
            }
            DepotStructurePlacer.PlacedDepotStructure footprint = result.structure().orElseThrow();
            DepotStructurePlacer.MarkerProcessingResult markerResult = DepotStructurePlacer.simpleDepotMarkerResult(footprint);
            DepotManager.realizePlannedDepot(server, planned.depotId(), footprint, markerResult);
            notes.add("realized planned depot " + planned.name() + " at " + footprint.center().toShortString());
            markerResult.warnings().forEach(warning -> notes.add("marker warning for " + planned.name() + ": " + warning));
            return true;
        } finally {
            REALIZING_PLANNED_DEPOTS.remove(planned.depotId());
        }
    }

    private static Optional<DepotRecord> placeGeneratedDepot(MinecraftServer server, ServerLevel level, KnownCorporation corporation,
                                                             BlockPos center, String locationLabel, List<String> notes) {
        DepotStructurePlacer.PlacementResult result = DepotStructurePlacer.placeConfiguredDepot(level, center, corporation.contractThemes());
        if (result.structure().isEmpty()) {
            notes.add("failed to place generated depot for " + corporation.corpId() + " "
                    + locationLabel + ": " + result.error());
            return Optional.empty();
        }

        DepotStructurePlacer.PlacedDepotStructure footprint = result.structure().orElseThrow();
        DepotStructurePlacer.MarkerProcessingResult markerResult = DepotStructurePlacer.simpleDepotMarkerResult(footprint);
        DepotRecord depot = DepotManager.createGeneratedDepot(server, corporation.corpId(), level.dimension(), footprint, markerResult);
        enqueueLoadedGeneratedDepotChunks(level, depot);
        notes.add("generated " + depot.name() + " for " + corporation.corpId() + " "
                + locationLabel + " at " + footprint.center().toShortString());
        markerResult.warnings().forEach(warning -> notes.add("marker warning for " + depot.name() + ": " + warning));
        return Optional.of(depot);
    }

    /**
     * Initial placements are drawn around the shared spawn using the frontier min and max
     * distances.
     */
    private static PlacementAttempt planPlacement(ServerLevel level, RandomSource random, KnownCorporation corporation) {
        return planPlacementAround(
                level,
                level.getSharedSpawnPos(),
                random,
                corporation.contractThemes(),
                TradeDepotsConfig.frontierDepotMinDistanceChunks(),
                TradeDepotsConfig.frontierDepotMaxDistanceChunks()
        );
    }

    /**
     * A candidate is accepted only if its center chunk is newly added to the shared set, which
     * claims it; a candidate whose chunk is already taken is discarded and another is drawn.
     */
    private static Optional<PlacementAttempt> planDistinctInitialPlacement(ServerLevel level, RandomSource random, KnownCorporation corporation,
                                                                           Set<ChunkPos> occupiedCenterChunks) {
        for (int attempt = 0; attempt < BIOME_PLACEMENT_ATTEMPTS; attempt++) {
            PlacementAttempt candidate = planPlacement(level, random, corporation);
            if (occupiedCenterChunks.add(centerChunk(candidate.center()))) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static PlacementAttempt planPlacementAround(ServerLevel level, BlockPos origin, RandomSource random, KnownCorporation corporation) {
        return planPlacementAround(
                level,
                origin,
                random,
                corporation.contractThemes(),
                TradeDepotsConfig.frontierDepotMinDistanceChunks(),
                TradeDepotsConfig.frontierDepotMaxDistanceChunks()
        );
    }

    /**
     * Returns the first candidate in an allowed biome. If none of the BIOME_PLACEMENT_ATTEMPTS
     * candidates passes, the first one drawn is used anyway, so a result is always returned.
     */
    private static PlacementAttempt planPlacementAround(ServerLevel level, BlockPos origin, RandomSource random,
                                                        List<String> themes, int minDistanceChunks, int maxDistanceChunks) {
        PlacementAttempt fallback = null;
        for (int attempt = 0; attempt < BIOME_PLACEMENT_ATTEMPTS; attempt++) {
            PlacementAttempt candidate = randomPlacementAround(origin, random, minDistanceChunks, maxDistanceChunks);
            if (fallback == null) {
                fallback = candidate;
            }
            if (isAllowedBiomeForThemes(level, candidate.center(), themes)) {
                return candidate;
            }
        }
        return fallback == null ? randomPlacementAround(origin, random, minDistanceChunks, maxDistanceChunks) : fallback;
    }

    /**
     * Picks a uniform angle and a whole-block distance in [min*16, max*16]. For min 10 and max 20
     * chunks, distance is 160 + nextInt(161), so 160 to 320 blocks; if max is below min,
     * nextInt(1) gives exactly the minimum. The offsets are floored and origin's Y is kept.
     */
    private static PlacementAttempt randomPlacementAround(BlockPos origin, RandomSource random, int minDistanceChunks, int maxDistanceChunks) {
        int minDistanceBlocks = minDistanceChunks * 16;
        int maxDistanceBlocks = maxDistanceChunks * 16;
        double angle = random.nextDouble() * Math.PI * 2.0;
        int distance = minDistanceBlocks + random.nextInt(Math.max(1, maxDistanceBlocks - minDistanceBlocks + 1));
        int x = origin.getX() + (int) Math.floor(Math.cos(angle) * distance);
        int z = origin.getZ() + (int) Math.floor(Math.sin(angle) * distance);
        return new PlacementAttempt(new BlockPos(x, origin.getY(), z));
    }

    private static boolean isAllowedBiomeForThemes(ServerLevel level, BlockPos pos, List<String> themes) {
        // Only a salvage theme, matched in any case, restricts biomes; any other theme list
        // passes.
        if (themes.stream().noneMatch(theme -> "salvage".equals(theme.toLowerCase(Locale.ROOT)))) {
            return true;
        }
        Set<ResourceLocation> allowedBiomes = TradeDepotsConfig.SALVAGE_DEPOT_BIOME_WHITELIST.get().stream()
                .map(ResourceLocation::parse)
                .collect(Collectors.toSet());
        // An empty whitelist allows every biome.
        if (allowedBiomes.isEmpty()) {
            return true;
        }
        // The biome comes from the noise generator at quart coordinates (block >> 2), so this
        // works for chunks that have not been generated yet.
        Holder<Biome> biome = level.getUncachedNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())
        );
        // A biome holder without a registry key counts as not allowed.
        return biome.unwrapKey().map(key -> allowedBiomes.contains(key.location())).orElse(false);
    }

    /**
     * Samples a 4x4 grid at local offsets 2, 6, 10 and 14 in each chunk from the generator's
     * surface heightmap, without loading the chunks. Chunk medians are averaged with rounding:
     * medians 64, 65 and 67 total 196, and (196 + 1) / 3 floors to 65. The set always contains the
     * center chunk, so the count is never zero.
     */
    private static int plannedGroundY(ServerLevel level, Set<String> selectedChunks) {
        long regionMedians = 0;
        for (String key : selectedChunks) {
            String[] parts = key.split(",", 2);
            int chunkMinX = Integer.parseInt(parts[0]) << 4;
            int chunkMinZ = Integer.parseInt(parts[1]) << 4;
            int[] terrainHeights = new int[16];
            int sampleIndex = 0;
            for (int localX = 2; localX <= 14; localX += 4) {
                for (int localZ = 2; localZ <= 14; localZ += 4) {
                    int firstAirY = level.getChunkSource().getGenerator().getBaseHeight(
                            chunkMinX + localX,
                            chunkMinZ + localZ,
                            Heightmap.Types.WORLD_SURFACE_WG,
                            level,
                            level.getChunkSource().randomState()
                    );
                    // The heightmap gives the first air block, so minus one is the top solid
                    // surface block.
                    terrainHeights[sampleIndex++] = firstAirY - 1;
                }
            }
            regionMedians += roundedMedian(terrainHeights);
        }
        return roundedAverage(regionMedians, selectedChunks.size());
    }

    private static Set<String> selectedSplotch(RandomSource random, BlockPos center) {
        int centerX = center.getX() >> 4;
        int centerZ = center.getZ() >> 4;
        Set<String> selected = new HashSet<>();
        selected.add(DepotRecord.chunkKey(centerX, centerZ));
        // The 3 and -3 cancel, leaving the sum of three d6 rolls: 3 to 18 extra chunks, so a
        // splotch has 4 to 19 chunks, most often 11 or 12.
        int additions = 3 + random.nextInt(6) + 1 + random.nextInt(6) + 1 + random.nextInt(6) + 1 - 3;
        for (int i = 0; i < additions; i++) {
            // Rebuilt each step from the four horizontal neighbours of every selected chunk. A
            // free chunk touching several selected ones appears once per touch, making it
            // proportionally more likely to be picked.
            List<ChunkPos> open = new ArrayList<>();
            for (String key : selected) {
                String[] parts = key.split(",", 2);
                int x = Integer.parseInt(parts[0]);
                int z = Integer.parseInt(parts[1]);
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    ChunkPos candidate = new ChunkPos(x + direction.getStepX(), z + direction.getStepZ());
                    if (!selected.contains(DepotRecord.chunkKey(candidate.x, candidate.z))) {
                        open.add(candidate);
                    }
                }
            }
            // The open list cannot be empty, because the selected set is finite on an unbounded
            // grid.
            ChunkPos next = open.get(random.nextInt(open.size()));
            selected.add(DepotRecord.chunkKey(next.x, next.z));
        }
        return Set.copyOf(selected);
    }

    /**
     * Expects exactly 16 values and sorts them in place; the median is the rounded mean of the 8th
     * and 9th, so 63 and 64 give 64.
     */
    private static int roundedMedian(int[] values) {
        Arrays.sort(values);
        return roundedAverage((long) values[7] + values[8], 2);
    }

    /**
     * Adding half the count before floorDiv rounds halves up, negatives included: a total of -127
     * over 2 becomes floorDiv(-126, 2) = -63. toIntExact throws if the result leaves int range.
     */
    private static int roundedAverage(long total, int count) {
        return Math.toIntExact(Math.floorDiv(total + count / 2, count));
    }

    /**
     * Moves to block 8,8 of the chunk and keeps Y; x = -5 lies in chunk -1, whose minimum is -16,
     * so it becomes -8.
     */
    private static BlockPos chunkCenterAligned(BlockPos pos) {
        int chunkMinX = (pos.getX() >> 4) << 4;
        int chunkMinZ = (pos.getZ() >> 4) << 4;
        return new BlockPos(chunkMinX + 8, pos.getY(), chunkMinZ + 8);
    }

    /**
     * Floor division by 16 via the arithmetic shift, the same mapping isDepotCenterChunk uses.
     */
    private static ChunkPos centerChunk(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private record PlacementAttempt(BlockPos center) {
    }

    /**
     * Record equality on all three fields is what makes the dedup set work; the depot is looked up
     * again by id when the task runs.
     */
    private record QueuedChunkRealization(ResourceKey<Level> dimension, UUID depotId, ChunkPos chunk) {
    }

    /**
     * existingCount is the depot count before planning, and plannedAny is true when this call
     * planned at least one depot.
     */
    public record FoundingGenerationResult(int existingCount, int plannedCount, List<String> notes) {
        public boolean plannedAny() {
            return plannedCount > 0;
        }
    }

    /**
     * planned is true when at least one corporation received a frontier plan.
     */
    public record FrontierGenerationResult(boolean planned, List<String> notes) {
    }
}
