/*
 * Game tests for two client extras: the contract slip's item icon when JEI is absent, and the
 * glowing panels drawn for depot interfaces and rivets. openAcceptedSlip drives a TestGame through
 * placing a depot and an interface, accepting a contract and opening its slip. clickItemIcon reads
 * an icon's position from that screen text and clicks it.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The glow panels in a frame; JEI's recipes from a contract's item icon. */
class ClientExtrasTest {
    /** Accepts an item contract at a new interface and opens its slip; returns the slip screen. */
    static String openAcceptedSlip(TestGame game) {
        game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "gamemode creative",
                "give create_trade_depots:depot_interface", "hold 0", "place 2 64 5 north", "gamemode survival", "hold 8", "use 2 64 5");
        // Takes the first row whose item at x 99 is not a filled map and captures its y, which the
        // click below reuses.
        Matcher row = Pattern.compile("item \\(99,(\\d+)\\) (?!minecraft:filled_map)").matcher(game.run("screen"));
        assertTrue(row.find());
        game.run("click 150 " + row.group(1), "press Accept", "tick 62", "close");
        game.hold("create_trade_depots:contract_slip");
        return game.run("useitem", "screen");
    }

    /** Clicks the contract's item icon on the slip screen; returns the screen after. */
    static String clickItemIcon(TestGame game, String slipScreen) {
        Matcher icon = Pattern.compile("item \\((\\d+),(\\d+)\\) (\\S+) x1").matcher(slipScreen);
        assertTrue(icon.find(), slipScreen);
        // Icon positions are the top-left corner of a 16-pixel item, so adding 8 to each
        // coordinate clicks the centre.
        return game.run("click " + (Integer.parseInt(icon.group(1)) + 8) + " " + (Integer.parseInt(icon.group(2)) + 8), "screen");
    }

    @Test
    void withoutJeiTheItemIconSaysSo() {
        TestGame game = TestGame.fresh();
        String after = clickItemIcon(game, openAcceptedSlip(game));
        assertTrue(after.contains("(ContractSlipScreen)") && after.contains("\"JEI not installed\""), after);
    }

    @Test
    void theInterfaceAndRivetGlowPanelsAreDrawnNearThePlayer() {
        TestGame game = TestGame.fresh();
        // The interface faces north at (2, 64, 5) and the rivet faces south at (4, 64, 5), so each
        // appears in the frame under its own position.
        String frame = game.run("/tradedepots depot place_depot Draleren Mechanics", "gamemode creative",
                "give create_trade_depots:depot_interface", "give create_trade_depots:rivet",
                "hold 0", "place 2 64 5 north", "hold 1", "place 4 64 5 south", "frame");
        assertTrue(frame.contains("block entity create_trade_depots:depot_interface at 2, 64, 5: eyes(create_trade_depots:textures/block/depot_screen.png) 8 vertices"), frame);
        assertTrue(frame.contains("eyes(create_trade_depots:textures/block/depot_light.png) 8 vertices"), frame);
        assertTrue(frame.contains("block entity create_trade_depots:rivet at 4, 64, 5: eyes(create_trade_depots:textures/block/rivet_screen.png) 8 vertices"), frame);
        // After the player moves far from both blocks, the frame must list no block entity at all.
        String far = game.run("tp 200 64 200", "frame");
        assertTrue(!far.contains("block entity"), far);
    }
}
