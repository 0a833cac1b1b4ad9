// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource (which biome lies where).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public abstract class BiomeSource {
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
