// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: who is online; logs players in and out, keeping their data.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final Path playerDataDir;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, Path playerDataDir) {
        this.server = server;
        this.playerDataDir = playerDataDir;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** Makes the player from saved data (or at the world spawn), adds it to its level, then runs the bind (the client joining) and posts PlayerLoggedInEvent. */
    public ServerPlayer placeNewPlayer(GameProfile profile, java.util.function.Consumer<ServerPlayer> clientJoin) {
        // Minecraft's placeNewPlayer receives an already built player with its connection, instead
        // of making one from a profile.
        Path file = playerDataDir.resolve(profile.getId() + ".dat");
        CompoundTag saved = null;
        if (Files.exists(file)) {
            try {
                saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        ServerLevel level = saved == null ? server.overworld() : server.getLevel(ServerPlayer.savedDimension(saved));
        if (level == null) {
            level = server.overworld();
        }
        ServerPlayer player = new ServerPlayer(server, level, profile);
        if (saved != null) {
            player.loadPlayerData(saved);
        } else {
            BlockPos spawn = level.getSharedSpawnPos();
            player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        }
        players.add(player);
        level.addPlayer(player);
        clientJoin.accept(player);
        level.loadChunksAround(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        // Posts no PlayerLoggedOutEvent, which NeoForge's PlayerList.remove posts before saving.
        save(player);
        player.doCloseContainer();
        player.serverLevel().removePlayer(player);
        players.remove(player);
    }

    public void save(ServerPlayer player) {
        try {
            Files.createDirectories(playerDataDir);
            // No PlayerEvent.SaveToFile is posted, as NeoForge does when player data is written.
            NbtIo.writeCompressed(player.savePlayerData(), playerDataDir.resolve(player.getUUID() + ".dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveAll() {
        players.forEach(this::save);
    }
}
