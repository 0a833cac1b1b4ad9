// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: no window opens; it has a fixed GUI-scaled size
// (1920x1080 at GUI scale 4).
package com.mojang.blaze3d.platform;

public final class Window {
    private static final int GUI_SCALED_WIDTH = 480;
    private static final int GUI_SCALED_HEIGHT = 270;

    public int getGuiScaledWidth() {
        return GUI_SCALED_WIDTH;
    }

    public int getGuiScaledHeight() {
        return GUI_SCALED_HEIGHT;
    }
}
