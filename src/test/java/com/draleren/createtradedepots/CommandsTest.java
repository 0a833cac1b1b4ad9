/*
 * Runs /tradedepots subcommands through TestGame and checks their chat output and their effects on
 * the world and the player. Most tests start from TestGame.fresh(), run a sequence of commands and
 * match text in the combined output. The last two instead write config files and use
 * TestGame.process, with TestGame.clean before and after so the edited files do not reach other
 * tests. One build world test calls BuildWorldManager directly to set up a return point.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.worldgen.BuildWorldManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.FlatLevelSource;

import org.junit.jupiter.api.Test;

/** The /tradedepots subcommands as the player types them. */
class CommandsTest {
    @Test
    void versionComesFromTheModsToml() {
        assertTrue(TestGame.fresh().run("/tradedepots version").contains("[chat] Create: Trade Depots 1.0.0"));
    }

    @Test
    void corporationsListsBothConfiguredCorporations() {
        String output = TestGame.fresh().run("/tradedepots corporations");
        assertTrue(output.contains("Corporations (2):") && output.contains("Draleren Mechanics [create_trade_depots:draleren_mechanics] | active"), output);
    }

    @Test
    void placeDepotRefusesUnknownCorporationsAndListsAndProtectsAPlacedDepot() {
        TestGame game = TestGame.fresh();
        // Asks the dispatcher for completions after the trailing space, as a client would, and
        // expects both configured corporations in alphabetical order.
        List<String> suggestions = game.game.server().getCommands().getDispatcher()
                .getCompletionSuggestions(game.game.server().getCommands().getDispatcher()
                        .parse("tradedepots depot place_depot ", game.game.player().createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::getText).toList();
        assertEquals(List.of("Blackline Salvage", "Draleren Mechanics"), suggestions);

        assertTrue(game.run("/tradedepots depot place_depot Nobody Inc").contains("Unknown corporation: Nobody Inc"));
        // "break 0 63 0" runs after the depot is registered, so "The block stays" shows that
        // protection blocks the break.
        String placed = game.run("/tradedepots depot place_depot Draleren Mechanics", "/tradedepots depot list", "break 0 63 0");
        assertTrue(placed.contains("Registered depot ") && placed.contains("| Draleren Mechanics | GENERATED | 7, 64, 7"), placed);
        assertTrue(placed.contains("distance: 10 blocks") && placed.contains("The block stays"), placed);
    }

    @Test
    void decommissionRemovesProtectionOnlyInsideADepot() {
        TestGame game = TestGame.fresh();
        // This runs before any depot exists, so the player stands in no protection zone.
        assertTrue(game.run("/tradedepots depot decommission").contains("Stand inside a registered depot protection zone to decommission it."));
        // Here decommission runs inside the new depot, and the same break then succeeds.
        String output = game.run("/tradedepots depot place_depot Draleren Mechanics", "/tradedepots depot decommission", "break 0 63 0");
        assertTrue(output.contains("Protection removed; active contracts voided.") && output.contains("Broke the block."), output);
    }

    @Test
    void repAddMovesCurrentReputationBothWays() {
        TestGame game = TestGame.fresh();
        // Adding 40 and then -15 leaves current at 25 while max stays 40. The corporation is named
        // once by id and once by its quoted display name.
        String output = game.run("/tradedepots rep add Dev draleren_mechanics 40", "/tradedepots rep add Dev \"Draleren Mechanics\" -15",
                "/tradedepots rep add Nobody draleren_mechanics 1");
        assertTrue(output.contains("current=40, max=40") && output.contains("current=25, max=40"), output);
        assertTrue(output.contains("No player was found"), output);
    }

    @Test
    void completedContractsListsNoneForANewPlayer() {
        assertTrue(TestGame.fresh().run("/tradedepots contracts completed Dev").contains("Recent completed contracts for Dev: none."));
    }

    @Test
    void testSalvageIsRefusedOutsideADepot() {
        assertTrue(TestGame.fresh().run("/tradedepots test salvage")
                .contains("Stand inside a registered depot protection zone to run the salvage concurrency test."));
    }

    @Test
    void buildWorldEnterAndLeaveReturnWhereThePlayerWas() {
        TestGame game = TestGame.fresh();
        // The first leave comes before entering and must be refused; the final leave must put the
        // player back at x 5, z -3 from the tp.
        String output = game.run("tp 5 64 -3", "/tradedepots buildworld leave", "/tradedepots buildworld enter",
                "/tradedepots buildworld leave", "blockinfo 0 0 0");
        assertTrue(output.contains("You are not in the Create: Trade Depots build world.")
                && output.contains("Entered build world at 0, 65, 0") && output.contains("Left build world for minecraft:overworld"), output);
        assertEquals(5.0, game.game.player().getX());
        assertEquals(-3.0, game.game.player().getZ());
    }

    @Test
    void leavingForAnUnloadedLevelKeepsTheReturnPoint() {
        TestGame game = TestGame.fresh();
        ServerPlayer player = game.game.player();
        // A level built here by hand, which leaving reports as not loaded.
        ServerLevel elsewhere = new ServerLevel(game.game.server(), ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("test", "elsewhere")), new FlatLevelSource(player.serverLevel().getChunkSource()
                .getGenerator().getBiomeSource()), -64, 384, TestGame.GAME_DIR.resolve("world/elsewhere"));
        player.teleportTo(elsewhere, 1, 64, 1, 0, 0);
        // The return point is recorded while the player stands in that level, then the player is
        // moved straight into the build world.
        BuildWorldManager.rememberReturnPoint(player);
        player.teleportTo(BuildWorldManager.buildWorld(game.game.server()).orElseThrow(), 0, 65, 0, 0, 0);

        String output = game.run("/tradedepots buildworld leave", "/tradedepots buildworld leave");
        // With limit -1, split keeps trailing empty pieces, so the count is pieces minus one. Two
        // occurrences give three pieces and a count of 2, so both leaves must fail, which shows
        // that the first did not use up the return point.
        assertEquals(2, output.split("Return dimension is not loaded: test:elsewhere", -1).length - 1, output);
    }

    @Test
    void aRetiredCorporationCannotFoundADepot() throws Exception {
        TestGame.clean();
        // A first run with no commands, so that the serverconfig corporations.toml exists before
        // it is edited.
        TestGame.process();
        Path corporations = TestGame.GAME_DIR.resolve("world/serverconfig/create_trade_depots/corporations.toml");
        String text = Files.readString(corporations);
        // Cuts the file just before the blackline_salvage entry, which drops that entry and
        // everything after it.
        Files.writeString(corporations, text.substring(0, text.indexOf("[[corporations]]\nid = \"create_trade_depots:blackline_salvage\"")));
        String output = TestGame.process("/tradedepots depot place_depot Blackline Salvage");
        assertTrue(output.contains("Retired corporation is preserved for existing depots but cannot create new depots: "
                + "create_trade_depots:blackline_salvage"), output);
        TestGame.clean();
    }

    @Test
    void buildWorldNoneRefusesToEnter() throws Exception {
        TestGame.clean();
        Files.createDirectories(TestGame.GAME_DIR.resolve("config"));
        // Written before the run so the common config starts with build_world set to none.
        Files.writeString(TestGame.GAME_DIR.resolve("config/create_trade_depots-common.toml"), "build_world = \"none\"\n");
        String output = TestGame.process("/tradedepots buildworld enter");
        assertTrue(output.contains("Build world dimension is not available. Check build_world config; current value is none"), output);
        TestGame.clean();
    }
}
