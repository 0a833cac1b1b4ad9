package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J36, J37: the glow panels in a frame; JEI's recipes from a contract's item icon. */
class ClientExtrasTest {
    @Test
    void theInterfaceAndRivetGlowPanelsAreDrawnNearThePlayer() {
        TestGame game = TestGame.fresh();
        String frame = game.run("/tradedepots depot place_depot Draleren Mechanics", "gamemode creative",
                "give create_trade_depots:depot_interface", "give create_trade_depots:rivet",
                "hold 0", "place 2 64 5 north", "hold 1", "place 4 64 5 south", "frame");
        assertTrue(frame.contains("block entity create_trade_depots:depot_interface at 2, 64, 5: eyes(create_trade_depots:textures/block/depot_screen.png) 8 vertices"), frame);
        assertTrue(frame.contains("eyes(create_trade_depots:textures/block/depot_light.png) 8 vertices"), frame);
        assertTrue(frame.contains("block entity create_trade_depots:rivet at 4, 64, 5: eyes(create_trade_depots:textures/block/rivet_screen.png) 8 vertices"), frame);
        String far = game.run("tp 200 64 200", "frame");
        assertTrue(!far.contains("block entity"), far);
    }
}
