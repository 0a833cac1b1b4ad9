// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent.Load (a chunk was loaded or generated).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public LevelAccessor getLevel() {
        return chunk instanceof LevelChunk levelChunk ? levelChunk.getLevel() : null;
    }

    public static class Load extends ChunkEvent {
        /**
         * This stub has no isNewChunk, unlike NeoForge, so this flag cannot be read.
         */
        private final boolean newChunk;

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }
    }
}
