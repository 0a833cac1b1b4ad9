/*
 * Generates the build world's terrain by stamping one structure-file tile into every chunk. On
 * first use the tile is read from chunktile.nbt into a static list of positions and states. That
 * list is cached for the life of the process and shared by block placement, height queries and the
 * spawn height that tileHeight() exposes. The generator reads build_world_tile_y at each call, so
 * the vertical offset comes from config and the shape comes from the file. The generator codec is
 * registered only if register is called with the mod bus.
 */
package com.draleren.createtradedepots.worldgen;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the build world's chunk generator. The dimension and its type ship as data under
 * data/create_trade_depots/.
 */
public final class ModWorldgen {
    /**
     * Relative, like the other runtime files, so it resolves against the working directory.
     */
    private static final Path CHUNK_TILE = Path.of("config", "create_trade_depots", "build_world", "chunktile.nbt");

    /**
     * Registered in the create_trade_depots namespace, so dimension data can name this generator
     * create_trade_depots:build_world.
     */
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "create_trade_depots");

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<BuildWorldChunkGenerator>> BUILD_WORLD_GENERATOR =
            CHUNK_GENERATORS.register("build_world", () -> BuildWorldChunkGenerator.CODEC);

    /**
     * Null until the first loadTile call and never reset afterwards, so edits to the file show
     * only after a restart.
     */
    private static List<TileBlock> tile;
    /**
     * Stays 0 unless the file has a three-entry size list.
     */
    private static int tileHeight;

    private ModWorldgen() {
    }

    public static void register(IEventBus modBus) {
        CHUNK_GENERATORS.register(modBus);
    }

    /**
     * The tile's height in blocks, 0 when there is no readable tile.
     */
    static int tileHeight() {
        // Loading first ensures tileHeight is set before it is read.
        loadTile();
        return tileHeight;
    }

    /**
     * Read once, on first use. A missing or unreadable tile leaves the build world empty.
     */
    private static synchronized List<TileBlock> loadTile() {
        // The method is synchronized, so generation threads that arrive together share one read.
        if (tile != null) {
            return tile;
        }
        // The list is assigned before any reading, so a missing or unreadable file is cached as it
        // stands and is not read again.
        tile = new ArrayList<>();
        if (!Files.exists(CHUNK_TILE)) {
            CreateTradeDepots.LOGGER.warn("Build world chunk tile is missing at {}.", CHUNK_TILE.toAbsolutePath());
            return tile;
        }
        try {
            CompoundTag structure = NbtIo.readCompressed(CHUNK_TILE, NbtAccounter.unlimitedHeap());
            ListTag size = structure.getList("size", Tag.TAG_INT);
            // The size list holds x, y and z, so index 1 is the height. Example: size [16, 5, 16]
            // gives 5.
            tileHeight = size.size() == 3 ? size.getInt(1) : 0;
            ListTag paletteTag = structure.getList("palette", Tag.TAG_COMPOUND);
            List<BlockState> palette = new ArrayList<>();
            for (int i = 0; i < paletteTag.size(); i++) {
                // Palette entries are resolved in order, so a block's "state" index selects the
                // entry at the same position.
                palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
            }
            ListTag blocks = structure.getList("blocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompound(i);
                ListTag pos = block.getList("pos", Tag.TAG_INT);
                // Only the first 16x16 columns fit in a chunk; anything beyond is cut off.
                if (pos.getInt(0) < 16 && pos.getInt(2) < 16) {
                    tile.add(new TileBlock(pos.getInt(0), pos.getInt(1), pos.getInt(2), palette.get(block.getInt("state"))));
                }
            }
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not read build world chunk tile at {}.", CHUNK_TILE.toAbsolutePath(), exception);
        }
        return tile;
    }

    private record TileBlock(int x, int y, int z, BlockState state) {
    }

    /**
     * Places the tile once per chunk, its bottom at build_world_tile_y, with plains everywhere.
     */
    public static final class BuildWorldChunkGenerator extends ChunkGenerator {
        /**
         * The generator has no settings, so a unit codec decodes any dimension entry that uses it
         * to a fresh instance.
         */
        public static final MapCodec<BuildWorldChunkGenerator> CODEC = MapCodec.unit(BuildWorldChunkGenerator::new);

        public BuildWorldChunkGenerator() {
            // Every biome query answers plains; orElseThrow fails construction if no plains holder
            // is found.
            super(new FixedBiomeSource(BuiltInRegistries.BIOME.getHolder(Biomes.PLAINS).orElseThrow()));
        }

        @Override
        protected MapCodec<? extends ChunkGenerator> codec() {
            return CODEC;
        }

        @Override
        public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                            StructureManager structureManager, ChunkAccess chunk) {
            int baseY = TradeDepotsConfig.BUILD_WORLD_TILE_Y.get();
            // Tile coordinates are offsets from the chunk's minimum corner. Example: chunk (2, -1)
            // has its corner at x 32, z -16, so with build_world_tile_y 64 a tile block at (3, 0,
            // 4) is set at (35, 64, -12).
            int minX = chunk.getPos().getMinBlockX();
            int minZ = chunk.getPos().getMinBlockZ();
            for (TileBlock block : loadTile()) {
                chunk.setBlockState(new BlockPos(minX + block.x(), baseY + block.y(), minZ + block.z()), block.state(), false);
            }
            // The blocks are set synchronously, so an already completed future is returned.
            return CompletableFuture.completedFuture(chunk);
        }

        /**
         * One above the tile's highest matching block in the column, or the bottom of the world.
         */
        @Override
        public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
            // floorMod maps any world coordinate into 0..15, matching the chunk layout: x -1 gives
            // 15 and x 17 gives 1.
            int localX = Math.floorMod(x, 16);
            int localZ = Math.floorMod(z, 16);
            // Example: with build_world_tile_y 64 and blocks at tile y 0 and 2 that pass the
            // heightmap's opaque test, the result is 64 + 2 + 1 = 67; a column with no such block
            // returns the minimum build height.
            return loadTile().stream()
                    .filter(block -> block.x() == localX && block.z() == localZ && type.isOpaque().test(block.state()))
                    .mapToInt(block -> TradeDepotsConfig.BUILD_WORLD_TILE_Y.get() + block.y() + 1)
                    .max()
                    .orElse(level.getMinBuildHeight());
        }

        @Override
        public int getSeaLevel() {
            // Sea level is the same as the tile's bottom y.
            return TradeDepotsConfig.BUILD_WORLD_TILE_Y.get();
        }
    }
}
