package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.depot.DepotState;
import com.draleren.createtradedepots.network.ClientDepotBoundaryCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** J14, J15, J18, J34, J35: founding depots realised, discovered and shown; survey maps. */
class DepotsInWorldTest {
    private static DepotRecord plannedDepot(TestGame game) {
        return DepotManager.all(game.game.server()).stream().filter(depot -> depot.state() == DepotState.PLANNED).findFirst().orElseThrow();
    }

    private static String tpInto(DepotRecord depot) {
        BlockPos center = depot.centerPos();
        return "tp " + center.getX() + " " + (center.getY() + 1) + " " + center.getZ();
    }

    @Test
    void aPlannedDepotIsRealisedWhenItsChunkLoads() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        game.run(tpInto(planned), "tick 40");
        assertTrue(DepotManager.get(game.game.server(), planned.depotId()).orElseThrow().state() != DepotState.PLANNED);
    }

    @Test
    void enteringADepotDiscoversItAndPlansFrontierDepots() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        int before = DepotManager.all(game.game.server()).size();
        String output = game.run(tpInto(planned), "tick 40");
        assertTrue(output.contains("[chat] Discovered depot: " + planned.name() + " operated by "), output);
        assertEquals(DepotState.DISCOVERED, DepotManager.get(game.game.server(), planned.depotId()).orElseThrow().state());
        assertTrue(DepotManager.all(game.game.server()).size() > before);
        assertTrue(ClientDepotBoundaryCache.depots().stream().anyMatch(entry -> entry.depotName().equals(planned.name())));
    }

    @Test
    void theHudNamesTheDepotInsideItAndNothingOutside() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        String inside = game.run(tpInto(planned), "tick 40", "frame");
        assertTrue(inside.contains("protected_zone_hud: text") && inside.contains(": " + planned.name() + "\""), inside);
        assertTrue(inside.contains("world after_translucent_blocks: lines"), inside);
        String outside = game.run("tp 0 64 0", "tick 1", "frame");
        assertFalse(outside.contains("protected_zone_hud"), outside);
    }

    @Test
    void aSurveyMapPointsAtAnUndiscoveredDepotUntilNoneRemain() {
        TestGame game = TestGame.fresh();
        String used = game.run("give create_trade_depots:depot_survey_map 2", "useitem", "tick 60");
        ItemStack map = game.game.player().getInventory().getItem(1);
        MapItemSavedData data = MapItem.getSavedData(map, game.game.player().level());
        assertTrue(used.contains("[sound] minecraft:item.book.page_turn"), used);
        assertEquals("Depot Survey Map", map.getHoverName().getString());
        assertTrue(map.getOrDefault(DataComponents.MAP_DECORATIONS, null).decorations().size() == 1);
        assertTrue(java.util.stream.StreamSupport.stream(data.getDecorations().spliterator(), false)
                .anyMatch(decoration -> decoration.name().getString().equals("Survey Location")));

        String none = game.run("/tradedepots buildworld enter", "useitem");
        assertTrue(none.contains("No undiscovered depots remain in this dimension."), none);
        assertEquals(1, game.game.player().getInventory().getItem(0).getCount());
    }

    @Test
    void surveyMapsComeFromLootTradesAndKilledTraders() {
        TestGame game = TestGame.fresh();
        String output = game.run("loot minecraft:chests/spawn_bonus_chest", "trades",
                "summon minecraft:wandering_trader 2 64 2", "kill minecraft:wandering_trader");
        assertTrue(output.contains("Loot: 1 create_trade_depots:depot_survey_map"), output);
        assertTrue(output.contains("Rare trade: 24 minecraft:emerald \"Emerald\" for 1 create_trade_depots:depot_survey_map"), output);
        assertTrue(output.contains("Dropped: 1 create_trade_depots:depot_survey_map \"Merchant's Ledger Page\""), output);
    }
}
