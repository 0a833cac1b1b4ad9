// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture (packed block/sky light values).
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block light 15 and sky light 15, packed as block << 4 | sky << 20. */
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    private LightTexture() {
    }
}
