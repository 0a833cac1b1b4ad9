/*
 * Copies default schematic, ship and build-world files from the classpath into the config folder.
 * Each public method seeds one group, so a caller copies only the files it needs. A file already
 * on disk is never overwritten, so edited copies survive later calls. Each asset is handled on its
 * own, so a missing or failing one is logged and the loop moves on to the next.
 */
package com.draleren.createtradedepots.config;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Copies bundled default runtime assets into the config directory when they are not already present. */
public final class DefaultRuntimeAssets {
    /**
     * This is a relative path, so it resolves against the process working directory rather than
     * any world folder.
     */
    private static final Path ROOT = Path.of("config", "create_trade_depots");
    private static final String RESOURCE_ROOT = "data/create_trade_depots/defaults/";

    private static final List<Asset> DEPOT_ASSETS = List.of(
            new Asset("schematics/salvage/depot/salvage-depot-1.nbt", "default salvage depot"),
            new Asset("schematics/salvage/corners/depotcorner1.nbt", "default salvage corner tile"),
            new Asset("schematics/salvage/edges/depotedge1.nbt", "default salvage edge tile"),
            new Asset("schematics/salvage/halls/depothall1.nbt", "default salvage hall tile"),
            new Asset("schematics/salvage/spurs/depotspur1.nbt", "default salvage spur tile"),
            new Asset("schematics/salvage/plots/depotplot1.nbt", "default salvage plot tile")
    );
    private static final List<Asset> SHIP_ASSETS = List.of(
            new Asset("schematics/ships/FFS.json", "default FFS ship descriptor"),
            new Asset("schematics/ships/FFS.excraft", "default FFS ship blueprint")
    );

    private static final List<Asset> BUILD_WORLD_ASSETS = List.of(
            new Asset("build_world/chunktile.nbt", "default build world chunk tile")
    );

    private DefaultRuntimeAssets() {
    }

    public static void ensureDepotAssetsAvailable() {
        ensureAssets(DEPOT_ASSETS);
    }

    public static void ensureShipAssetsAvailable() {
        ensureAssets(SHIP_ASSETS);
    }

    public static void ensureBuildWorldAssetsAvailable() {
        ensureAssets(BUILD_WORLD_ASSETS);
    }

    private static void ensureAssets(List<Asset> assets) {
        for (Asset asset : assets) {
            // Resource and destination share the relative path: build_world/chunktile.nbt is read
            // from data/create_trade_depots/defaults/build_world/chunktile.nbt and written to
            // config/create_trade_depots/build_world/chunktile.nbt.
            Path destination = ROOT.resolve(asset.relativePath());
            if (Files.exists(destination)) {
                continue;
            }
            try {
                // Parent directories are created before the resource lookup, so they exist even
                // when the bundled file turns out to be absent.
                Files.createDirectories(destination.getParent());
                // A null stream is allowed in try-with-resources, where close is simply skipped,
                // and the continue below then goes straight to the next asset.
                try (InputStream input = DefaultRuntimeAssets.class.getClassLoader().getResourceAsStream(RESOURCE_ROOT + asset.relativePath())) {
                    if (input == null) {
                        CreateTradeDepots.LOGGER.error("Bundled {} is missing from the mod jar: {}", asset.description(), asset.relativePath());
                        continue;
                    }
                    // Without replace options the copy throws if the file appeared after the
                    // exists check; that IOException lands in the catch below and is logged as a
                    // warning.
                    Files.copy(input, destination);
                    CreateTradeDepots.LOGGER.info("Copied {} to {}.", asset.description(), destination.toAbsolutePath());
                }
            } catch (IOException exception) {
                CreateTradeDepots.LOGGER.warn("Could not prepare {} at {}.", asset.description(), destination.toAbsolutePath(), exception);
            }
        }
    }

    private record Asset(String relativePath, String description) {
    }
}
