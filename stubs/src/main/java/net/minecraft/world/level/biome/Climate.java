// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: the stand-in's biome sources need no climate noise.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
    }
}
