// Stand-in for the game's launcher (the part NeoForge and Minecraft play): it loads the mod as FML would, opens a
// singleplayer world in the game folder, logs the player "Dev" in, then reads the player's input one line at a time
// and prints what the player would see. End of input saves and stops.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.village.WandererTradesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Drives a session with no window from text input. loadGame sets the loader up once per process
 * and caches the container; start then opens the world, binds the client to the logged-in player
 * and prints any pending output. handle skips blank lines and lines starting with #, and echoes
 * each other line. Lines starting with a slash go to the command dispatcher, and any other line
 * runs one action named by its first word. Any RuntimeException becomes a "!" line, and then chat,
 * sounds and other players' inboxes are printed. Many actions post a NeoForge event and stop when
 * it is cancelled.
 */
public final class Main {
    /** The other mods the stand-in plays; "jei" joins them with --jei. */
    private static final Set<String> OTHER_MODS = Set.of("create", "numismatics", "sable", "aeronautics_structure_tool");
    /**
     * Seed handed to every server this stub opens, where Minecraft gives a new world a random seed
     * unless one is supplied.
     */
    private static final long NEW_WORLD_SEED = 20261217L;
    private static ModContainer container;

    private final Path gameDir;
    private final PrintStream out;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<VillagerTrades.ItemListing> genericTrades = new ArrayList<>();
    private final List<VillagerTrades.ItemListing> rareTrades = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;

    private Main(Path gameDir, PrintStream out) {
        this.gameDir = gameDir;
        this.out = out;
    }

