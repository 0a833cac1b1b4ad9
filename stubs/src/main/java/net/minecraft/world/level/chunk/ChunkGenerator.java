// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (fills new chunks and answers surface heights).
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Subclasses of this stub need only codec, fillFromNoise, getBaseHeight and getSeaLevel, while
 * Minecraft's ChunkGenerator also makes them implement carving, surface building, mob spawning and
 * column queries.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public abstract int getSeaLevel();
}
