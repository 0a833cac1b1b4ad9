// Stand-in for Minecraft's net.minecraft.world.level.levelgen.FlatLevelSource: bedrock, stone, three dirt and grass on top at Y 63.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class FlatLevelSource extends ChunkGenerator {
    private static final int TOP_Y = 63;

    public FlatLevelSource(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return MapCodec.unit(() -> this);
    }

    /**
     * In this stub the layers are fixed rather than read from flat-world settings: with a minimum
     * height of -64, that gives bedrock at -64, stone from -63 to 59, dirt from 60 to 62 and grass
     * at 63.
     */
    private static BlockState layer(int y, int minY) {
        if (y == minY) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y == TOP_Y) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        return y >= TOP_Y - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager,
                                                        ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int y = chunk.getMinBuildHeight(); y <= TOP_Y; y++) {
            BlockState state = layer(y, chunk.getMinBuildHeight());
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(new BlockPos(minX + x, y, minZ + z), state, false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        for (int y = TOP_Y; y >= level.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(layer(y, level.getMinBuildHeight()))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    @Override
    public int getSeaLevel() {
        return TOP_Y;
    }
}
