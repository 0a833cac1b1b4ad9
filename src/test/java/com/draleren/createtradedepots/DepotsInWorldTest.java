/*
 * Checks what happens to depots as a player reaches them in the world. A PLANNED depot is built
 * once its chunk loads, from a schematic written under the salvage theme when there is one, and
 * the terrain beside it is replaced. Entering a depot marks it DISCOVERED and plans more depots,
 * the HUD names it according to the client config, and survey maps point to undiscovered depots
 * and come from loot, trades and trader drops. Each test starts a fresh TestGame, reads depot
 * records through DepotManager, and mostly checks the text output of scripted commands.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.depot.DepotState;
import com.draleren.createtradedepots.network.ClientDepotBoundaryCache;
import com.simibubi.create.content.contraptions.bearing.BearingBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** Founding depots realised, discovered and shown; survey maps. */
class DepotsInWorldTest {
    /**
     * Returns the first PLANNED depot in the order DepotManager.all gives; a world without one
     * throws and fails the test.
     */
    private static DepotRecord plannedDepot(TestGame game) {
        return DepotManager.all(game.game.server()).stream().filter(depot -> depot.state() == DepotState.PLANNED).findFirst().orElseThrow();
    }

    /**
     * Builds a teleport to one block above the depot centre; for example, centre (8, 64, 8) gives
     * "tp 8 65 8".
     */
    private static String tpInto(DepotRecord depot) {
        BlockPos center = depot.centerPos();
        return "tp " + center.getX() + " " + (center.getY() + 1) + " " + center.getZ();
    }

