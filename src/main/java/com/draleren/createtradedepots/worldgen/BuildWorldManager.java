package com.draleren.createtradedepots.worldgen;

import com.draleren.createtradedepots.config.DefaultRuntimeAssets;
import com.draleren.createtradedepots.config.TradeDepotsConfig;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * The build world: a dimension shipped as data whose chunks repeat
 * config/create_trade_depots/build_world/chunktile.nbt. Players entering it leave a return point
 * behind, which leaving the build world uses up.
 */
public final class BuildWorldManager {
    public static final ResourceKey<Level> BUILD_WORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("create_trade_depots", "build_world"));

    private static final Map<UUID, ReturnPoint> RETURN_POINTS = new ConcurrentHashMap<>();

    private BuildWorldManager() {
    }

    /**
     * Runs during mod construction, before the config loads, so it only copies the bundled tile.
     */
    public static void ensureFilesAvailable() {
        DefaultRuntimeAssets.ensureBuildWorldAssetsAvailable();
    }

    /**
     * Empty when build_world is "none" or "world" (the world preset mode), or when the level is not
     * loaded.
     */
    public static Optional<ServerLevel> buildWorld(MinecraftServer server) {
        String mode = TradeDepotsConfig.BUILD_WORLD.get().toLowerCase(Locale.ROOT);
        if (mode.equals("none") || mode.equals("world")) {
            return Optional.empty();
        }
        return Optional.ofNullable(server.getLevel(BUILD_WORLD));
    }

    public static void rememberReturnPoint(ServerPlayer player) {
        RETURN_POINTS.put(player.getUUID(), new ReturnPoint(player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));
    }

    public static Optional<ReturnPoint> returnPoint(ServerPlayer player) {
        return Optional.ofNullable(RETURN_POINTS.get(player.getUUID()));
    }

    public static Optional<ReturnPoint> consumeReturnPoint(ServerPlayer player) {
        return Optional.ofNullable(RETURN_POINTS.remove(player.getUUID()));
    }

    /**
     * Where players arrive: on top of the tile at the build world's origin.
     */
    public static BlockPos spawnPos() {
        return new BlockPos(0, TradeDepotsConfig.BUILD_WORLD_TILE_Y.get() + ModWorldgen.tileHeight(), 0);
    }

    public record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot) {
    }
}
