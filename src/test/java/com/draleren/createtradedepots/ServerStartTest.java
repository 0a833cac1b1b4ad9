/*
 * Starts the game in separate processes through TestGame.process and checks the printed output,
 * editing the world and config between starts. It covers founding-depot planning for each spawn
 * mode, depots and reputation coming back after a restart, and a rejected config value being
 * replaced by its default. Input lines go to each process on stdin, and some checks cut the output
 * between an echoed command and the save message.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Each start runs in its own process on the game folder, as the README runs it.
 */
class ServerStartTest {
    @Test
    void foundingDepotsArePlannedPerSpawnMode() {
        // Removes world, config and defaultconfigs so this start writes fresh defaults.
        TestGame.clean();
        String perCorp = TestGame.process("/tradedepots depot list");
        assertTrue(perCorp.contains("planned 2 founding depots"), perCorp);
        assertTrue(perCorp.contains("| Blackline Salvage | PLANNED |") && perCorp.contains("| Draleren Mechanics | PLANNED |"), perCorp);
        // The corporations file is written under the world's serverconfig folder.
        assertTrue(Files.exists(TestGame.GAME_DIR.resolve("world/serverconfig/create_trade_depots/corporations.toml")));

        // Only the world is deleted, so the config written by the previous start stays for
        // setConfig to edit.
        TestGame.delete(TestGame.GAME_DIR.resolve("world"));
        // The value is written quoted, as a TOML string.
        TestGame.setConfig("create_trade_depots-common.toml", "initial_depot_spawn_mode", "\"spawn\"");
        String spawn = TestGame.process();
        assertTrue(spawn.contains("at spawn at 8, 64, 8") && spawn.contains("initial depots from spawn founding"), spawn);

        TestGame.delete(TestGame.GAME_DIR.resolve("world"));
        TestGame.setConfig("create_trade_depots-common.toml", "initial_depot_spawn_mode", "\"none\"");
        String none = TestGame.process("/tradedepots depot list");
        assertTrue(none.contains("founding depot generation skipped: initial_depot_spawn_mode is none"), none);
        assertTrue(none.contains("No trade depots registered."), none);
        assertTrue(none.contains("[chat] This world has no depots. Use /tradedepots depot place_depot <corp> to place one."), none);
    }

    @Test
    void depotsComeBackAfterQuitting() {
        TestGame.clean();
        // The first start waits 40 ticks, adds 25 reputation, and lists depots before saving on
        // exit.
        String first = TestGame.process("tick 40", "/tradedepots rep add Dev draleren_mechanics 25",
                "/tradedepots depot list");
        // Adding 0 reports the current reputation without changing it, showing the saved 25.
        String second = TestGame.process("/tradedepots rep add Dev draleren_mechanics 0", "/tradedepots depot list");
        // Takes the output from the echoed list command up to the save message, so only the depot
        // list is compared.
        String firstList = first.substring(first.indexOf("> /tradedepots depot list"), first.indexOf("Saved the world"));
        String secondList = second.substring(second.indexOf("> /tradedepots depot list"), second.indexOf("Saved the world"));
        assertTrue(firstList.contains("PLANNED"), first);
        // The depot list after the restart must match the first one exactly.
        assertTrue(secondList.equals(firstList), second);
        String reputation = second.substring(second.indexOf("[chat] Updated"), second.indexOf("> /tradedepots depot list"));
        assertTrue(reputation.contains("current=25"), reputation);
    }

    @Test
    void aRejectedConfigValueFallsBackToItsDefault() {
        TestGame.clean();
        TestGame.process();
        TestGame.delete(TestGame.GAME_DIR.resolve("world"));
        // An unknown spawn mode is written to check that the start falls back.
        TestGame.setConfig("create_trade_depots-common.toml", "initial_depot_spawn_mode", "\"sideways\"");
        String output = TestGame.process();
        assertTrue(output.contains("planned 2 founding depots"), output);
        // The start also rewrote the config line to the default per_corp.
        assertTrue(TestGame.read("config/create_trade_depots-common.toml").contains("initial_depot_spawn_mode = \"per_corp\""));
    }
}