    @Test
    void aPlannedDepotIsRealisedWhenItsChunkLoads() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        // Forty ticks let the chunk load; the test only requires the state to have left PLANNED.
        game.run(tpInto(planned), "tick 40");
        assertTrue(DepotManager.get(game.game.server(), planned.depotId()).orElseThrow().state() != DepotState.PLANNED);
    }

    @Test
    void aPlayersDepotSchematicIsPlacedWithItsCrateMarkerReplaced() {
        TestGame game = TestGame.fresh();
        // A stone floor with a creative crate marker (filter: iron block) in its middle, a cobblestone on top.
        CompoundTag crate = new CompoundTag();
        // The crate's filter names the iron block that the marker is expected to turn into.
        CompoundTag filter = new CompoundTag();
        filter.putString("id", "minecraft:iron_block");
        crate.put("Filter", filter);
        List<TestGame.StructureBlock> blocks = new ArrayList<>();
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                blocks.add(x == 1 && z == 1 ? new TestGame.StructureBlock(1, 0, 1, "create:creative_crate", crate)
                        : new TestGame.StructureBlock(x, 0, z, "minecraft:stone", null));
            }
        }
        blocks.add(new TestGame.StructureBlock(0, 1, 0, "minecraft:cobblestone", null));
        // A windmill bearing at 2,1,2 is included for the assembly check further down.
        blocks.add(new TestGame.StructureBlock(2, 1, 2, "create:windmill_bearing", null));
        // Written as a 3 by 2 by 3 structure (x, y, z) at the salvage depot schematic path, so the
        // depot about to be built is expected to use it.
        TestGame.writeStructure(TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/salvage/depot/salvage-depot-1.nbt"), 3, 2, 3, blocks);
        DepotRecord planned = plannedDepot(game);
        // Plants a poppy three blocks east of the centre, which the build must clear.
        game.run("setblock " + (planned.centerPos().getX() + 3) + " 64 " + planned.centerPos().getZ() + " minecraft:poppy");
        game.run(tpInto(planned), "tick 40");

        ServerLevel level = game.game.player().serverLevel();
        List<Block> placed = new ArrayList<>();
        // Scans the box from -8,-4,-8 to 8,8,8 around the centre; an iron block there shows that
        // the crate marker was replaced by its filter block.
        BlockPos.betweenClosed(planned.centerPos().offset(-8, -4, -8), planned.centerPos().offset(8, 8, 8))
                .forEach(pos -> placed.add(level.getBlockState(pos).getBlock()));
        assertTrue(placed.contains(Blocks.IRON_BLOCK) && placed.contains(Blocks.COBBLESTONE), placed.toString());
        assertFalse(placed.contains(net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse("minecraft:poppy"))), "vegetation left in the centre chunk");

        // The placed windmill bearing is assembled on a later tick.
        game.run("tick 100");
        // Collects the saved data of every bearing block entity in the same box; exactly one must
        // exist, and its Running flag must be set.
        List<CompoundTag> bearings = new ArrayList<>();
        BlockPos.betweenClosed(planned.centerPos().offset(-8, -4, -8), planned.centerPos().offset(8, 8, 8)).forEach(pos -> {
            if (level.getBlockEntity(pos) instanceof BearingBlockEntity bearing) {
                bearings.add(bearing.saveWithoutMetadata(level.registryAccess()));
            }
        });
        assertTrue(bearings.size() == 1 && bearings.getFirst().getBoolean("Running"), bearings.toString());
    }

    @Test
    void terrainStandingBesideAPlacedDepotIsReplacedWithTheFill() {
        TestGame game = TestGame.fresh();
        // A 16x4x16 depot with a stone floor fills its chunk; west of it stands a stone column 4 blocks above the ground.
        List<TestGame.StructureBlock> floor = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                floor.add(new TestGame.StructureBlock(x, 0, z, "minecraft:stone", null));
            }
        }
        // A 16 by 4 by 16 schematic covers a whole chunk.
        TestGame.writeStructure(TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/salvage/depot/salvage-depot-1.nbt"), 16, 4, 16, floor);
        // The spawn depot covers x 0..15, so the four-block stone column at x -1 stands just
        // outside its west edge.
        String output = game.run("tp 8 64 8", "setblock -1 64 8 minecraft:stone", "setblock -1 65 8 minecraft:stone",
                "setblock -1 66 8 minecraft:stone", "setblock -1 67 8 minecraft:stone",
                "/tradedepots depot place_depot Draleren Mechanics", "blockinfo -1 64 8", "blockinfo -1 67 8");
        // Both the bottom and the top of the column must have become mud bricks, the fill block.
        assertTrue(output.contains("-1, 64, 8: Block{minecraft:mud_bricks}") && output.contains("-1, 67, 8: Block{minecraft:mud_bricks}"), output);
    }

    @Test
    void enteringADepotDiscoversItAndPlansFrontierDepots() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        // The depot count is taken first, so planning frontier depots on entry shows up as a
        // larger count.
        int before = DepotManager.all(game.game.server()).size();
        String output = game.run(tpInto(planned), "tick 40");
        assertTrue(output.contains("[chat] Discovered depot: " + planned.name() + " operated by "), output);
        assertEquals(DepotState.DISCOVERED, DepotManager.get(game.game.server(), planned.depotId()).orElseThrow().state());
        assertTrue(DepotManager.all(game.game.server()).size() > before);
        // The discovery also reaches the client boundary cache under the depot's name.
        assertTrue(ClientDepotBoundaryCache.depots().stream().anyMatch(entry -> entry.depotName().equals(planned.name())));
    }

    @Test
    void theHudNamesTheDepotInsideItAndNothingOutside() {
        TestGame game = TestGame.fresh();
        DepotRecord planned = plannedDepot(game);
        String inside = game.run(tpInto(planned), "tick 40", "frame");
        // Inside the depot, the frame must hold the HUD text with the depot name and a batch of
        // lines drawn in the world pass.
        assertTrue(inside.contains("protected_zone_hud: text") && inside.contains(": " + planned.name() + "\""), inside);
        assertTrue(inside.contains("world after_translucent_blocks: lines"), inside);
        String outside = game.run("tp 0 64 0", "tick 1", "frame");
        assertFalse(outside.contains("protected_zone_hud"), outside);
    }

    @Test
    void theHudFollowsTheClientConfig() throws Exception {
        // Starting a session makes sure the client config file exists before its defaults are
        // read.
        TestGame.fresh();
        java.nio.file.Path client = TestGame.GAME_DIR.resolve("config/create_trade_depots-client.toml");
        String defaults = java.nio.file.Files.readString(client);
        try {
            TestGame.write(client, "protected_zone_hud_position", "\"bottom_left\"");
            TestGame.write(client, "protected_zone_hud_x_offset", "5");
            TestGame.write(client, "protected_zone_hud_y_offset", "-3");
            // The world directory is deleted so that TestGame.process starts a new world under the
            // changed config.
            TestGame.delete(TestGame.GAME_DIR.resolve("world"));
            String moved = TestGame.process("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "frame");
            java.util.regex.Matcher bottomLeft = java.util.regex.Pattern.compile(
                    "protected_zone_hud: text \\((\\d+),(\\d+)\\) \"Draleren Mechanics: ").matcher(moved);
            // Bottom-left placement shows in screen coordinates as x below 40 and y above 200.
            assertTrue(bottomLeft.find() && Integer.parseInt(bottomLeft.group(1)) < 40 && Integer.parseInt(bottomLeft.group(2)) > 200, moved);
            // A session made with TestGame.fresh draws the HUD top-centre, at y 17.
            String topCenter = TestGame.fresh().run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "frame");
            assertTrue(topCenter.matches("(?s).*protected_zone_hud: text \\(\\d+,17\\) \"Draleren Mechanics: .*"), topCenter);

            TestGame.write(client, "protected_zone_hud_enabled", "false");
            TestGame.delete(TestGame.GAME_DIR.resolve("world"));
            String hidden = TestGame.process("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "frame");
            assertFalse(hidden.contains("protected_zone_hud"), hidden);
        } finally {
            // Restores the client config whatever the assertions did.
            java.nio.file.Files.writeString(client, defaults);
        }
    }

    @Test
    void aSurveyMapPointsAtAnUndiscoveredDepotUntilNoneRemain() {
        TestGame game = TestGame.fresh();
        // Two maps are given and one is used; the filled survey map lands in slot 1, and the
        // unused map stays in slot 0.
        String used = game.run("give create_trade_depots:depot_survey_map 2", "useitem", "tick 60");
        ItemStack map = game.game.player().getInventory().getItem(1);
        MapItemSavedData data = MapItem.getSavedData(map, game.game.player().level());
        assertTrue(used.contains("[sound] minecraft:item.book.page_turn"), used);
        assertEquals("Depot Survey Map", map.getHoverName().getString());
        // The map's decoration component holds exactly one entry, and its saved data includes the
        // "Survey Location" marker.
        assertTrue(map.getOrDefault(DataComponents.MAP_DECORATIONS, null).decorations().size() == 1);
        assertTrue(java.util.stream.StreamSupport.stream(data.getDecorations().spliterator(), false)
                .anyMatch(decoration -> decoration.name().getString().equals("Survey Location")));

        // After /tradedepots buildworld enter, using the map reports that none remain and leaves
        // the one map in slot 0 unspent.
        String none = game.run("/tradedepots buildworld enter", "useitem");
        assertTrue(none.contains("No undiscovered depots remain in this dimension."), none);
        assertEquals(1, game.game.player().getInventory().getItem(0).getCount());
    }

    @Test
    void surveyMapsComeFromLootTradesAndKilledTraders() {
        TestGame game = TestGame.fresh();
        // Each source must yield a survey map: the bonus-chest loot table, a rare trade costing 24
        // emeralds, and a killed wandering trader, which drops one named "Merchant's Ledger Page".
        String output = game.run("loot minecraft:chests/spawn_bonus_chest", "trades",
                "summon minecraft:wandering_trader 2 64 2", "kill minecraft:wandering_trader");
        assertTrue(output.contains("Loot: 1 create_trade_depots:depot_survey_map"), output);
        assertTrue(output.contains("Rare trade: 24 minecraft:emerald \"Emerald\" for 1 create_trade_depots:depot_survey_map"), output);
        assertTrue(output.contains("Dropped: 1 create_trade_depots:depot_survey_map \"Merchant's Ledger Page\""), output);
    }
}
