/*
 * Once per configured interval on the server tick, this goes through each level that has players
 * and picks the depots in that level's dimension that are past PLANNED and have a player in range.
 * For each one it stops rotating tool blocks on Sable sublevels whose world position lies within
 * two blocks of the depot's protected area. Sable is reached only through reflection: sableAccess
 * resolves a container lookup, a box query and a bounding-box constructor, and caches either those
 * handles or an unavailable marker in static state shared by every call. A tool is stopped by
 * calling whichever of a fixed set of public setter names its class exposes, and reflection or
 * linkage errors are swallowed, so a missing or changed API only skips suppression.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.config.TradeDepotsConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DepotSubgridProtectionHandler {
    /**
     * Margin in blocks added around the protected area, used both for the coarse sublevel query
     * box and for the exact per-tool position test.
     */
    private static final int TOOL_BUFFER_BLOCKS = 2;
    /**
     * Starts at 0, so the first tick decrements it to -1 and scans at once; after that it is reset
     * to the interval and counts down, so an interval of 100 scans once every 100 ticks, and an
     * interval of 1 or less scans every tick.
     */
    private static int ticksUntilScan;
    /**
     * Null until the first lookup, then either resolved handles or the unavailable record, so a
     * failed lookup is not retried on later ticks.
     */
    private static SableAccess sableAccess;

    private DepotSubgridProtectionHandler() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (--ticksUntilScan > 0) {
            return;
        }
        // The scan period reuses the item-contract refresh interval setting rather than a setting
        // of its own.
        ticksUntilScan = TradeDepotsConfig.ITEM_CONTRACT_REFRESH_INTERVAL_TICKS.get();

        MinecraftServer server = event.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            // Levels without players are skipped before any depot is visited, because
            // hasNearbyPlayer could never pass there anyway.
            if (level.players().isEmpty()) {
                continue;
            }
            suppressSubgridTools(level);
        }
    }

    private static void suppressSubgridTools(ServerLevel level) {
        // The depot list is fetched per server, not per level, so each level has to filter by
        // dimension itself.
        for (DepotRecord depot : DepotManager.all(level.getServer())) {
            if (depot.state() == DepotState.PLANNED
                    || !depot.dimension().equals(level.dimension())
                    || !hasNearbyPlayer(level, depot)) {
                continue;
            }
            suppressSubgridToolsInDepot(level, depot);
        }
    }

    private static void suppressSubgridToolsInDepot(ServerLevel level, DepotRecord depot) {
        // A reflection or linkage error anywhere below, including inside the per-sublevel walk,
        // silently ends the work for this depot, and any sublevels not yet visited are left
        // untouched.
        try {
            SableAccess access = sableAccess();
            // Null means Sable's classes could not be resolved, now or on an earlier call.
            if (access == null) {
                return;
            }

            // getContainer is static, hence the null receiver.
            Object container = access.getContainer().invoke(null, level);
            // Adding 1.0 turns the inclusive max block coordinate into the far edge of that block,
            // and the buffer widens each side; for example, protected X 32 to 47 gives a box from
            // 30.0 to 50.0.
            Object bounds = access.boundsConstructor().newInstance(
                    depot.protectedMinX() - (double) TOOL_BUFFER_BLOCKS,
                    depot.effectiveProtectedMinY() - (double) TOOL_BUFFER_BLOCKS,
                    depot.protectedMinZ() - (double) TOOL_BUFFER_BLOCKS,
                    depot.protectedMaxX() + 1.0d + TOOL_BUFFER_BLOCKS,
                    depot.effectiveProtectedMaxY() + 1.0d + TOOL_BUFFER_BLOCKS,
                    depot.protectedMaxZ() + 1.0d + TOOL_BUFFER_BLOCKS
            );
            // This box is only a coarse filter; each tool is checked again against the selected
            // chunks in isNearEffectiveProtectedPosition.
            Iterable<?> sublevels = (Iterable<?>) access.queryIntersecting().invoke(container, bounds);
            for (Object sublevel : sublevels) {
                suppressSubgridToolsInSublevel(depot, sublevel);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /**
     * Horizontally the player must be inside some selected chunk widened by range, and vertically
     * inside the effective Y span widened by range; for example, range 32 and Y 60 to 80 accept
     * player Y from 28 to 113.0.
     */
    private static boolean hasNearbyPlayer(ServerLevel level, DepotRecord depot) {
        int range = TradeDepotsConfig.SUBGRID_TOOL_SUPPRESSION_PLAYER_RANGE_BLOCKS.get();
        return level.players().stream().anyMatch(player ->
                isWithinSelectedChunkBuffer(depot, player.getX(), player.getZ(), range)
                        && player.getY() >= depot.effectiveProtectedMinY() - range
                        && player.getY() <= depot.effectiveProtectedMaxY() + 1.0d + range);
    }

    /**
     * Block entities live in the sublevel's own plot coordinates, so each tool's position is
     * mapped through the sublevel's logical pose before it is compared with the depot's
     * world-space area.
     */
    private static void suppressSubgridToolsInSublevel(DepotRecord depot, Object sublevel) throws ReflectiveOperationException {
        Object plot = sublevel.getClass().getMethod("getPlot").invoke(sublevel);
        Object pose = sublevel.getClass().getMethod("logicalPose").invoke(sublevel);
        Iterable<?> loadedChunks = (Iterable<?>) plot.getClass().getMethod("getLoadedChunks").invoke(plot);

        for (Object chunkHolder : loadedChunks) {
            Object chunk = chunkHolder.getClass().getMethod("getChunk").invoke(chunkHolder);
            Object blockEntities = chunk.getClass().getMethod("getBlockEntities").invoke(chunk);
            // A chunk whose getBlockEntities result is not a Map is skipped rather than failing
            // the whole sublevel.
            if (!(blockEntities instanceof Map<?, ?> map)) {
                continue;
            }

            for (Object value : map.values()) {
                // Only block entities whose block appears in DepotSuppressedToolBlocks are
                // touched; any other block entity is left running.
                if (!(value instanceof BlockEntity blockEntity)
                        || !DepotSuppressedToolBlocks.isSuppressedTool(blockEntity.getBlockState())) {
                    continue;
                }

                // The block's centre is transformed, so a tool counts as near when its centre
                // point, not its corner, falls inside the buffered area.
                Vec3 worldPos = (Vec3) pose.getClass()
                        .getMethod("transformPosition", Vec3.class)
                        .invoke(pose, Vec3.atCenterOf(blockEntity.getBlockPos()));
                if (isNearEffectiveProtectedPosition(depot, worldPos)) {
                    suppressRotation(blockEntity);
                }
            }
        }
    }

    /**
     * Same shape as the player test but with the fixed two-block buffer, so a tool is stopped only
     * when it is close to the actual chunks and not merely inside the query box.
     */
    private static boolean isNearEffectiveProtectedPosition(DepotRecord depot, Vec3 pos) {
        return isWithinSelectedChunkBuffer(depot, pos.x, pos.z, TOOL_BUFFER_BLOCKS)
                && pos.y >= depot.effectiveProtectedMinY() - TOOL_BUFFER_BLOCKS
                && pos.y <= depot.effectiveProtectedMaxY() + 1.0d + TOOL_BUFFER_BLOCKS;
    }

    /**
     * Keys are "chunkX,chunkZ", and shifting left by 4 gives the chunk's minimum block coordinate;
     * for example, key "2,-1" with buffer 2 accepts x from 30 to 50 and z from -18 to 2, with both
     * edges inclusive. An empty key set matches nothing.
     */
    private static boolean isWithinSelectedChunkBuffer(DepotRecord depot, double x, double z, int buffer) {
        for (String key : depot.selectedChunkKeys()) {
            String[] parts = key.split(",", 2);
            double minX = (Integer.parseInt(parts[0]) << 4) - buffer;
            double minZ = (Integer.parseInt(parts[1]) << 4) - buffer;
            if (x >= minX && x <= minX + 16.0d + buffer * 2.0d && z >= minZ && z <= minZ + 16.0d + buffer * 2.0d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each step is looked up on its own, so a block entity that lacks one of these methods still
     * gets the others, and setChanged runs after each call that succeeds.
     */
    private static void suppressRotation(BlockEntity blockEntity) {
        invokeNoArg(blockEntity, "removeSource");
        invokeFloatSetter(blockEntity, "setAnimatedSpeed", 0.0f);
        invokeFloatSetter(blockEntity, "setRotationSpeed", 0.0f);
        invokeFloatSetter(blockEntity, "setSpeed", 0.0f);
        invokeBooleanSetter(blockEntity, "setStalled", true);
    }

    private static void invokeNoArg(BlockEntity blockEntity, String methodName) {
        try {
            // getMethod finds only public methods, including inherited ones, whose name and
            // parameter types match exactly.
            Method method = blockEntity.getClass().getMethod(methodName);
            method.invoke(blockEntity);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void invokeFloatSetter(BlockEntity blockEntity, String methodName, float value) {
        try {
            // float.class is the primitive type, so a setter declared with a boxed Float parameter
            // would not be found.
            Method method = blockEntity.getClass().getMethod(methodName, float.class);
            method.invoke(blockEntity, value);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void invokeBooleanSetter(BlockEntity blockEntity, String methodName, boolean value) {
        try {
            Method method = blockEntity.getClass().getMethod(methodName, boolean.class);
            method.invoke(blockEntity, value);
            blockEntity.setChanged();
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    // Sable is optional, so its API is resolved reflectively once and the result cached.
    private static SableAccess sableAccess() throws ReflectiveOperationException {
        // The cached unavailable record is turned into null here, so callers only need a null
        // check.
        if (sableAccess != null) {
            return sableAccess.available() ? sableAccess : null;
        }

        // All three classes and all three members must resolve together; if any one fails, the
        // whole access is marked unavailable.
        try {
            Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Class<?> boundsInterface = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
            Class<?> boundsClass = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d");
            sableAccess = new SableAccess(
                    true,
                    containerClass.getMethod("getContainer", ServerLevel.class),
                    containerClass.getMethod("queryIntersecting", boundsInterface),
                    boundsClass.getConstructor(double.class, double.class, double.class, double.class, double.class, double.class)
            );
            return sableAccess;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Caching the failure stops later ticks from repeating Class.forName for a library
            // that is not present.
            sableAccess = SableAccess.unavailable();
            return null;
        }
    }

    /**
     * Holds the resolved handles; when available is false, every handle is null and must not be
     * used.
     */
    private record SableAccess(
            boolean available,
            Method getContainer,
            Method queryIntersecting,
            Constructor<?> boundsConstructor
    ) {
        private static SableAccess unavailable() {
            return new SableAccess(false, null, null, null);
        }
    }
}
