// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (packed hurt/white overlay).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No white flash (u 0) and no red hurt tint (v 10), packed as u | v << 16. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
