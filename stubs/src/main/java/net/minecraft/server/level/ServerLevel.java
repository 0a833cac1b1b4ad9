// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a dimension on the server, with its chunks, entities, players and data.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** Chunks loaded around each player, in each direction. */
    public static final int VIEW_DISTANCE = 3;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path folder;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, int minY, int height, Path folder) {
        super(dimension, false, minY, height);
        this.server = server;
        this.folder = folder;
        this.chunkSource = new ServerChunkCache(this, generator, folder.resolve("chunks"));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        loadEntities();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return server.getWorldData().seed();
    }

    @Override
    public long getGameTime() {
        return server.getWorldData().gameTime;
    }

    @Override
    public long getDayTime() {
        return server.getWorldData().dayTime;
    }

    public BlockPos getSharedSpawnPos() {
        return server.getWorldData().spawnPos;
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(quartX, quartY, quartZ, chunkSource.randomState().sampler());
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    @Override
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players);
        return all;
    }

    /**
     * Always returns true and posts no EntityJoinLevelEvent, whereas NeoForge's ServerLevel posts
     * one and returns false when that event is cancelled or the entity's UUID is already in the
     * level.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
        } else {
            entities.add(entity);
        }
        return true;
    }

    /** Loads the chunks within the view distance of the player. */
    public void loadChunksAround(ServerPlayer player) {
        int centerX = player.blockPosition().getX() >> 4;
        int centerZ = player.blockPosition().getZ() >> 4;
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                getChunk(centerX + dx, centerZ + dz);
            }
        }
    }

    /** Sends the sound to every player in range but the one who caused it. */
    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // No PlayLevelSoundEvent is posted here, while in NeoForge that event can cancel the sound
        // or change it before any player hears it.
        double range = sound.getRange(volume);
        for (ServerPlayer player : List.copyOf(players)) {
            if (player != except && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < range * range) {
                player.connection.sendSound(sound, source, volume, pitch);
            }
        }
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return server.overworld().getDataStorage().get(MapItemSavedData.factory(), id.key());
    }

    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
        server.overworld().getDataStorage().set(id.key(), data);
        data.setDirty();
    }

    @Override
    public MapId getFreeMapId() {
        return server.getWorldData().nextMapId();
    }

    /**
     * Only ticks the non-player entities and drops the removed ones, while Minecraft's tick takes
     * a BooleanSupplier and also advances time, weather, scheduled block ticks and chunks.
     */
    public void tick() {
        for (Entity entity : List.copyOf(entities)) {
            entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    private Path entitiesFile() {
        return folder.resolve("entities.dat");
    }

    private void loadEntities() {
        if (!Files.exists(entitiesFile())) {
            return;
        }
        try {
            ListTag saved = NbtIo.readCompressed(entitiesFile(), NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
            for (int index = 0; index < saved.size(); index++) {
                EntityType.create(saved.getCompound(index), this).ifPresent(entities::add);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Saves chunks, saved data and entities. */
    public void save() {
        // Entities go to one entities.dat file here, read back when the level is built, while
        // Minecraft keeps them in region files beside the chunks.
        chunkSource.save();
        dataStorage.save();
        ListTag saved = new ListTag();
        for (Entity entity : entities) {
            CompoundTag tag = new CompoundTag();
            if (!entity.isRemoved() && entity.save(tag)) {
                saved.add(tag);
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", saved);
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(root, entitiesFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