    /** Usage: run in the game folder; `--jei` lists JEI as loaded. Input lines come from standard input. */
    public static void main(String[] args) throws Exception {
        // Minecraft's launcher parses options such as the game folder and user name and opens a
        // window; this stub takes the current folder, a fixed player and only --jei, and plays
        // from standard input.
        Main game = start(Path.of("").toAbsolutePath(), System.out, List.of(args).contains("--jei"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            game.handle(line);
        }
        game.stop();
    }

    /** Loads the mod (once per process), then opens the world in gameDir/world and logs "Dev" in. */
    public static Main start(Path gameDir, PrintStream out, boolean jei) {
        loadGame(gameDir, jei);
        Main game = new Main(gameDir, out);
        game.openWorld();
        game.login("Dev");
        game.flush();
        return game;
    }

    /**
     * The loader's part, in its order: vanilla registries, mod construction, registry events (blocks,
     * items, then the rest), configs, payloads, then the client's registrations.
     */
    public static synchronized ModContainer loadGame(Path gameDir, boolean jei) {
        if (container != null) {
            return container;
        }
        Bootstrap.bootStrap();
        Set<String> otherMods = new HashSet<>(OTHER_MODS);
        if (jei) {
            otherMods.add("jei");
        }
        container = ModLoader.loadMod(gameDir, Dist.CLIENT, otherMods);
        var modBus = container.getEventBus();
        for (Registry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
        ModLoader.loadConfigs(container, Dist.CLIENT);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterGuiLayersEvent());
        if (jei) {
            mezz.jei.api.runtime.JeiRuntimes.start();
        }
        return container;
    }

    /** The server's start: levels, commands, loot tables, trades, then ServerStartedEvent. */
    public void openWorld() {
        server = new MinecraftServer(gameDir.resolve("world"), NEW_WORLD_SEED, Set.of("Dev"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        server.loadLootTables();
        genericTrades.clear();
        rareTrades.clear();
        NeoForge.EVENT_BUS.post(new WandererTradesEvent(genericTrades, rareTrades));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Logs the player in (or switches to them when online), with the client playing them. */
    private void login(String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            bindClient(online);
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        server.getPlayerList().placeNewPlayer(new GameProfile(id, name), this::bindClient);
    }

    private void bindClient(ServerPlayer serverPlayer) {
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
        player = serverPlayer;
        minecraft.level = new ClientLevel(serverPlayer.serverLevel());
        minecraft.player = new LocalPlayer(minecraft.level, serverPlayer);
        minecraft.gameMode = new MultiPlayerGameMode();
    }

    /** Saves everything and closes the world. */
    public void stop() {
        server.saveAll();
        out.println("Saved the world and stopped.");
    }

    /** Runs one input line, then prints what the player sees. */
    public void handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        out.println("> " + trimmed);
        try {
            run(trimmed);
        } catch (RuntimeException exception) {
            out.println("! " + exception);
        }
        flush();
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "tp" -> player.teleportTo(player.serverLevel(), number(words[1]), number(words[2]), number(words[3]),
                    player.getYRot(), player.getXRot());
            case "give" -> give(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "hold" -> player.getInventory().selected = Integer.parseInt(words[1]);
            case "inv" -> printInventory();
            case "setblock" -> setBlock(pos(words, 1), words[4], words.length > 5 ? direction(words[5]) : null);
            case "place" -> place(pos(words, 1), words.length > 4 ? direction(words[4]) : null);
            case "break" -> out.println(new ServerPlayerGameMode(player).destroyBlock(pos(words, 1))
                    ? "Broke the block." : "The block stays: " + describe(pos(words, 1)));
            case "use" -> use(pos(words, 1), words.length > 4 && words[4].equals("sneak"));
            case "useitem" -> useItem(words.length > 1 && words[1].equals("sneak"));
            case "screen" -> minecraft.describeScreen().forEach(out::println);
            case "press" -> {
                if (!minecraft.pressButton(line.substring(line.indexOf(' ') + 1))) {
                    out.println("No such button on the screen.");
                }
            }
            case "click" -> minecraft.clickScreen(number(words[1]), number(words[2]), words.length > 3 && words[3].equals("right") ? 1 : 0);
            case "scroll" -> minecraft.scrollScreen(number(words[1]), number(words[2]), number(words[3]));
            case "close" -> minecraft.closeScreen();
            case "frame" -> minecraft.renderFrame().forEach(out::println);
            case "explode" -> explode(pos(words, 1), (float) number(words[4]));
            case "piston" -> piston(pos(words, 1), direction(words[4]));
            case "fluid" -> fluid(pos(words, 1), words[4]);
            case "trample" -> trample(pos(words, 1));
            case "grief" -> grief(pos(words, 1));
            case "mobbreak" -> mobBreak(pos(words, 1));
            case "tool" -> tool(pos(words, 1), words[4]);
            case "summon" -> summon(words[1], number(words[2]), number(words[3]), number(words[4]));
            case "kill" -> kill(words[1]);
            case "loot" -> server.getLootTable(ResourceLocation.parse(words[1])).getRandomItems(player.getRandom())
                    .forEach(stack -> out.println("Loot: " + describe(stack)));
            case "trades" -> printTrades();
            case "time" -> server.getWorldData().dayTime += Long.parseLong(words[2]);
            case "gamemode" -> player.setGameMode(GameType.byName(words[1]));
            case "player" -> login(words[1]);
            case "relog" -> {
                String name = player.getGameProfile().getName();
                server.getPlayerList().remove(player);
                login(name);
            }
            case "blockinfo" -> blockInfo(pos(words, 1));
            default -> out.println("Unknown input: " + words[0]);
        }
    }

    /** n server ticks, each followed by the client's tick (its queued work, then its screen). */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            minecraft.tick();
        }
    }

    /** Prints what reached the player: chat, sounds, and what reached other players' clients. */
    private void flush() {
        minecraft.takeChat().forEach(message -> out.println("[chat] " + message));
        minecraft.takeSounds().forEach(sound -> out.println("[sound] " + sound));
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            other.connection.takeInbox().forEach(message -> out.println("[to " + other.getGameProfile().getName() + "] " + message));
        }
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static BlockPos pos(String[] words, int from) {
        return BlockPos.containing(number(words[from]), number(words[from + 1]), number(words[from + 2]));
    }

    private static Direction direction(String name) {
        Direction direction = Direction.byName(name.toLowerCase(Locale.ROOT));
        if (direction == null) {
            throw new IllegalArgumentException("Unknown direction " + name);
        }
        return direction;
    }

    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return BuiltInRegistries.ITEM.get(location);
    }

