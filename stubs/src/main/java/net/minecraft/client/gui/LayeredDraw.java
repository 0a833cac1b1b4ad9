// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw (the HUD's ordered drawing layers).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private LayeredDraw() {
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
