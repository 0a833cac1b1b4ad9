// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a singleplayer world in a folder, with its levels,
// players, commands, loot tables and tick loop. The overworld is flat; each dimension shipped as data opens as its own level.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.MapCodec;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final StructureTemplateManager structureTemplateManager;
    private final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();
    private final Set<String> operators;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;
    private static MinecraftServer current;

    /** Opens (or makes) the world in the folder: the flat overworld, then every data/<ns>/dimension/*.json on the class path. */
    public MinecraftServer(Path worldDir, long newWorldSeed, Set<String> operators) {
        current = this;
        this.worldDir = worldDir;
        this.operators = operators;
        this.worldData = WorldData.loadOrCreate(worldDir.resolve("level.dat"), newWorldSeed);
        this.playerList = new PlayerList(this, worldDir.resolve("playerdata"));
        this.structureTemplateManager = new StructureTemplateManager(worldDir.resolve("generated"));
        FixedBiomeSource plains = new FixedBiomeSource(BuiltInRegistries.BIOME.getHolder(Biomes.PLAINS).orElseThrow());
        // Only the overworld is built in; the game also always opens the nether and the end, which
        // here open only when shipped as data.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new FlatLevelSource(plains), -64, 384, worldDir));
        ResourceManager.listResources("dimension", ".json").forEach((id, text) -> openDimension(id, JsonParser.parseString(text).getAsJsonObject()));
    }

    private void openDimension(ResourceLocation id, JsonObject json) {
        JsonObject generatorJson = json.getAsJsonObject("generator");
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.parse(generatorJson.get("type").getAsString()));
        if (codec == null) {
            throw new IllegalStateException("Unknown chunk generator " + generatorJson.get("type") + " in dimension " + id);
        }
        // A dimension type not shipped as data, vanilla ones included, keeps these values; the
        // game's nether and end types use 0 and 256.
        int minY = -64;
        int height = 384;
        String typeText = ResourceManager.listResources("dimension_type", ".json").get(ResourceLocation.parse(json.get("type").getAsString()));
        if (typeText != null) {
            JsonObject type = JsonParser.parseString(typeText).getAsJsonObject();
            minY = type.get("min_y").getAsInt();
            height = type.get("height").getAsInt();
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        Path folder = worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        levels.put(key, new ServerLevel(this, key, codec.decode(generatorJson), minY, height, folder));
    }

    /** Loads the loot tables (the vanilla ones the mod edits, and those shipped as data), posting LootTableLoadEvent for each. */
    public void loadLootTables() {
        lootTables.clear();
        // Vanilla tables get a bare new LootTable rather than the game's contents; a shipped file
        // with the same id then replaces it.
        BuiltInLootTables.all().forEach(key -> lootTables.put(key.location(), new LootTable()));
        ResourceManager.listResources("loot_table", ".json").forEach((id, text) ->
                lootTables.put(id, LootTable.fromJson(JsonParser.parseString(text).getAsJsonObject())));
        lootTables.forEach((id, table) -> NeoForge.EVENT_BUS.post(new LootTableLoadEvent(id, table)));
    }

    public LootTable getLootTable(ResourceLocation id) {
        return lootTables.getOrDefault(id, LootTable.EMPTY);
    }

    /** The open world's server (the game runs one at a time), as NeoForge's ServerLifecycleHooks.getCurrentServer() gives it. */
    public static MinecraftServer current() {
        return current;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Collection<ServerLevel> levels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Operators get permission level 4 (a singleplayer host with cheats), everyone else 0. */
    public int getProfilePermissions(GameProfile profile) {
        return operators.contains(profile.getName()) ? 4 : 0;
    }

    /** Queues work for the end of the current tick, as packet handlers do. */
    public void execute(Runnable task) {
        // Always queued here; the game's server runs the task at once when called on its own
        // thread outside another task.
        tasks.add(task);
    }

    /** One tick: time, ServerTickEvent.Pre, levels and players, ServerTickEvent.Post, then the queued work. */
    public void tickServer() {
        tickCount++;
        worldData.gameTime++;
        // Day time always advances here; the game holds it when the doDaylightCycle rule is off.
        worldData.dayTime++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (var player : java.util.List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
    }

    /** Saves levels (chunks, data, entities), players and the world data. */
    public void saveAll() {
        playerList.saveAll();
        levels.values().forEach(ServerLevel::save);
        try {
            worldData.save(worldDir.resolve("level.dat"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
