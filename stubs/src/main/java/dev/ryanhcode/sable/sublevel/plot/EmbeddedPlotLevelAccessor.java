// Stand-in for Sable's embedded level accessor of a plot (dev.ryanhcode.sable.sublevel.plot): edits the plot's blocks
// by positions relative to the plot's center block.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class EmbeddedPlotLevelAccessor {
    private final LevelPlot plot;

    public EmbeddedPlotLevelAccessor(LevelPlot plot) {
        this.plot = plot;
    }

    /** Removes the block at the plot-local position; false outside the plot or when nothing changed. */
    public boolean removeBlock(BlockPos localPos, boolean isMoving) {
        BlockPos pos = plot.getCenterBlock().offset(localPos);
        if (!plot.containsChunk(new ChunkPos(pos))) {
            return false;
        }
        return plot.getLevel().removeBlock(pos, isMoving);
    }
}
