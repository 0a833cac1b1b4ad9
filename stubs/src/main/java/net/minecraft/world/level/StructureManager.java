// Stand-in for Minecraft's net.minecraft.world.level.StructureManager: generated-structure bookkeeping, none in the stand-in worlds.
package net.minecraft.world.level;

public final class StructureManager {
}
