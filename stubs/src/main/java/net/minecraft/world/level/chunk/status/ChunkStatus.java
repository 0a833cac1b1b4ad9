// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: the stand-in makes chunks in one step, to FULL.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
