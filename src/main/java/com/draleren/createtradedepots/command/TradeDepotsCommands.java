/*
 * Builds the operator-only /tradedepots command tree and answers each subcommand with a static
 * handler. Each handler reads or changes state through the depot, contract, corporation,
 * reputation and build-world managers, then reports back in chat. Handlers that need a player call
 * getPlayerOrException, so console use of those subcommands fails with Brigadier's usual error.
 * Corporation arguments all go through one lookup that normalizes the typed text and tests it
 * against several forms of each known corporation. Replies are built from helpers that make names
 * and ids click-to-copy and coordinates click-to-teleport, tinted by dye-colour names.
 */
package com.draleren.createtradedepots.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.contract.CompletedContractHistory;
import com.draleren.createtradedepots.contract.ContractItem;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotNameGenerator;
import com.draleren.createtradedepots.depot.DepotPropertyMonitor;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.depot.DepotStructurePlacer;
import com.draleren.createtradedepots.depot.FoundingDepotGenerator;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.network.TradeDepotsNetwork;
import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.reputation.PlayerCorpReputation;
import com.draleren.createtradedepots.reputation.ReputationManager;
import com.draleren.createtradedepots.worldgen.BuildWorldManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class TradeDepotsCommands {
    private static final int TEST_SALVAGE_Y = 300;
    private static final int TEST_SALVAGE_NORTH_OFFSET_CHUNKS = 20;

    private TradeDepotsCommands() {
    }

    /**
     * Takes the command registration event and attaches every branch under one literal. Its
     * requires(hasPermission(2)) check hides the whole tree from sources below permission level 2.
     * Each executes lambda returns the handler's int as the command result, so handlers return 0
     * for failure and a count or 1 for success.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // place_depot takes a greedy string, so multi-word display names can be typed without
        // quotes. rep add uses a plain string argument followed by amount, so a name with spaces
        // must be quoted there. Both feed the same corporation lookup.
        dispatcher.register(
                Commands.literal("tradedepots")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("version")
                                .executes(context -> sendVersion(context.getSource())))
                        .then(Commands.literal("corporations")
                                .executes(context -> listCorporations(context.getSource())))
                        .then(Commands.literal("buildworld")
                                .then(Commands.literal("enter")
                                        .executes(context -> enterBuildWorld(context.getSource())))
                                .then(Commands.literal("leave")
                                        .executes(context -> leaveBuildWorld(context.getSource()))))
                        .then(Commands.literal("contracts")
                                .then(Commands.literal("completed")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> listCompletedContractHistory(
                                                        context.getSource(),
                                                        EntityArgument.getPlayer(context, "player")
                                                ))))
                        )
                        .then(Commands.literal("test")
                                .then(Commands.literal("salvage")
                                        .executes(context -> runSalvageConcurrencyTest(context.getSource()))))
                        .then(Commands.literal("depot")
                                .then(Commands.literal("place_depot")
                                        .then(Commands.argument("corp", StringArgumentType.greedyString())
                                                .suggests(TradeDepotsCommands::suggestCorporations)
                                                .executes(context -> placeTestDepot(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "corp")
                                                ))))
                                .then(Commands.literal("decommission")
                                        .executes(context -> decommissionCurrentDepot(context.getSource())))
                                .then(Commands.literal("list")
                                        .executes(context -> listDepots(context.getSource()))))
                        .then(Commands.literal("rep")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("corp", StringArgumentType.string())
                                                        .suggests(TradeDepotsCommands::suggestCorporations)
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer())
                                                                .executes(context -> addReputation(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        StringArgumentType.getString(context, "corp"),
                                                                        IntegerArgumentType.getInteger(context, "amount")
                                                                )))))))
        );
    }

    /**
     * Reads the version of the mod container registered as create_trade_depots and falls back to
     * the word unknown when no such container is loaded; it always returns 1.
     */
    private static int sendVersion(CommandSourceStack source) {
        String version = ModList.get()
                .getModContainerById("create_trade_depots")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
        source.sendSuccess(
                () -> Component.literal("Create: Trade Depots " + version),
                false
        );
        return 1;
    }

    /**
     * Needs a player standing inside a registered depot's protection zone, found by the player's
     * block position in their current dimension. It returns 0 with a message when no depot covers
     * that spot or when the network side reports it could not start the test, otherwise 1.
     */
    private static int runSalvageConcurrencyTest(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();
        Optional<DepotRecord> currentDepot = DepotManager.getDepotAtBlockPos(
                server,
                player.level().dimension(),
                player.blockPosition()
        );
        if (currentDepot.isEmpty()) {
            source.sendFailure(Component.literal("Stand inside a registered depot protection zone to run the salvage concurrency test."));
            return 0;
        }

        DepotRecord depot = currentDepot.get();
        if (!TradeDepotsNetwork.startAdminSalvageConcurrencyTest(player, depot)) {
            source.sendFailure(Component.literal("Could not start the salvage concurrency test; check that reusable ship definitions are available."));
            return 0;
        }

        // false keeps this feedback with the caller instead of also broadcasting it to other
        // operators.
        source.sendSuccess(
                () -> Component.literal("Assigned a free salvage lead at depot ")
                        .append(copyable(depot.name(), depot.name()))
                        .append(Component.literal(" and scheduled a second full salvage assignment in 10 ticks. No spurs were charged.")),
                false
        );
        return 1;
    }

    // Asks the structure tool for its save directory, falling back to the default folder.
    private static Path toolgunSaveDirectory() {
        // The game directory is both the argument to the reflected getSaveDirectory and the base
        // of the fallback folder, so both results resolve from the same root.
        Path gameDirectory = FMLPaths.GAMEDIR.get();
        try {
            // Looked up by class name at run time. If the class is absent, has no public static
            // getSaveDirectory(Path), or the call throws, the exception is logged at debug level
            // and the fallback folder is used.
            Class<?> fileStoreClass = Class.forName("com.enxv.aeronauticsstructuretool.SubLevelFileStore");
            Method getSaveDirectory = fileStoreClass.getMethod("getSaveDirectory", Path.class);
            Object result = getSaveDirectory.invoke(null, gameDirectory);
            // A result that is not a Path, null included, also falls through to the fallback
            // folder.
            if (result instanceof Path path) {
                return path;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            CreateTradeDepots.LOGGER.debug("Falling back to default Toolgun save directory", exception);
        }
        return gameDirectory.resolve("enxv_aeronautics_structures");
    }

    /**
     * Returns the newest regular file whose name ends in .excraft, ranked by last-modified time.
     * It returns null when the folder does not exist or holds no such file, and I/O errors from
     * listing the folder propagate to the caller.
     */
    private static Path latestExcraftSave(Path saveDirectory) throws IOException {
        if (!Files.isDirectory(saveDirectory)) {
            return null;
        }

        // try-with-resources closes the directory stream that Files.list opens, even when
        // filtering or ranking fails.
        try (Stream<Path> files = Files.list(saveDirectory)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".excraft"))
                    .max(Comparator.comparingLong(TradeDepotsCommands::lastModifiedMillis))
                    .orElse(null);
        }
    }

    /**
     * A file whose timestamp cannot be read gets Long.MIN_VALUE, so it loses to any readable file
     * in the max comparison instead of aborting the whole listing. For example, a readable file
     * stamped 1000 beats an unreadable one.
     */
    private static long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Calls the tool's static load(ServerLevel, BlockPos, Direction, String, byte[]) by reflection
     * with the given target and file contents. A missing class becomes
     * ToolgunUnavailableException, a missing method surfaces as NoSuchMethodException, and
     * failures thrown inside load are unwrapped below.
     */
    private static void loadToolgunSublevel(ServerLevel level, BlockPos clickedPos, Direction face, String fileName, byte[] fileContents)
            throws ReflectiveOperationException, ToolgunUnavailableException, IOException {
        Class<?> fileStoreClass;
        try {
            fileStoreClass = Class.forName("com.enxv.aeronauticsstructuretool.SubLevelFileStore");
        } catch (ClassNotFoundException exception) {
            throw new ToolgunUnavailableException("com.enxv.aeronauticsstructuretool.SubLevelFileStore was not found.", exception);
        }

        Method load = fileStoreClass.getMethod(
                "load",
                ServerLevel.class,
                BlockPos.class,
                Direction.class,
                String.class,
                byte[].class
        );
        try {
            // The receiver is null, so load must be a static method.
            load.invoke(null, level, clickedPos, face, fileName, fileContents);
        } catch (InvocationTargetException exception) {
            // Rethrow the underlying failure of the reflective call where possible.
            Throwable cause = exception.getCause();
            if (cause instanceof IOException ioException) {
                throw ioException;
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            // A checked cause other than IOException stays wrapped and reaches the caller as the
            // InvocationTargetException itself.
            throw exception;
        }
    }

    /**
     * Picks readable text for a reflective failure. For an InvocationTargetException it looks at
     * the wrapped cause, for any other type at the exception itself, and returns that message when
     * it is non-blank. Otherwise it returns the simple name of the outer exception, so a wrapped
     * cause with no message yields InvocationTargetException rather than the cause's class name.
     */
    private static String reflectionMessage(ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocationException
                ? invocationException.getCause()
                : exception;
        if (cause != null && cause.getMessage() != null && !cause.getMessage().isBlank()) {
            return cause.getMessage();
        }
        return exception.getClass().getSimpleName();
    }

    /**
     * Same rule for runtime failures: a non-blank message if there is one, otherwise the simple
     * class name, such as IllegalStateException.
     */
    private static String runtimeMessage(RuntimeException exception) {
        if (exception.getMessage() != null && !exception.getMessage().isBlank()) {
            return exception.getMessage();
        }
        return exception.getClass().getSimpleName();
    }

    /**
     * Checked exception raised when the structure tool's file-store class cannot be found. This
     * keeps a missing tool apart from reflective failures that happen once the class is present.
     */
    private static final class ToolgunUnavailableException extends Exception {
        private ToolgunUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Lists every known corporation, active or retired, one per line, and returns how many there
     * are.
     */
    private static int listCorporations(CommandSourceStack source) {
        source.sendSuccess(
                () -> {
                    Collection<KnownCorporation> corporations = CorporationManager.allKnown(source.getServer());
                    MutableComponent message = Component.literal("Corporations (" + corporations.size() + "):");
                    for (KnownCorporation corporation : CorporationManager.allKnown(source.getServer())) {
                        message.append(Component.literal("\n")).append(formatCorporationComponent(corporation));
                    }
                    return message;
                },
                false
        );
        return CorporationManager.allKnown(source.getServer()).size();
    }

    /**
     * Renders one corporation as a single line: name, id, active or retired, primary/secondary
     * colour names, and themes. Every value is copyable; themes show comma-and-space separated but
     * copy with bare commas, so "mining, farming" on screen copies as "mining,farming".
     */
    private static Component formatCorporationComponent(KnownCorporation corporation) {
        String status = corporation.active() ? "active" : "retired";
        return Component.literal("- ")
                .append(copyable(corporation.displayName(), corporation.displayName()))
                .append(Component.literal(" ["))
                .append(copyable(corporation.corpId().toString(), corporation.corpId().toString()))
                .append(Component.literal("]"))
                .append(Component.literal(" | " + status))
                .append(Component.literal(" | colors "))
                .append(copyable(
                        corporation.primaryColor() + "/" + corporation.secondaryColor(),
                        corporation.primaryColor() + "/" + corporation.secondaryColor()
                ))
                .append(Component.literal(" | themes "))
                .append(copyable(
                        String.join(", ", corporation.contractThemes()),
                        String.join(",", corporation.contractThemes())
                ));
    }

    /**
     * Prints the completed-contract history stored under the given player's UUID, one formatted
     * line per entry, and returns the number of entries. An empty history prints a none line and
     * returns 0.
     */
    private static int listCompletedContractHistory(CommandSourceStack source, ServerPlayer player) {
        List<CompletedContractHistory> history = DepotContractManager.completedHistory(source.getServer(), player.getUUID());
        if (history.isEmpty()) {
            source.sendSuccess(
                    () -> Component.literal("Recent completed contracts for " + player.getGameProfile().getName() + ": none."),
                    false
            );
            return 0;
        }

        source.sendSuccess(
                () -> {
                    MutableComponent message = Component.literal("Recent completed contracts for " + player.getGameProfile().getName() + ":");
                    for (CompletedContractHistory entry : history) {
                        message.append(Component.literal("\n")).append(formatCompletedContractHistory(source.getServer(), entry));
                    }
                    return message;
                },
                false
        );
        return history.size();
    }

    /**
     * Teleports the calling player to the build world's spawn position after remembering where
     * they came from. A player already in the build world gets a success message with no teleport.
     */
    private static int enterBuildWorld(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (player.serverLevel().dimension().equals(BuildWorldManager.BUILD_WORLD)) {
            source.sendSuccess(
                    () -> Component.literal("Already in the Create: Trade Depots build world."),
                    false
            );
            return 1;
        }

        Optional<ServerLevel> buildWorld = BuildWorldManager.buildWorld(source.getServer());
        if (buildWorld.isEmpty()) {
            // The configured build_world value is shown so the operator can compare it with the
            // dimensions that actually exist.
            source.sendFailure(Component.literal(
                    "Build world dimension is not available. Check build_world config; current value is "
                            + TradeDepotsConfig.BUILD_WORLD.get()
            ));
            return 0;
        }

        // Called before teleportTo, while the player is still in the original dimension and
        // position.
        BuildWorldManager.rememberReturnPoint(player);
        BlockPos spawn = BuildWorldManager.spawnPos();
        // Adding 0.5 to X and Z puts the player in the middle of the spawn block rather than on
        // its corner; Y is used unchanged.
        player.teleportTo(
                buildWorld.get(),
                spawn.getX() + 0.5D,
                spawn.getY(),
                spawn.getZ() + 0.5D,
                player.getYRot(),
                player.getXRot()
        );
        // true lets this feedback also be broadcast to other operators.
        source.sendSuccess(
                () -> Component.literal("Entered build world at ").append(tp(spawn)),
                true
        );
        return 1;
    }

    /**
     * Sends a player who is in the build world back to their stored return point, and returns 0
     * with a message when they are somewhere else.
     */
    private static int leaveBuildWorld(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        if (!player.serverLevel().dimension().equals(BuildWorldManager.BUILD_WORLD)) {
            source.sendFailure(Component.literal("You are not in the Create: Trade Depots build world."));
            return 0;
        }

        // With no stored point, the player goes to the overworld at 0.5, 80, 0.5, keeping their
        // current facing.
        BuildWorldManager.ReturnPoint returnPoint = BuildWorldManager.returnPoint(player)
                .orElse(new BuildWorldManager.ReturnPoint(
                        Level.OVERWORLD,
                        0.5D,
                        80.0D,
                        0.5D,
                        player.getYRot(),
                        player.getXRot()
                ));
        ServerLevel destination = source.getServer().getLevel(returnPoint.dimension());
        // This check runs before consumeReturnPoint, so a failure here leaves the stored point in
        // place for a later attempt.
        if (destination == null) {
            source.sendFailure(Component.literal("Return dimension is not loaded: " + returnPoint.dimension().location()));
            return 0;
        }
        BuildWorldManager.consumeReturnPoint(player);

        player.teleportTo(
                destination,
                returnPoint.x(),
                returnPoint.y(),
                returnPoint.z(),
                returnPoint.yRot(),
                returnPoint.xRot()
        );
        source.sendSuccess(
                () -> Component.literal("Left build world for ")
                        .append(copyable(returnPoint.dimension().location().toString(), returnPoint.dimension().location().toString())),
                true
        );
        return 1;
    }

    /**
     * Admin path that places a depot structure at the player's block position for an active
     * corporation, registers it, and realizes it at once. Unknown or retired corporations stop
     * here with 0, and the lookup has already sent the message.
     */
    private static int placeTestDepot(CommandSourceStack source, String corpText) throws CommandSyntaxException {
        KnownCorporation corporation = activeCorporation(source, corpText);
        if (corporation == null) {
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.serverLevel();
        BlockPos center = player.blockPosition();
        // The corporation's contract themes are passed to the placer along with the level and the
        // centre block.
        DepotStructurePlacer.PlacementResult result = DepotStructurePlacer.placeConfiguredDepot(
                level,
                center,
                corporation.contractThemes()
        );
        // structure() is empty when placement failed; in that case result.error() becomes the
        // failure message and the command returns 0.
        return result.structure()
                .map(placed -> {
                    DepotStructurePlacer.MarkerProcessingResult markerResult =
                            DepotStructurePlacer.simpleDepotMarkerResult(placed);
                    // Foundation markers come from the marker pass over the placed structure and
                    // are reported whatever the realize step returns.
                    List<DepotStructurePlacer.PlacedFoundation> foundations = markerResult.foundations();
                    // The planned record takes its ground Y from the placed structure and its
                    // centre from the player's position, then is realized by its depot id.
                    DepotRecord planned = DepotManager.createPlannedDepot(
                            source.getServer(),
                            corporation.corpId(),
                            level.dimension(),
                            center,
                            placed.groundY()
                    );
                    // orElse(planned): when realization returns nothing, the planned record is
                    // used for chunk processing and for the report.
                    DepotRecord depot = DepotManager.realizePlannedDepot(
                            source.getServer(),
                            planned.depotId(),
                            placed,
                            markerResult
                    ).orElse(planned);
                    FoundingDepotGenerator.processLoadedDepotChunks(level, depot);
                    source.sendSuccess(
                            () -> formatPrecisionDepotPlacementResult(
                                    source.getServer(),
                                    placed,
                                    planned,
                                    depot,
                                    foundations,
                                    markerResult.warnings()
                            ),
                            true
                    );
                    return 1;
                })
                .orElseGet(() -> {
                    source.sendFailure(Component.literal(result.error()));
                    return 0;
                });
    }

    /**
     * Decommissions the depot whose protection zone contains the caller. It collects the depot's
     * open contracts, strips their slips from online players, drops contract references, removes
     * the depot record, and then resyncs property boundaries.
     */
    private static int decommissionCurrentDepot(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        MinecraftServer server = source.getServer();
        Optional<DepotRecord> currentDepot = DepotManager.getDepotAtBlockPos(
                server,
                player.level().dimension(),
                player.blockPosition()
        );
        if (currentDepot.isEmpty()) {
            source.sendFailure(Component.literal("Stand inside a registered depot protection zone to decommission it."));
            return 0;
        }

        DepotRecord depot = currentDepot.get();
        // Only AVAILABLE and ACCEPTED contracts count as active; their ids are gathered before
        // removeDepotReferences runs.
        Set<UUID> activeContractIds = DepotContractManager.contractsForDepot(server, depot).stream()
                .filter(contract -> contract.state() == ContractState.AVAILABLE || contract.state() == ContractState.ACCEPTED)
                .map(DepotContract::contractId)
                .collect(Collectors.toSet());
        // Only players online at this moment are searched, so slips held by offline players are
        // not touched here.
        int removedSlips = removeOnlineContractSlips(server, activeContractIds);
        int removedContractReferences = DepotContractManager.removeDepotReferences(server, depot.depotId());
        // An empty result means the depot was already gone. By this point slips and contract
        // references have already been removed, and the command still returns 0.
        if (DepotManager.remove(server, depot.depotId()).isEmpty()) {
            source.sendFailure(Component.literal("Depot disappeared before it could be decommissioned: " + depot.depotId()));
            return 0;
        }
        // Drops the monitor's entry for this depot id before the boundary resync runs.
        DepotPropertyMonitor.forgetDepot(depot.depotId());
        DepotPropertyMonitor.syncBoundariesForAll(server);

        source.sendSuccess(
                () -> Component.literal("Decommissioned depot ")
                        .append(copyable(depot.name(), depot.name()))
                        .append(Component.literal(" ("))
                        .append(copyable(depot.depotId().toString(), depot.depotId().toString()))
                        .append(Component.literal("). Protection removed; active contracts voided."))
                        .append(Component.literal("\nRemoved contract data references: " + removedContractReferences))
                        .append(Component.literal("\nRemoved online contract slips: " + removedSlips)),
                true
        );
        return 1;
    }

    /**
     * Returns how many stacks were cleared, not how many items. An empty id set returns 0 without
     * touching any inventory.
     */
    private static int removeOnlineContractSlips(MinecraftServer server, Set<UUID> contractIds) {
        if (contractIds.isEmpty()) {
            return 0;
        }

        int removed = 0;
        for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
            // Walks every slot the player's inventory container reports, which in vanilla includes
            // armour and offhand as well as the main grid.
            for (int slot = 0; slot < onlinePlayer.getInventory().getContainerSize(); slot++) {
                ItemStack stack = onlinePlayer.getInventory().getItem(slot);
                // A stack matches when it is a contract slip whose stored contract id is among the
                // collected ids. A slip without a readable id yields an empty Optional and is
                // kept.
                if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                        && ContractItem.contractId(stack).filter(contractIds::contains).isPresent()) {
                    // Setting the count to 0 empties the stack in place, so the slot reads as
                    // empty without a setItem call.
                    stack.setCount(0);
                    removed++;
                }
            }
            // Marks each online player's inventory changed once per pass, even when nothing was
            // removed from it.
            onlinePlayer.getInventory().setChanged();
        }
        return removed;
    }

    /**
     * Lists every registered depot with its corporation, state, teleport link and distance from
     * the caller. It returns the depot count, or 0 when there are none.
     */
    private static int listDepots(CommandSourceStack source) {
        Collection<DepotRecord> depots = DepotManager.all(source.getServer());
        if (depots.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No trade depots registered."), false);
            return 0;
        }
        source.sendSuccess(
                () -> {
                    MutableComponent message = Component.literal("Create: Trade Depots depots:");
                    for (DepotRecord depot : depots) {
                        message.append(Component.literal("\n")).append(formatDepotComponent(source, depot));
                    }
                    return message;
                },
                false
        );
        return depots.size();
    }

    /**
     * Adds amount, which may be negative, to the player's reputation with any known corporation,
     * retired ones included. It returns the resulting current reputation as the command result.
     */
    private static int addReputation(CommandSourceStack source, ServerPlayer player, String corpText, int amount) {
        KnownCorporation corporation = knownCorporation(source, corpText);
        if (corporation == null) {
            return 0;
        }

        // addRep returns the updated record, which supplies both the feedback text and the return
        // value.
        PlayerCorpReputation reputation = ReputationManager.addRep(source.getServer(), player.getUUID(), corporation.corpId(), amount);
        source.sendSuccess(
                () -> Component.literal("Updated " + formatReputation(player, reputation)),
                true
        );
        return reputation.currentRep();
    }

    /**
     * Returns the first known corporation, in allKnown order, that matchesCorporation accepts for
     * the normalized input. On no match it sends the failure message itself and returns null, so
     * callers only need to stop.
     */
    private static KnownCorporation knownCorporation(CommandSourceStack source, String text) {
        String normalized = normalizeLookup(text);
        for (KnownCorporation corporation : CorporationManager.allKnown(source.getServer())) {
            if (matchesCorporation(corporation, normalized)) {
                return corporation;
            }
        }

        source.sendFailure(Component.literal("Unknown corporation: " + text));
        return null;
    }

    /**
     * Narrows knownCorporation to active corporations. Retired ones stay known for existing depots
     * but are refused here with a message naming the corp id.
     */
    private static KnownCorporation activeCorporation(CommandSourceStack source, String text) {
        KnownCorporation corporation = knownCorporation(source, text);
        if (corporation == null) {
            return null;
        }

        if (corporation.active()) {
            return corporation;
        }

        source.sendFailure(Component.literal(
                "Retired corporation is preserved for existing depots but cannot create new depots: "
                        + corporation.corpId()
        ));
        return null;
    }

    /**
     * Compares the already normalized input with seven forms of the corporation: full id, id path,
     * display name and short name through normalizeLookup, then display name, short name and path
     * through the plain normalizer. Both sides pass through the same normalizer, so whatever
     * differences it erases do not block a match.
     */
    private static boolean matchesCorporation(KnownCorporation corporation, String normalizedInput) {
        return normalizeLookup(corporation.corpId().toString()).equals(normalizedInput)
                || normalizeLookup(corporation.corpId().getPath()).equals(normalizedInput)
                || normalizeLookup(corporation.displayName()).equals(normalizedInput)
                || normalizeLookup(corporation.shortName()).equals(normalizedInput)
                || DepotNameGenerator.normalize(corporation.displayName()).equals(normalizedInput)
                || DepotNameGenerator.normalize(corporation.shortName()).equals(normalizedInput)
                || DepotNameGenerator.normalize(corporation.corpId().getPath()).equals(normalizedInput);
    }

    // Strips surrounding quotes before normalizing the lookup text.
    private static String normalizeLookup(String text) {
        // Trimming first lets quotes be found even with surrounding spaces. The length check stops
        // a lone quote character from counting as both the opening and closing quote. Example:
        // text with spaces around "Foo Bar" in quotes trims, loses its quotes, and reaches the
        // normalizer as Foo Bar.
        String cleaned = text.trim();
        if (cleaned.length() >= 2 && cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);
        }
        return DepotNameGenerator.normalize(cleaned);
    }

    /**
     * Suggests display names of active corporations only, matching what place_depot accepts;
     * retired names can still be typed by hand for rep add.
     */
    private static CompletableFuture<Suggestions> suggestCorporations(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
        for (KnownCorporation corporation : CorporationManager.active(context.getSource().getServer())) {
            builder.suggest(corporation.displayName());
        }
        return builder.buildFuture();
    }

    /**
     * Plain-text summary for rep add feedback: player name, corp id, and the current, max-ever,
     * completed and failed counts.
     */
    private static String formatReputation(ServerPlayer player, PlayerCorpReputation reputation) {
        return player.getGameProfile().getName()
                + " reputation with " + reputation.corpId()
                + ": current=" + reputation.currentRep()
                + ", max=" + reputation.maxRepEver()
                + ", completed=" + reputation.completedContracts()
                + ", failed=" + reputation.failedContracts();
    }

    /**
     * Builds one history line: contract id, then the depot's name if the depot still exists or its
     * raw id if it is gone, then corp, item and requested count, size and complexity ratings,
     * reward, reputation gain, and completion day.
     */
    private static Component formatCompletedContractHistory(MinecraftServer server, CompletedContractHistory history) {
        MutableComponent message = Component.literal("- ")
                .append(copyable(history.contractId().toString(), history.contractId().toString()))
                .append(Component.literal(" | "));
        // Both branches append to the same mutable message, so the depot part always sits between
        // the contract id and the corp id.
        DepotManager.get(server, history.depotId())
                .ifPresentOrElse(
                        depot -> message.append(copyable(depot.name(), depot.name())),
                        () -> message.append(copyable(history.depotId().toString(), history.depotId().toString()))
                );
        // Long.MIN_VALUE in completedDay marks an unknown day and prints as unknown. The reward
        // text comes from the payment helper's formatAmount.
        message.append(Component.literal(" | "))
                .append(copyable(history.corpId().toString(), history.corpId().toString()))
                .append(Component.literal(" | "))
                .append(copyable(history.itemId().toString(), history.itemId().toString()))
                .append(Component.literal(" x" + history.requestedCount()))
                .append(Component.literal(" | size=" + history.sizeRating()))
                .append(Component.literal(" complexity=" + history.complexityRating()))
                .append(Component.literal(" | reward=" + NumismaticsPaymentHelper.formatAmount(history.rewardAmount())))
                .append(Component.literal(" rep+" + history.reputationAmount()))
                .append(Component.literal(" | day=" + (history.completedDay() == Long.MIN_VALUE ? "unknown" : history.completedDay())));
        return message;
    }

    /**
     * Detailed placement report: structure id, centre, origin, bounds and rotation, then the
     * registered depot line and its protection bounds, any warnings, and one line per foundation
     * marker.
     */
    private static Component formatPlacementResult(
            MinecraftServer server,
            DepotStructurePlacer.PlacedDepotStructure placed,
            DepotRecord depot,
            List<DepotStructurePlacer.PlacedFoundation> foundations,
            List<String> warnings
    ) {
        MutableComponent message = Component.literal("Placed footprint ")
                .append(Component.literal(placed.structureId().toString()))
                .append(Component.literal(" centered at "))
                .append(tp(placed.center()))
                .append(Component.literal(" with origin "))
                .append(tp(placed.origin()))
                .append(Component.literal(" bounds "))
                .append(formatPlacedStructureBounds(placed.min(), placed.size()))
                .append(Component.literal(" rotation "))
                .append(Component.literal(placed.rotation().name()))
                .append(Component.literal("\nRegistered depot "))
                .append(formatDepotComponent(server, depot))
                .append(Component.literal("\nProtection bounds "))
                .append(formatDepotBounds(depot))
                .append(Component.literal("\nFoundation markers: " + foundations.size()));

        for (String warning : warnings) {
            message.append(Component.literal("\nWarning: ")).append(Component.literal(warning));
        }

        for (DepotStructurePlacer.PlacedFoundation foundation : foundations) {
            message.append(Component.literal("\n- "))
                    .append(Component.literal(foundation.markerSize() + "x" + foundation.markerSize()))
                    .append(Component.literal(" marker "))
                    .append(tp(foundation.markerPos()));
            // Placed foundations show schematic file name, origin, bounds start, rotation and
            // size. Empty values fall back to the marker position, unknown, UNKNOWN, or a 0x0x0
            // size.
            if (foundation.placed()) {
                message.append(Component.literal(" -> "))
                        .append(Component.literal(foundation.schematicPath()
                                .map(path -> path.getFileName().toString())
                                .orElse("unknown")))
                        .append(Component.literal(" origin "))
                        .append(tp(foundation.origin().orElse(foundation.markerPos())))
                        .append(Component.literal(" bounds "))
                        .append(tp(foundation.min().orElse(foundation.markerPos())))
                        .append(Component.literal(" rotation "))
                        .append(Component.literal(foundation.rotation().map(Enum::name).orElse("UNKNOWN")))
                        .append(Component.literal(" size "))
                        .append(size(foundation.size().orElse(Vec3i.ZERO)));
            } else {
                // A foundation that was not placed shows only its marker size, marker position and
                // error text.
                message.append(Component.literal(" failed: " + foundation.error()));
            }
        }

        return message;
    }

    /**
     * Puts the planned depot's id and centre ahead of the general placement report, so both the
     * plan and the realized record appear in one message.
     */
    private static Component formatPrecisionDepotPlacementResult(
            MinecraftServer server,
            DepotStructurePlacer.PlacedDepotStructure placed,
            DepotRecord planned,
            DepotRecord depot,
            List<DepotStructurePlacer.PlacedFoundation> foundations,
            List<String> warnings
    ) {
        return Component.literal("Admin precision depot placement")
                .append(Component.literal("\nPlanned depot "))
                .append(copyable(planned.depotId().toString(), planned.depotId().toString()))
                .append(Component.literal(" at "))
                .append(tp(planned.centerPos()))
                .append(Component.literal(" and realized it immediately."))
                .append(Component.literal("\n"))
                .append(formatPlacementResult(server, placed, depot, foundations, warnings));
    }

    /**
     * Depot line for callers that have only the server. The name is tinted with the corporation's
     * primary colour, the corporation name copies the corp id, then come the state and a teleport
     * link tinted with the secondary colour. An unknown corp id gets a fallback corporation so the
     * line still renders.
     */
    private static Component formatDepotComponent(MinecraftServer server, DepotRecord depot) {
        KnownCorporation corporation = CorporationManager.get(server, depot.corpId())
                .orElse(KnownCorporation.fallback(depot.corpId()));
        return copyable(depot.name(), depot.name())
                .withStyle(style -> style.withColor(dyeTextColor(corporation.primaryColor())))
                .append(Component.literal(" | "))
                .append(copyable(corporation.displayName(), depot.corpId().toString()))
                .append(Component.literal(" | " + depot.state()))
                .append(Component.literal(" | "))
                .append(tp(depotTeleportPos(server, depot), corporation.secondaryColor()));
    }

    /**
     * Same line as the server overload, plus the distance from the command source that the list
     * command needs.
     */
    private static Component formatDepotComponent(CommandSourceStack source, DepotRecord depot) {
        KnownCorporation corporation = CorporationManager.get(source.getServer(), depot.corpId())
                .orElse(KnownCorporation.fallback(depot.corpId()));
        return copyable(depot.name(), depot.name())
                .withStyle(style -> style.withColor(dyeTextColor(corporation.primaryColor())))
                .append(Component.literal(" | "))
                .append(copyable(corporation.displayName(), depot.corpId().toString()))
                .append(Component.literal(" | " + depot.state()))
                .append(Component.literal(" | "))
                .append(tp(depotTeleportPos(source.getServer(), depot), corporation.secondaryColor()))
                .append(Component.literal(" | "))
                .append(formatDistanceFromSource(source, depot));
    }

    /**
     * Distance is given only in the same dimension; otherwise a fixed label is returned. Within
     * it, the straight-line distance from the source position to the centre of the depot's centre
     * block is rounded. For example, a source at 0.5, 64.5, 0.5 and a centre block at 10, 64, 0
     * give exactly 10 blocks.
     */
    private static Component formatDistanceFromSource(CommandSourceStack source, DepotRecord depot) {
        if (!source.getLevel().dimension().equals(depot.dimension())) {
            return Component.literal("distance: other dimension");
        }

        double distance = source.getPosition().distanceTo(Vec3.atCenterOf(depot.centerPos()));
        return Component.literal("distance: " + Math.round(distance) + " blocks");
    }

    // Uses the surface position when the depot center lies below the terrain.
    private static BlockPos depotTeleportPos(MinecraftServer server, DepotRecord depot) {
        // With no level for that dimension, the stored centre is used without a heightmap query.
        ServerLevel level = server.getLevel(depot.dimension());
        if (level == null) {
            return depot.centerPos();
        }

        BlockPos surface = level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                depot.centerPos()
        );
        // Example: a centre at Y 40 under terrain whose heightmap reads Y 70 teleports to the
        // surface at the same X and Z. A centre at Y 90, above that surface, is kept.
        if (depot.centerPos().getY() < surface.getY()) {
            return surface;
        }
        return depot.centerPos();
    }

    /**
     * text is what chat shows and value is what a click copies. The hover text repeats the value
     * because the two can differ, as when a corporation's display name copies its corp id.
     */
    private static MutableComponent copyable(String text, String value) {
        return Component.literal(text).withStyle(style -> style
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to copy: " + value)
                )));
    }

    /**
     * Passes no dye name, so the link takes dyeTextColor's default colour.
     */
    private static MutableComponent tp(BlockPos pos) {
        return tp(pos, "");
    }

    private static MutableComponent tp(BlockPos pos, String dyeColor) {
        String coords = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        return Component.literal(pos.toShortString()).withStyle(style -> style
                .withColor(dyeTextColor(dyeColor))
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp @s " + coords))
                .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to teleport: /tp @s " + coords)
                )));
    }

    private static Component size(Vec3i size) {
        return Component.literal(size.getX() + "x" + size.getY() + "x" + size.getZ());
    }

    /**
     * max is min plus size minus one on each axis, with each size clamped to at least 1, so a zero
     * or negative size gives max equal to min. Example: min 100, 64, 200 with size 11x5x9 gives
     * max 110, 68, 208.
     */
    private static Component formatPlacedStructureBounds(BlockPos min, Vec3i size) {
        BlockPos max = min.offset(
                Math.max(1, size.getX()) - 1,
                Math.max(1, size.getY()) - 1,
                Math.max(1, size.getZ()) - 1
        );
        return tp(min)
                .append(Component.literal(" to "))
                .append(tp(max))
                .append(Component.literal(" size "))
                .append(size(size));
    }

    /**
     * Uses the stored protected corners as the two ends and the record's protectedSize for the
     * size text, without recomputing the size from the corners.
     */
    private static Component formatDepotBounds(DepotRecord depot) {
        BlockPos min = new BlockPos(depot.protectedMinX(), depot.protectedMinY(), depot.protectedMinZ());
        BlockPos max = new BlockPos(depot.protectedMaxX(), depot.protectedMaxY(), depot.protectedMaxZ());
        return tp(min)
                .append(Component.literal(" to "))
                .append(tp(max))
                .append(Component.literal(" size "))
                .append(size(depot.protectedSize()));
    }

    /**
     * Maps the sixteen listed dye names to fixed RGB values, and any other name takes the default.
     * The name must not be null, because a switch on a null String throws NullPointerException.
     */
    private static TextColor dyeTextColor(String dyeColor) {
        return TextColor.fromRgb(switch (dyeColor) {
            case "white" -> 0xF9FFFE;
            case "orange" -> 0xF9801D;
            case "magenta" -> 0xC74EBD;
            case "light_blue" -> 0x3AB3DA;
            case "yellow" -> 0xFED83D;
            case "lime" -> 0x80C71F;
            case "pink" -> 0xF38BAA;
            case "gray" -> 0x474F52;
            case "light_gray" -> 0x9D9D97;
            case "cyan" -> 0x169C9C;
            case "purple" -> 0x8932B8;
            case "blue" -> 0x3C44AA;
            case "brown" -> 0x835432;
            case "green" -> 0x5E7C16;
            case "red" -> 0xB02E26;
            case "black" -> 0x1D1D21;
            default -> 0xFFFFFF;
        });
    }
}