    private void give(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static String describe(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " \"" + stack.getHoverName().getString() + "\"";
    }

    private String describe(BlockPos pos) {
        return player.serverLevel().getBlockState(pos).toString();
    }

    private void printInventory() {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                out.println("slot " + slot + (slot == player.getInventory().selected ? " (held)" : "") + ": " + describe(stack));
            }
        }
        out.println("Held slot: " + player.getInventory().selected);
    }

    private void setBlock(BlockPos pos, String id, Direction facing) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        BlockState state = block.defaultBlockState();
        if (facing != null && state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            state = state.setValue(HorizontalDirectionalBlock.FACING, facing);
        }
        player.serverLevel().setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** The player, facing the way that makes the block face `facing`, right-clicks the position with the held block. */
    private void place(BlockPos pos, Direction facing) {
        if (facing != null) {
            player.setYRot(facing.getOpposite().toYRot());
        }
        InteractionResult result = new ServerPlayerGameMode(player).useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        out.println(result.consumesAction() ? "Placed: " + describe(pos) : "Nothing placed (" + result + ").");
    }

    /** A right-click on the block's top face: each hand on the block, then each hand's item in the air. */
    private void use(BlockPos pos, boolean sneak) {
        player.setShiftKeyDown(sneak);
        try {
            ServerPlayerGameMode gameMode = new ServerPlayerGameMode(player);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            InteractionResult result = InteractionResult.PASS;
            for (InteractionHand hand : InteractionHand.values()) {
                result = gameMode.useItemOn(hand, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    break;
                }
            }
            for (InteractionHand hand : InteractionHand.values()) {
                if (result.consumesAction() || result == InteractionResult.FAIL) {
                    break;
                }
                result = gameMode.useItem(hand);
            }
            if (!result.consumesAction()) {
                out.println("Nothing happened (" + result + ").");
            }
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void useItem(boolean sneak) {
        player.setShiftKeyDown(sneak);
        try {
            ServerPlayerGameMode gameMode = new ServerPlayerGameMode(player);
            for (InteractionHand hand : InteractionHand.values()) {
                if (gameMode.useItem(hand).consumesAction()) {
                    return;
                }
            }
        } finally {
            player.setShiftKeyDown(false);
        }
    }

    private void explode(BlockPos center, float radius) {
        ServerLevel level = player.serverLevel();
        Explosion explosion = new Explosion(level, Vec3.atCenterOf(center), radius);
        explosion.explode();
        // Only Detonate is posted here, with an empty entity list. In NeoForge,
        // ExplosionEvent.Start comes first and can cancel the blast, and Detonate carries the
        // entities the blast reaches.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, new ArrayList<>()));
        explosion.finalizeExplosion();
        out.println("The explosion removed " + explosion.getToBlow().size() + " blocks.");
    }

    /** A piston at the position pushes toward the direction: PistonEvent.Pre, then the line of blocks moves. */
    private void piston(BlockPos pos, Direction direction) {
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new PistonEvent.Pre(level, pos, direction, PistonEvent.PistonMoveType.EXTEND)).isCanceled()) {
            out.println("The piston did not move.");
            return;
        }
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, direction, true);
        if (!resolver.resolve()) {
            out.println("The piston cannot push that.");
            return;
        }
        resolver.getToDestroy().forEach(target -> level.destroyBlock(target, true));
        List<BlockPos> toPush = resolver.getToPush();
        List<BlockState> states = toPush.stream().map(level::getBlockState).toList();
        // The blocks are cleared and then set directly one step further on. A real piston moves
        // them through moving-piston block entities, extends its head, and is followed by
        // NeoForge's PistonEvent.Post, none of which happens here.
        toPush.forEach(source -> level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON));
        for (int i = 0; i < toPush.size(); i++) {
            level.setBlock(toPush.get(i).relative(direction), states.get(i), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        }
        out.println("The piston pushed " + toPush.size() + " blocks.");
    }

    /** Flowing fluid meets another at the position and makes the block (for example minecraft:cobblestone). */
    private void fluid(BlockPos pos, String blockId) {
        ServerLevel level = player.serverLevel();
        BlockEvent.FluidPlaceBlockEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.FluidPlaceBlockEvent(level, pos, pos,
                BuiltInRegistries.BLOCK.get(ResourceLocation.parse(blockId)).defaultBlockState()));
        if (event.isCanceled()) {
            out.println("The fluid made no block.");
            return;
        }
        level.setBlock(pos, event.getNewState(), Block.UPDATE_ALL);
        out.println("The fluid made " + describe(pos) + ".");
    }

    /** The player lands on farmland at the position. */
    private void trample(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.FARMLAND)) {
            out.println("No farmland there.");
            return;
        }
        // Unless the event is cancelled, the farmland always turns to dirt. Vanilla farmland first
        // rolls a chance from the fall distance and checks the entity that lands.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.FarmlandTrampleEvent(level, pos, state, 1.5F, player)).isCanceled()) {
            out.println("The farmland holds.");
            return;
        }
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        out.println("The farmland turned to dirt.");
    }

    /** An enderman standing at the position tries to pick the block up (mob griefing). */
    private void grief(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        PathfinderMob enderman = EntityType.ENDERMAN.create(level);
        enderman.moveTo(Vec3.atBottomCenterOf(pos.above()));
        level.addFreshEntity(enderman);
        // The event starts as allowed whatever the mobGriefing game rule says, whereas NeoForge
        // passes the rule's value in as the starting answer.
        EntityMobGriefingEvent event = NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(enderman, true));
        if (event.canGrief()) {
            // The block is only removed and goes nowhere, where a real enderman keeps it as the
            // block it carries.
            level.removeBlock(pos, false);
            out.println("The enderman took the block.");
        } else {
            out.println("The enderman may not grief here.");
        }
        enderman.discard();
    }

    /** A mob (a zombie breaking a door, say) destroys the block at the position. */
    private void mobBreak(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        PathfinderMob zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(Vec3.atBottomCenterOf(pos.above()));
        level.addFreshEntity(zombie);
        if (NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(zombie, pos, level.getBlockState(pos))).isCanceled()) {
            out.println("The mob could not break the block.");
        } else {
            level.destroyBlock(pos, true);
            out.println("The mob broke the block.");
        }
        zombie.discard();
    }

    /** The player strips a log, tills or flattens the ground with a tool: BlockToolModificationEvent decides. */
    private void tool(BlockPos pos, String use) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        ItemAbility ability;
        ResourceLocation result;
        switch (use) {
            case "strip" -> {
                ability = ItemAbilities.AXE_STRIP;
                result = id.getPath().endsWith("_log") && !id.getPath().startsWith("stripped_") ? id.withPath("stripped_" + id.getPath()) : null;
            }
            case "till" -> {
                ability = ItemAbilities.HOE_TILL;
                result = state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) ? BuiltInRegistries.BLOCK.getKey(Blocks.FARMLAND) : null;
            }
            case "path" -> {
                ability = ItemAbilities.SHOVEL_FLATTEN;
                result = state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) ? BuiltInRegistries.BLOCK.getKey(Blocks.DIRT_PATH) : null;
            }
            default -> throw new IllegalArgumentException("Unknown tool use " + use + " (strip, till, path)");
        }
        // Nothing checks what the player holds, so the change can happen with an empty hand. In
        // the game these changes come from using an axe, hoe or shovel on the block.
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        BlockEvent.BlockToolModificationEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BlockToolModificationEvent(state, context, ability, false));
        BlockState modified = event.isCanceled() ? null : event.getFinalState() != state ? event.getFinalState()
                : result == null ? null : BuiltInRegistries.BLOCK.get(result).defaultBlockState();
        if (modified == null) {
            out.println("The tool changed nothing.");
            return;
        }
        level.setBlock(pos, modified, Block.UPDATE_ALL);
        out.println("The tool made " + describe(pos) + ".");
    }

    private void summon(String id, double x, double y, double z) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity " + id));
        Entity entity = type.create(player.serverLevel());
        entity.moveTo(new Vec3(x, y, z));
        player.serverLevel().addFreshEntity(entity);
        out.println("Summoned " + entity + ".");
    }

    /** The player kills the nearest living entity of the type; its drops fall where it stood. */
    private void kill(String id) {
        ResourceLocation typeId = ResourceLocation.parse(id);
        LivingEntity target = player.serverLevel().getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(LivingEntity.class),
                        entity -> entity != player && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(typeId))
                .stream().min(java.util.Comparator.comparingDouble(entity -> entity.distanceToSqr(player))).orElse(null);
        if (target == null) {
            out.println("No " + id + " nearby.");
            return;
        }
        List<Entity> before = player.serverLevel().getAllEntities();
        target.die(new DamageSource(player));
        out.println("Killed " + target + ".");
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof ItemEntity item && !before.contains(entity)) {
                out.println("Dropped: " + describe(item.getItem()));
            }
        }
    }

    private void printTrades() {
        for (VillagerTrades.ItemListing listing : genericTrades) {
            out.println("Trade: " + describeOffer(listing));
        }
        for (VillagerTrades.ItemListing listing : rareTrades) {
            out.println("Rare trade: " + describeOffer(listing));
        }
    }

    private String describeOffer(VillagerTrades.ItemListing listing) {
        var offer = listing.getOffer(null, player.getRandom());
        return describe(offer.cost()) + " for " + describe(offer.result()) + " (max uses " + offer.maxUses() + ", xp " + offer.xp() + ")";
    }

    private void blockInfo(BlockPos pos) {
        out.println(pos.toShortString() + ": " + describe(pos));
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(pos);
        if (blockEntity != null) {
            out.println("Block entity: " + blockEntity.saveWithFullMetadata(RegistryAccess.BUILT_IN));
        }
    }
}
