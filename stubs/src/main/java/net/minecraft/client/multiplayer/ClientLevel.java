// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's view of the acting player's level.
// The stand-in's client shares the server level's chunks instead of receiving copies of them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Reads chunks, biomes, players, entities, game and day time, and map data from the wrapped server
 * level. It finds block entities near a point by scanning each loaded chunk that the radius square
 * touches. Playing a sound does nothing here, whereas Minecraft's client level plays the sounds
 * that the local player starts.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true, source.getMinBuildHeight(), source.getHeight());
        this.source = source;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return source.getChunk(chunkX, chunkZ);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return source.hasChunk(chunkX, chunkZ);
    }

    /** The block entities within the radius of the position, in loaded chunks. */
    public List<BlockEntity> blockEntitiesNear(BlockPos center, int radius) {
        List<BlockEntity> found = new ArrayList<>();
        for (int chunkX = (center.getX() - radius) >> 4; chunkX <= (center.getX() + radius) >> 4; chunkX++) {
            for (int chunkZ = (center.getZ() - radius) >> 4; chunkZ <= (center.getZ() + radius) >> 4; chunkZ++) {
                if (hasChunk(chunkX, chunkZ)) {
                    getChunk(chunkX, chunkZ).getBlockEntities().values().stream()
                            .filter(blockEntity -> blockEntity.getBlockPos().distSqr(center) <= (double) radius * radius)
                            .forEach(found::add);
                }
            }
        }
        return found;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return source.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public List<? extends Player> players() {
        return source.players();
    }

    @Override
    public List<Entity> getAllEntities() {
        return source.getAllEntities();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    /** Sounds the client itself starts are heard only by the client. */
    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public MapItemSavedData getMapData(MapId id) {
        return source.getMapData(id);
    }

    @Override
    public void setMapData(MapId id, MapItemSavedData data) {
    }

    @Override
    public MapId getFreeMapId() {
        throw new UnsupportedOperationException("Maps are made on the server");
    }
}
