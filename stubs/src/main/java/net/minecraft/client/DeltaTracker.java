// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (how far the frame is between two ticks).
package net.minecraft.client;

public interface DeltaTracker {
    /** A frame drawn right at a tick. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
