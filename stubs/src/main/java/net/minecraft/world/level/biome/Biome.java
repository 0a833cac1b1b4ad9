// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome is only its registry entry here.
package net.minecraft.world.level.biome;

public final class Biome {
}
