// Stand-in for Sable's holder of a loaded plot chunk (dev.ryanhcode.sable.sublevel.plot): the chunk and its sub-level.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final LevelPlot plot;
    private final LevelChunk chunk;

    public PlotChunkHolder(LevelPlot plot, LevelChunk chunk) {
        this.plot = plot;
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public SubLevel getSubLevel() {
        return plot.getSubLevel();
    }
}
