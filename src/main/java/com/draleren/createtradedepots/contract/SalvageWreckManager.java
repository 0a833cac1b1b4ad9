/*
 * Turns ship definition files into salvage lead offers and, once an offer is accepted, places that
 * ship as a damaged wreck at a random spot around the depot. Placement picks an x/z on a ring
 * around the depot, where ground wrecks reject ocean biomes, then takes y from worldgen surface
 * height and draws a map center that keeps the target inside the map. It then clears vegetation
 * for ground and treeline wrecks, strips rivet ownership from the blueprint NBT and hands the
 * bytes to the aeronautics structure tool through reflection. In the observed load path, existing
 * Sable sublevel ids are snapshotted before the load, and on the tool's completion callback up to
 * 20 blocks are removed from the newly appeared sublevels. A static in-flight flag allows one
 * observed load at a time; the observer callbacks release it, and so does every path that fails to
 * start a load.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.depot.DepotRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SalvageWreckManager {
    /**
     * Number of random x/z candidates a ground wreck tries before giving up on finding a non-ocean
     * spot.
     */
    private static final int TARGET_ATTEMPTS = 32;
    /**
     * Upper bound on blocks removed from one spawned wreck; fewer are removed when the wreck has
     * fewer non-air blocks or some removals fail.
     */
    private static final int DAMAGE_BLOCKS_PER_WRECK = 20;
    /**
     * Set while an observed toolgun load is outstanding. Only the caller whose compareAndSet
     * succeeds starts a load, and the flag is cleared by the observer callbacks or by the failure
     * paths in loadToolgunSublevel.
     */
    private static final AtomicBoolean OBSERVED_DAMAGE_LOAD_IN_FLIGHT = new AtomicBoolean();
    /**
     * Reservation flag for callers; this class changes it only in tryReserveRestoration and
     * releaseRestorationReservation, never during placement itself.
     */
    private static final AtomicBoolean RESTORATION_RESERVED = new AtomicBoolean();
    /**
     * Block entity id and the two NBT keys that stripRivetOwnership removes from rivets before a
     * blueprint is placed.
     */
    private static final String RIVET_BLOCK_ID = "create_trade_depots:rivet";
    private static final String RIVET_OWNER_ID_TAG = "owner_id";
    private static final String RIVET_OWNER_NAME_TAG = "owner_name";

    private SalvageWreckManager() {}

    /**
     * Runs before any ship list is read, so the definition files and the config load have happened
     * first.
     */
    public static void ensureFilesAvailable() {
        ShipDefinitionFiles.ensureFilesAvailable();
        SalvageWreckConfig.load();
    }

    public static List<ShipDefinition> ships() {
        ensureFilesAvailable();
        return ShipDefinitionFiles.definitions();
    }

    public static SalvageWreckConfig config() {
        return SalvageWreckConfig.load();
    }

    /**
     * Looks a definition up by the file name a contract stores in salvageFile; placement turns an
     * empty result into an IOException.
     */
    public static Optional<ShipDefinition> definition(String fileName) {
        return ShipDefinitionFiles.definition(fileName);
    }

    /**
     * Builds an AVAILABLE salvage lead for one uniformly chosen ship, or returns null when there
     * are no ship definitions. The title comes from sizeLabel, so a size 2 ship gives "Medium
     * Salvage Lead". Cost and map scale are looked up in the config by ship size. The stored file
     * name is what placeAcceptedWreck later resolves back to a definition.
     */
    public static DepotContract createOffer(DepotRecord depot, ResourceLocation corpId, UUID playerId, Random random) {
        List<ShipDefinition> ships = ships();
        if (ships.isEmpty()) return null;

        ShipDefinition definition = ships.get(random.nextInt(ships.size()));
        SalvageWreckConfig config = config();
        return new DepotContract(
                UUID.randomUUID(),
                ContractKind.SALVAGE_LEAD,
                depot.depotId(),
                corpId,
                "salvage",
                BuiltInItemIds.FILLED_MAP,
                sizeLabel(definition.size()) + " Salvage Lead",
                definition.shortDescription(),
                definition.longDescription(),
                0,
                0,
                definition.size(),
                1,
                0,
                0,
                config.costSpurs(definition.size()),
                Long.MIN_VALUE,
                null,
                0,
                0,
                0,
                config.mapScale(definition.size()),
                definition.defaultHeight().label(),
                0,
                0,
                definition.fileName(),
                ContractState.AVAILABLE,
                playerId
        );
    }

    /**
     * Synchronous placement. It goes through the overload that allows an intact fallback, so when
     * another observed load is in flight or the observed API is missing, the wreck spawns
     * undamaged instead of failing. It returns the target, map center, scale and rotation for the
     * caller to record on the contract.
     */
    public static PlacementResult placeAcceptedWreck(
            MinecraftServer server,
            ServerLevel level,
            DepotRecord depot,
            DepotContract offer,
            RandomSource random
    ) throws IOException, ReflectiveOperationException {
        ShipDefinition definition = definition(offer.salvageFile()).orElseThrow(() -> new IOException("Missing base ship descriptor for saved salvage contract " + offer.salvageFile()));
        SalvageWreckConfig config = config();

        TargetCandidate candidate = targetCandidate(level, depot, definition, config, random);
        int x = candidate.x();
        int z = candidate.z();
        // Ground wrecks are raised 3 blocks above the computed height; other deployment heights
        // get no buffer.
        int groundBuffer = definition.defaultHeight() == ShipDefinition.DeploymentHeight.GROUND ? 3 : 0;
        int y = placementY(level, x, z, definition, config, groundBuffer);

        BlockPos target = new BlockPos(x, y, z);
        int mapScale = config.mapScale(definition.size());
        BlockPos mapCenter = mapCenterContaining(target, mapScale, config, random);
        // Rotation is one of 24 steps of 15 degrees, from 0 to 345; a draw of 7 gives 105.
        int rotationDegrees = random.nextInt(24) * 15;

        // Only ground and treeline wrecks clear leaves, logs, flowers and saplings around the
        // target before the craft is loaded.
        if (definition.defaultHeight() == ShipDefinition.DeploymentHeight.GROUND
                || definition.defaultHeight() == ShipDefinition.DeploymentHeight.TREELINE) {
            clearVegetation(level, target, clearRadius(definition, config));
        }

        // The blueprint is read from disk on each placement. When no rivet carried ownership data,
        // the original bytes are passed on unchanged.
        byte[] fileContents = stripSalvageRivetOwnership(Files.readAllBytes(definition.excraftPath()));
        // The damage seed mixes the contract id with a fresh random long, so repeated placements
        // of the same contract draw different damage.
        loadToolgunSublevel(level, target, Direction.UP, definition.fileName(), fileContents, rotationDegrees, damageSeed(offer.contractId(), random));
        return new PlacementResult(target, mapCenter, mapScale, rotationDegrees);
    }

    /**
     * Asynchronous placement with the same target selection. Intact fallback is disabled, so any
     * inability to start an observed load throws instead. completion receives the result only when
     * the toolgun observer reports completion, after damage has been attempted, and failure
     * receives the IOException built from the toolgun's onFailed reason.
     */
    public static void placeAcceptedWreckAsync(
            MinecraftServer server,
            ServerLevel level,
            DepotRecord depot,
            DepotContract offer,
            RandomSource random,
            Consumer<PlacementResult> completion,
            Consumer<Exception> failure
    ) throws IOException, ReflectiveOperationException {
        ShipDefinition definition = definition(offer.salvageFile()).orElseThrow(() -> new IOException("Missing base ship descriptor for saved salvage contract " + offer.salvageFile()));
        SalvageWreckConfig config = config();

        TargetCandidate candidate = targetCandidate(level, depot, definition, config, random);
        int x = candidate.x();
        int z = candidate.z();
        int groundBuffer = definition.defaultHeight() == ShipDefinition.DeploymentHeight.GROUND ? 3 : 0;
        int y = placementY(level, x, z, definition, config, groundBuffer);

        BlockPos target = new BlockPos(x, y, z);
        int mapScale = config.mapScale(definition.size());
        // Rotation is drawn after the map center, the same draw order as the synchronous path.
        PlacementResult result = new PlacementResult(target, mapCenterContaining(target, mapScale, config, random), mapScale, random.nextInt(24) * 15);
        if (definition.defaultHeight() == ShipDefinition.DeploymentHeight.GROUND
                || definition.defaultHeight() == ShipDefinition.DeploymentHeight.TREELINE) {
            clearVegetation(level, target, clearRadius(definition, config));
        }

        loadToolgunSublevel(level, target, Direction.UP, definition.fileName(), stripSalvageRivetOwnership(Files.readAllBytes(definition.excraftPath())), result.rotationDegrees(), damageSeed(offer.contractId(), random),
                () -> completion.accept(result), failure, false);
    }

    /**
     * Returns true only to the caller that flips the flag from false; every later caller gets
     * false until releaseRestorationReservation.
     */
    public static boolean tryReserveRestoration() {
        return RESTORATION_RESERVED.compareAndSet(false, true);
    }

    public static void releaseRestorationReservation() {
        RESTORATION_RESERVED.set(false);
    }

    /**
     * Recomputes a map center for an existing contract from a seed built from the contract id and
     * the packed target position, so reprints of one contract agree as long as the config is
     * unchanged. This center is drawn independently of the one chosen at placement.
     */
    public static BlockPos reprintMapCenter(DepotContract contract) {
        BlockPos target = new BlockPos(contract.targetX(), contract.targetY(), contract.targetZ());
        long seed = contract.contractId().getMostSignificantBits() ^ contract.contractId().getLeastSignificantBits() ^ target.asLong();
        return mapCenterContaining(target, contract.mapScale(), config(), RandomSource.create(seed));
    }

    /**
     * Distance is uniform between min and min times the multiplier; with min 1000 and multiplier 3
     * it lies in 1000..3000. A multiplier of 1 or less makes max equal min, so the distance is
     * exactly min.
     */
    private static double randomDistance(SalvageWreckConfig config, RandomSource random) {
        int minDistance = config.minDistanceBlocks();
        int maxDistance = Math.max(minDistance, minDistance * config.maxDistanceMultiplier());
        return minDistance + random.nextDouble() * (maxDistance - minDistance);
    }

    /**
     * Non-ground wrecks accept the first candidate. Ground wrecks retry until the sea-level biome
     * is not an ocean, and throw once all 32 attempts land in ocean.
     */
    private static TargetCandidate targetCandidate(ServerLevel level, DepotRecord depot, ShipDefinition definition,
                                                   SalvageWreckConfig config, RandomSource random) throws IOException {
        TargetCandidate rejectedOcean = null;
        for (int attempt = 0; attempt < TARGET_ATTEMPTS; attempt++) {
            TargetCandidate candidate = randomTargetCandidate(depot, config, random);
            if (definition.defaultHeight() != ShipDefinition.DeploymentHeight.GROUND
                    || !isOceanBiome(level, candidate.x(), candidate.z())) return candidate;
            rejectedOcean = candidate;
        }
        if (definition.defaultHeight() == ShipDefinition.DeploymentHeight.GROUND && rejectedOcean != null) {
            throw new IOException("Could not find non-ocean ground salvage target within configured range.");
        }
        return randomTargetCandidate(depot, config, random);
    }

    /**
     * Places the candidate on a circle around the depot center at a uniform angle, with each
     * offset rounded. With distance 1000 and angle 0 the result is (x+1000, z).
     */
    private static TargetCandidate randomTargetCandidate(DepotRecord depot, SalvageWreckConfig config, RandomSource random) {
        double distance = randomDistance(config, random);
        double angle = random.nextDouble() * Math.PI * 2.0D;
        int x = depot.centerPos().getX() + (int) Math.round(Math.cos(angle) * distance);
        int z = depot.centerPos().getZ() + (int) Math.round(Math.sin(angle) * distance);
        return new TargetCandidate(x, z, distance);
    }

    /**
     * Samples the generator's noise biome at sea level in quart coordinates (block divided by 4),
     * reading from the chunk generator's biome source rather than from a placed chunk.
     */
    private static boolean isOceanBiome(ServerLevel level, int blockX, int blockZ) {
        Holder<Biome> biome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(blockX),
                QuartPos.fromBlock(level.getSeaLevel()),
                QuartPos.fromBlock(blockZ),
                level.getChunkSource().randomState().sampler()
        );
        return biome.is(BiomeTags.IS_OCEAN);
    }

    /**
     * half is half the block width of a vanilla map at this scale (128 << scale), so 64 at scale
     * 0, and a negative scale is treated as 0. Padding is converted from chunks to blocks and
     * capped at half - 1, so maxOffset is at least 1. Offsets are uniform in [-maxOffset,
     * maxOffset], and the center is the target minus the offset. Example at scale 2: half is 256,
     * 2 padding chunks are 32 blocks, maxOffset is 224, so the target stays at least 32 blocks
     * inside each map edge.
     */
    private static BlockPos mapCenterContaining(BlockPos target, int scale, SalvageWreckConfig config, RandomSource random) {
        int half = 64 * (1 << Math.max(0, scale));
        int padding = Math.min(Math.max(0, config.mapEdgePaddingChunks() * 16), half - 1);
        int maxOffset = Math.max(0, half - padding);
        int offsetX = maxOffset <= 0 ? 0 : random.nextInt(maxOffset * 2 + 1) - maxOffset;
        int offsetZ = maxOffset <= 0 ? 0 : random.nextInt(maxOffset * 2 + 1) - maxOffset;
        return new BlockPos(target.getX() - offsetX, target.getY(), target.getZ() - offsetZ);
    }

    /**
     * The radius does not depend on the ship definition. The configured fallback plus padding is
     * clamped to the min and max. With 12 + 4 = 16, min 8 and max 32, the radius is 16. If min
     * exceeds max, min wins because it is applied last.
     */
    private static int clearRadius(ShipDefinition definition, SalvageWreckConfig config) {
        int configured = config.fallbackClearRadiusBlocks() + config.vegetationClearPaddingBlocks();
        return Math.max(config.minimumVegetationClearRadiusBlocks(), Math.min(config.maximumVegetationClearRadiusBlocks(), configured));
    }

    /**
     * Scans a square column from 2 below to 32 above the target, clamped to the build limits. That
     * is (2r+1)² × 35 block reads when unclamped. Matching blocks are set to air with flag 3,
     * which updates neighbours and notifies clients.
     */
    private static void clearVegetation(ServerLevel level, BlockPos center, int radius) {
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - 2);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + 32);
        for (int x = center.getX() - radius; x <= center.getX() + radius; x++) {
            for (int z = center.getZ() - radius; z <= center.getZ() + radius; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * Parses the file as gzip-compressed NBT without a size limit and re-compresses it only when
     * at least one rivet was changed.
     */
    private static byte[] stripSalvageRivetOwnership(byte[] source) throws IOException {
        CompoundTag blueprint;
        try (ByteArrayInputStream input = new ByteArrayInputStream(source)) {
            blueprint = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }
        int rivetsStripped = stripRivetOwnership(blueprint);
        if (rivetsStripped == 0) return source;

        try (ByteArrayOutputStream output = new ByteArrayOutputStream(source.length)) {
            NbtIo.writeCompressed(blueprint, output);
            CreateTradeDepots.LOGGER.debug("Removed ownership data from {} salvage RIVET block entities.", rivetsStripped);
            return output.toByteArray();
        }
    }

    /**
     * Walks the tag tree recursively. A compound whose id is the rivet and that holds either owner
     * key loses both keys and counts once. The walk descends into nested compounds and into
     * compounds held directly in lists, but not into lists nested inside lists.
     */
    private static int stripRivetOwnership(CompoundTag tag) {
        int rivetsStripped = 0;
        if (RIVET_BLOCK_ID.equals(tag.getString("id"))
                && (tag.contains(RIVET_OWNER_ID_TAG) || tag.contains(RIVET_OWNER_NAME_TAG))) {
            tag.remove(RIVET_OWNER_ID_TAG);
            tag.remove(RIVET_OWNER_NAME_TAG);
            rivetsStripped++;
        }
        // The owner keys are removed before this loop starts, so the loop never changes the key
        // set it iterates.
        for (String key : tag.getAllKeys()) {
            Tag child = tag.get(key);
            if (child instanceof CompoundTag compound) {
                rivetsStripped += stripRivetOwnership(compound);
            } else if (child instanceof ListTag list) {
                for (Tag entry : list) {
                    if (entry instanceof CompoundTag listCompound) rivetsStripped += stripRivetOwnership(listCompound);
                }
            }
        }
        return rivetsStripped;
    }

    /**
     * Overload used by synchronous placement: it uses no-op callbacks and allows an intact
     * fallback.
     */
    private static void loadToolgunSublevel(
            ServerLevel level,
            BlockPos clickedPos,
            Direction face,
            String fileName,
            byte[] fileContents,
            int rotationDegrees,
            long damageSeed
    ) throws ReflectiveOperationException, IOException {
        loadToolgunSublevel(level, clickedPos, face, fileName, fileContents, rotationDegrees, damageSeed, () -> {}, ignored -> {}, true);
    }

    /**
     * Uses the generator's WORLD_SURFACE_WG height, which is terrain as generation produces it and
     * ignores blocks placed later. The config offset for the deployment height and the ground
     * buffer are added, and the result is capped at the top build layer. Surface 70 with offset 40
     * and no buffer gives 110.
     */
    private static int placementY(ServerLevel level, int targetX, int targetZ,
                                  ShipDefinition definition, SalvageWreckConfig config, int groundBuffer) {
        int surfaceY = level.getChunkSource().getGenerator().getBaseHeight(
                targetX,
                targetZ,
                Heightmap.Types.WORLD_SURFACE_WG,
                level,
                level.getChunkSource().randomState());
        return Math.min(level.getMaxBuildHeight() - 1,
                surfaceY + config.heightOffset(definition.defaultHeight()) + groundBuffer);
    }

    /**
     * Owns the in-flight flag. If another load holds it, the call either spawns the wreck intact
     * or throws. If the observed load starts, the flag stays set for the observer to clear. If the
     * load does not start or the API is missing, the flag is cleared and the call then throws or
     * falls back. Any other failure clears the flag and propagates.
     */
    private static void loadToolgunSublevel(
            ServerLevel level,
            BlockPos clickedPos,
            Direction face,
            String fileName,
            byte[] fileContents,
            int rotationDegrees,
            long damageSeed,
            Runnable completion,
            Consumer<Exception> failure,
            boolean allowIntactFallback
    ) throws ReflectiveOperationException, IOException {
        if (!OBSERVED_DAMAGE_LOAD_IN_FLIGHT.compareAndSet(false, true)) {
            if (allowIntactFallback) {
                CreateTradeDepots.LOGGER.warn("Another salvage restore is still being observed; test salvage {} is spawning intact.", fileName);
                // The intact path uses the plain load without an observer, so no damage is applied
                // and completion runs as soon as the load call returns.
                loadLegacyToolgunSublevel(level, clickedPos, face, fileName, fileContents, rotationDegrees);
                completion.run();
                return;
            }
            throw new IOException("a salvage recovery is already being processed");
        }

        try {
            // Returning here leaves the flag set; only the observer's onCompleted or onFailed
            // clears it.
            if (loadObservedToolgunSublevel(level, clickedPos, face, fileName, fileContents, rotationDegrees, damageSeed, completion, failure)) return;
            OBSERVED_DAMAGE_LOAD_IN_FLIGHT.set(false);
            if (!allowIntactFallback) {
                throw new IOException("Toolgun did not start observed salvage restoration");
            }
            CreateTradeDepots.LOGGER.warn("Toolgun did not start its observed salvage load; test salvage {} is spawning intact.", fileName);
        } catch (ClassNotFoundException | NoSuchMethodException exception) {
            OBSERVED_DAMAGE_LOAD_IN_FLIGHT.set(false);
            if (!allowIntactFallback) {
                throw new IOException("Toolgun observed-load API is unavailable", exception);
            }
            CreateTradeDepots.LOGGER.warn("Toolgun observed-load API is unavailable; test salvage {} is spawning intact.", fileName, exception);
        } catch (ReflectiveOperationException | IOException | RuntimeException exception) {
            OBSERVED_DAMAGE_LOAD_IN_FLIGHT.set(false);
            throw exception;
        }

        // Reached only after one of the two intact-fallback warnings above.
        loadLegacyToolgunSublevel(level, clickedPos, face, fileName, fileContents, rotationDegrees);
        completion.run();
    }

    /**
     * Resolves the tool's classes and methods by name. A missing class or signature surfaces as
     * ClassNotFoundException or NoSuchMethodException, which the caller treats as the API being
     * unavailable. Sublevel ids are snapshotted before the load so the observer can tell which
     * sublevels are new.
     */
    private static boolean loadObservedToolgunSublevel(
            ServerLevel level,
            BlockPos clickedPos,
            Direction face,
            String fileName,
            byte[] fileContents,
            int rotationDegrees,
            long damageSeed,
            Runnable completion,
            Consumer<Exception> failure
    ) throws ReflectiveOperationException, IOException {
        Class<?> fileStoreClass = Class.forName("com.enxv.aeronauticsstructuretool.SubLevelFileStore");
        Class<?> snapModeClass = Class.forName("com.enxv.aeronauticsstructuretool.PlacementSnapMode");
        Class<?> connectionModeClass = Class.forName("com.enxv.aeronauticsstructuretool.ConnectionMode");
        Class<?> verticalPlacementClass = Class.forName("com.enxv.aeronauticsstructuretool.blueprint.placement.BlueprintVerticalPlacement");
        Class<?> observerClass = Class.forName("com.enxv.aeronauticsstructuretool.blueprint.runtime.BlueprintPlacementObserver");
        Set<UUID> before = sublevelIds(level);
        Method keepAboveSurface = verticalPlacementClass.getMethod("keepAboveSurface", Direction.class, double.class);
        Method loadObserved = fileStoreClass.getMethod("loadObserved", ServerLevel.class, BlockPos.class, Direction.class, String.class,
                byte[].class, double.class, double.class, double.class, int.class, int.class, int.class, int.class, int.class,
                snapModeClass, boolean.class, connectionModeClass, verticalPlacementClass, UUID.class, observerClass);
        // The observer releases the in-flight flag once the toolgun reports completion or failure.
        Object observer = Proxy.newProxyInstance(observerClass.getClassLoader(), new Class<?>[]{observerClass}, (proxy, method, args) -> {
            // damageObservedSpawn catches its own errors, so completion still runs and the flag is
            // still cleared when damage fails.
            if (method.getName().equals("onCompleted")) {
                try {
                    damageObservedSpawn(level, before, damageSeed, fileName);
                    completion.run();
                } finally {
                    OBSERVED_DAMAGE_LOAD_IN_FLIGHT.set(false);
                }
            } else if (method.getName().equals("onFailed")) {
                // The first callback argument, if any, is turned into the reason text.
                String reason = args != null && args.length > 0 ? String.valueOf(args[0]) : "unknown reason";
                CreateTradeDepots.LOGGER.warn("Toolgun could not restore salvage {}: {}", fileName, reason);
                try {
                    failure.accept(new IOException("Toolgun salvage restore failed: " + reason));
                } finally {
                    OBSERVED_DAMAGE_LOAD_IN_FLIGHT.set(false);
                }
            }
            return null;
        });
        try {
            // Only Boolean.TRUE counts as started; false or null makes this method return false.
            // The spawn point is the center of the clicked block, and the rotation is normalized
            // to 0..359.
            return Boolean.TRUE.equals(loadObserved.invoke(null,
                    level,
                    clickedPos,
                    face,
                    fileName,
                    fileContents,
                    clickedPos.getX() + 0.5D,
                    clickedPos.getY() + 0.5D,
                    clickedPos.getZ() + 0.5D,
                    Math.floorMod(rotationDegrees, 360),
                    100,
                    0,
                    0,
                    0,
                    Enum.valueOf(snapModeClass.asSubclass(Enum.class), "LEGACY"),
                    false,
                    Enum.valueOf(connectionModeClass.asSubclass(Enum.class), "FIXED"),
                    keepAboveSurface.invoke(null, face, 0.0D),
                    UUID.randomUUID(),
                    observer));
        } catch (InvocationTargetException exception) {
            // rethrowLoadFailure always throws, so this method never returns normally after an
            // invocation failure.
            rethrowLoadFailure(exception);
            return false;
        }
    }

    /**
     * Same tool call without the observer, so nothing reports when placement finishes and no
     * damage step follows.
     */
    private static void loadLegacyToolgunSublevel(
            ServerLevel level,
            BlockPos clickedPos,
            Direction face,
            String fileName,
            byte[] fileContents,
            int rotationDegrees
    ) throws ReflectiveOperationException, IOException {
        Class<?> fileStoreClass = Class.forName("com.enxv.aeronauticsstructuretool.SubLevelFileStore");
        Class<?> snapModeClass = Class.forName("com.enxv.aeronauticsstructuretool.PlacementSnapMode");
        Class<?> connectionModeClass = Class.forName("com.enxv.aeronauticsstructuretool.ConnectionMode");
        Method load = fileStoreClass.getMethod("load", ServerLevel.class, BlockPos.class, Direction.class, String.class,
                byte[].class, double.class, double.class, double.class, int.class, int.class, int.class, int.class, int.class, snapModeClass, boolean.class,
                connectionModeClass);
        try {
            load.invoke(null,
                    level,
                    clickedPos,
                    face,
                    fileName,
                    fileContents,
                    clickedPos.getX() + 0.5D,
                    clickedPos.getY() + 0.5D,
                    clickedPos.getZ() + 0.5D,
                    Math.floorMod(rotationDegrees, 360),
                    100,
                    0,
                    0,
                    0,
                    Enum.valueOf(snapModeClass.asSubclass(Enum.class), "LEGACY"),
                    false,
                    Enum.valueOf(connectionModeClass.asSubclass(Enum.class), "FIXED"));
        } catch (InvocationTargetException exception) {
            rethrowLoadFailure(exception);
        }
    }

    /**
     * Treats every sublevel id absent from the pre-load snapshot as part of the new wreck.
     * Failures are logged rather than thrown, which leaves the craft intact and lets the
     * completion callback still run.
     */
    private static void damageObservedSpawn(ServerLevel level, Set<UUID> before, long seed, String fileName) {
        try {
            Map<UUID, Object> after = sublevelsById(level);
            List<Object> spawned = after.entrySet().stream()
                    .filter(entry -> !before.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .toList();
            if (spawned.isEmpty()) {
                CreateTradeDepots.LOGGER.warn("Could not identify newly spawned Sable sublevels for salvage {}; leaving it intact.", fileName);
                return;
            }
            int removed = damageSublevels(level, spawned, seed);
            CreateTradeDepots.LOGGER.info("Applied quiet salvage damage to {} blocks across {} sublevels for {}.", removed, spawned.size(), fileName);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            CreateTradeDepots.LOGGER.error("Could not apply post-spawn salvage damage to {}; leaving the restored craft intact where possible.", fileName, exception);
        }
    }

    /**
     * Collects every non-air block in each loaded chunk of each new sublevel's plot, scanning the
     * full build height, which is 16 × 16 × height reads per chunk. localPos is the world position
     * minus the plot center and is what the accessor's removeBlock receives.
     */
    private static int damageSublevels(ServerLevel level, List<Object> sublevels, long seed) throws ReflectiveOperationException {
        List<DamageCandidate> candidates = new ArrayList<>();
        for (Object sublevel : sublevels) {
            Object plot = sublevel.getClass().getMethod("getPlot").invoke(sublevel);
            BlockPos center = (BlockPos) plot.getClass().getMethod("getCenterBlock").invoke(plot);
            Object accessor = plot.getClass().getMethod("getEmbeddedLevelAccessor").invoke(plot);
            Collection<?> holders = (Collection<?>) plot.getClass().getMethod("getLoadedChunks").invoke(plot);
            for (Object holder : holders) {
                LevelChunk chunk = (LevelChunk) holder.getClass().getMethod("getChunk").invoke(holder);
                int minX = chunk.getPos().getMinBlockX();
                int minZ = chunk.getPos().getMinBlockZ();
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    for (int x = minX; x < minX + 16; x++) {
                        for (int z = minZ; z < minZ + 16; z++) {
                            BlockPos worldPos = new BlockPos(x, y, z);
                            if (!chunk.getBlockState(worldPos).isAir()) candidates.add(new DamageCandidate(accessor, worldPos.subtract(center), worldPos));
                        }
                    }
                }
            }
        }
        if (candidates.isEmpty()) return 0;
        // java.util.Random with a fixed seed, so the same seed and candidate order remove the same
        // blocks.
        Random random = new Random(seed);
        int removed = 0;
        int target = Math.min(DAMAGE_BLOCKS_PER_WRECK, candidates.size());
        // Partial Fisher-Yates shuffle so each removed block is distinct.
        for (int selected = 0; selected < target; selected++) {
            // With 50 candidates, the first pick is drawn from 0..49 and swapped into slot 0, and
            // the next from 1..49, so no block is picked twice.
            int index = selected + random.nextInt(candidates.size() - selected);
            DamageCandidate candidate = candidates.get(index);
            DamageCandidate displaced = candidates.get(selected);
            candidates.set(selected, candidate);
            candidates.set(index, displaced);
            // Only removals the accessor reports as true are counted, so the returned count can be
            // below target.
            if (removeQuietly(level, candidate)) removed++;
        }
        return removed;
    }

    /**
     * Containers lose their loot table and are emptied before the block is removed through the
     * sublevel's accessor at its plot-local position.
     */
    private static boolean removeQuietly(ServerLevel level, DamageCandidate candidate) throws ReflectiveOperationException {
        BlockEntity blockEntity = level.getBlockEntity(candidate.worldPos());
        if (blockEntity instanceof RandomizableContainerBlockEntity randomizable) randomizable.setLootTable(null, 0L);
        if (blockEntity instanceof Container container) container.clearContent();
        return (Boolean) candidate.accessor().getClass().getMethod("removeBlock", BlockPos.class, boolean.class)
                .invoke(candidate.accessor(), candidate.localPos(), false);
    }

    /**
     * Copies the ids into a new set, so the snapshot stays fixed while sublevels change.
     */
    private static Set<UUID> sublevelIds(ServerLevel level) throws ReflectiveOperationException {
        return new HashSet<>(sublevelsById(level).keySet());
    }

    /**
     * Reflectively fetches the level's SubLevelContainer and maps each sublevel by getUniqueId; if
     * two report the same id, the later one is kept.
     */
    private static Map<UUID, Object> sublevelsById(ServerLevel level) throws ReflectiveOperationException {
        Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
        Object container = containerClass.getMethod("getContainer", ServerLevel.class).invoke(null, level);
        Collection<?> sublevels = (Collection<?>) container.getClass().getMethod("getAllSubLevels").invoke(container);
        Map<UUID, Object> result = new HashMap<>();
        for (Object sublevel : sublevels) {
            UUID id = (UUID) sublevel.getClass().getMethod("getUniqueId").invoke(sublevel);
            result.put(id, sublevel);
        }
        return result;
    }

    /**
     * XORs both halves of the contract id with a random long.
     */
    private static long damageSeed(UUID contractId, RandomSource random) {
        return contractId.getMostSignificantBits() ^ contractId.getLeastSignificantBits() ^ random.nextLong();
    }

    /**
     * Unwraps the reflective call. IOException and RuntimeException causes are thrown directly,
     * and any other cause rethrows the InvocationTargetException itself, so this method always
     * throws.
     */
    private static void rethrowLoadFailure(InvocationTargetException exception) throws IOException, ReflectiveOperationException {
        Throwable cause = exception.getCause();
        if (cause instanceof IOException ioException) throw ioException;
        if (cause instanceof RuntimeException runtimeException) throw runtimeException;
        throw exception;
    }

    /**
     * Size is clamped to 1..3, so 0 or less reads as Small and 5 reads as Large.
     */
    private static String sizeLabel(int size) {
        return switch (Math.max(1, Math.min(3, size))) {
            case 1 -> "Small";
            case 2 -> "Medium";
            default -> "Large";
        };
    }

    private record TargetCandidate(int x, int z, double distance) {}
    public record PlacementResult(BlockPos target, BlockPos mapCenter, int mapScale, int rotationDegrees) {}

    /**
     * accessor and localPos drive the sublevel removal, while worldPos is used for the block
     * entity lookup.
     */
    private record DamageCandidate(Object accessor, BlockPos localPos, BlockPos worldPos) {}

    /**
     * Holder class, so FILLED_MAP is looked up in the item registry only when it is first used.
     */
    private static final class BuiltInItemIds {
        private static final ResourceLocation FILLED_MAP = BuiltInRegistries.ITEM.getKey(Items.FILLED_MAP);
    }
}
