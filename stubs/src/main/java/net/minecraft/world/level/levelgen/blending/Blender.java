// Stand-in for Minecraft's net.minecraft.world.level.levelgen.blending.Blender: old-chunk blending, which the stand-in never needs.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {
    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
