// Stand-in for Minecraft's world data (level.dat): seed, time, spawn and the next map id, saved as NBT in the world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class WorldData {
    private final long seed;
    public long gameTime;
    public long dayTime;
    public BlockPos spawnPos;
    /**
     * Kept in level.dat here; the game counts map ids in a separate idcounts file.
     */
    private int nextMapId;

    private WorldData(long seed, BlockPos spawnPos) {
        this.seed = seed;
        this.spawnPos = spawnPos;
    }

    public long seed() {
        return seed;
    }

    public MapId nextMapId() {
        return new MapId(nextMapId++);
    }

    /** The saved world data, or a new world's with the given seed. */
    public static WorldData loadOrCreate(Path file, long newSeed) {
        if (!Files.exists(file)) {
            // A new world always spawns at 0, 64, 0; the game searches for a spawn point.
            return new WorldData(newSeed, new BlockPos(0, 64, 0));
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("Data");
            WorldData data = new WorldData(tag.getLong("Seed"), new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ")));
            data.gameTime = tag.getLong("Time");
            data.dayTime = tag.getLong("DayTime");
            data.nextMapId = tag.getInt("NextMapId");
            return data;
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + file, exception);
        }
    }

    public void save(Path file) throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Seed", seed);
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putInt("SpawnX", spawnPos.getX());
        tag.putInt("SpawnY", spawnPos.getY());
        tag.putInt("SpawnZ", spawnPos.getZ());
        tag.putInt("NextMapId", nextMapId);
        CompoundTag root = new CompoundTag();
        root.put("Data", tag);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
    }
}
