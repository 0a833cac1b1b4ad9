// Stand-in for Sable's plot of a sub-level (dev.ryanhcode.sable.sublevel.plot): the square of chunks of the level that
// holds one sub-level's blocks, far from the world's own blocks.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class LevelPlot {
    private final ServerLevel level;
    private final int index;
    private final ChunkPos minChunk;
    private final ChunkPos maxChunk;
    private final BlockPos centerBlock;
    private final BlockPos blockMin;
    private final BlockPos blockMax;
    private SubLevel subLevel;

    /**
     * @param blockMin the lowest corner of the placed blocks
     * @param blockMax the highest corner of the placed blocks (inclusive)
     */
    public LevelPlot(ServerLevel level, int index, BlockPos centerBlock, BlockPos blockMin, BlockPos blockMax) {
        this.level = level;
        this.index = index;
        this.centerBlock = centerBlock;
        this.blockMin = blockMin;
        this.blockMax = blockMax;
        this.minChunk = new ChunkPos(blockMin);
        this.maxChunk = new ChunkPos(blockMax);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    public BlockPos getBlockMin() {
        return blockMin;
    }

    public BlockPos getBlockMax() {
        return blockMax;
    }

    /** The placed blocks' box in plot coordinates (the far faces of the last blocks included). */
    public BoundingBox3d getBlockBounds() {
        return new BoundingBox3d(blockMin.getX(), blockMin.getY(), blockMin.getZ(),
                blockMax.getX() + 1.0, blockMax.getY() + 1.0, blockMax.getZ() + 1.0);
    }

    public boolean containsChunk(ChunkPos pos) {
        return pos.x >= minChunk.x && pos.x <= maxChunk.x && pos.z >= minChunk.z && pos.z <= maxChunk.z;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    /** Binds the plot to the sub-level it holds (once). */
    public void setSubLevel(SubLevel subLevel) {
        if (this.subLevel != null && this.subLevel != subLevel) {
            throw new IllegalStateException("Plot " + index + " already holds " + this.subLevel);
        }
        this.subLevel = subLevel;
    }

    /** Edits the level through plot-local positions: relative to the plot's center block. */
    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() {
        return new EmbeddedPlotLevelAccessor(this);
    }

    /** A sub-level keeps its plot loaded: the chunks of the plot, loaded (from disk or made) when not yet. */
    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (int x = minChunk.x; x <= maxChunk.x; x++) {
            for (int z = minChunk.z; z <= maxChunk.z; z++) {
                holders.add(new PlotChunkHolder(this, level.getChunk(x, z)));
            }
        }
        return holders;
    }
}
