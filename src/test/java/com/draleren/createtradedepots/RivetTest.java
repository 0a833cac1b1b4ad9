/*
 * Drives a scripted game through TestGame input lines to check the RIVET block: who owns it once
 * placed, which screen and tabs each player gets, scrolling of the accepted list, and moving cargo
 * between a craft's item vaults and the cursor. Tests that need a craft overwrite the salvage
 * blueprint with writeCraft, spawn the craft with the admin salvage command, then call
 * ownedRivetOnACraft to swap in a rivet the player owns. They restore the saved blueprint bytes in
 * a finally block so later games read the same file. Assertions match item and text positions in
 * the printed screen dump.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.network.RivetCargoActionPayload;
import com.draleren.createtradedepots.rivet.ItemKey;
import com.draleren.createtradedepots.rivet.RivetBlockEntity;
import com.draleren.createtradedepots.rivet.RivetMenu;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The RIVET, its owner, other players, and the cargo of a craft's item vaults. */
class RivetTest {
    @Test
    void aPlacedRivetIsOwnedByItsPlacer() {
        // The rivet lands in hotbar slot 0, is held, placed facing south, and then its block state
        // and block-entity data are printed.
        String info = TestGame.fresh().run("give create_trade_depots:rivet", "hold 0", "place 30 64 30 south", "blockinfo 30 64 30");
        // Both the placing player's name and an int-array owner_id must be stored, the int-array
        // form being how a UUID appears in NBT.
        assertTrue(info.contains("Block{create_trade_depots:rivet}[facing=south]") && info.contains("owner_name:\"Dev\"")
                && info.contains("owner_id:[I;"), info);
    }

    @Test
    void itsOwnerOpensItsTabs() {
        TestGame game = TestGame.fresh();
        // The depot is placed and given two ticks first, so the Depots tab has an entry once the
        // rivet's owner opens it.
        String accepted = game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "give create_trade_depots:rivet", "hold 0",
                "place 30 64 30 south", "use 30 64 30", "screen");
        // Off a craft, the owner sees Accepted, Reputation and Depots tabs but no Cargo tab.
        assertTrue(accepted.contains("(RivetScreen)") && accepted.contains("\"Accepted\"") && accepted.contains("\"Reputation\"")
                && accepted.contains("\"Depots\"") && !accepted.contains("\"Cargo\""), accepted);
        // This click lands on the Depots tab, which then lists the depot at 7, 64, 7.
        String depots = game.run("click 281 57", "screen");
        assertTrue(depots.contains("\"Discovered Depots\"") && depots.contains("\"7, 64, 7\""), depots);
    }

    @Test
    void aLongAcceptedListStaysInsideThePanelAndScrolls() {
        TestGame game = TestGame.fresh();
        game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "tp 3 64 3");
        // Three salvage runs, 15 ticks each, give the six accepted leads counted below.
        for (int i = 0; i < 3; i++) {
            game.run("/tradedepots test salvage", "tick 15");
        }
        // Six leads; the panel ends at y 251, and the sixth row's icon would be at (93,269).
        String list = game.run("give create_trade_depots:rivet", "hold 6", "place 30 64 30 south", "use 30 64 30", "screen");
        // Before scrolling a map icon is drawn at y 235 and none at y 269, so a row past the
        // panel's bottom is not drawn.
        assertTrue(list.contains("item (93,235) minecraft:filled_map") && !list.contains("item (93,269)"), list);
        // Five scroll steps with a negative delta, with the pointer over the list, move it toward
        // later rows.
        String scrolled = game.run("scroll 100 150 -1", "scroll 100 150 -1", "scroll 100 150 -1", "scroll 100 150 -1",
                "scroll 100 150 -1", "screen");
        // After scrolling an icon is at y 218 and none at y 99, so the rows moved and those above
        // the panel are not drawn either.
        assertTrue(scrolled.contains("item (93,218) minecraft:filled_map") && !scrolled.contains("item (93,99)"), scrolled);
    }

    @Test
    void othersAreUnauthorizedAndOnlyAnUnownedRivetOffersSalvage() {
        TestGame game = TestGame.fresh();
        // The rivet at x 30 is placed by the player and so owned; the one at x 32 comes from
        // setblock, with no placer and no owner.
        game.run("give create_trade_depots:rivet", "hold 0", "place 30 64 30 south", "setblock 32 64 30 create_trade_depots:rivet");
        // A second player opens the owned rivet.
        String owned = game.run("player Other", "use 30 64 30", "screen", "close");
        assertTrue(owned.contains("(RivetUnauthorizedScreen)") && owned.contains("\"Unauthorized\""), owned);
        // Salvage is offered only on the unowned rivet, never on one that has an owner.
        assertFalse(owned.contains("Salvage RIVET"), owned);
        String unowned = game.run("use 32 64 30", "screen", "close");
        assertTrue(unowned.contains("\"Unauthorized\"") && unowned.contains("Salvage RIVET"), unowned);

        // Back as the owner, standing next to the rivet, the player breaks it; 20 ticks let the
        // drop be collected.
        game.run("player Dev", "tp 30 65 31", "break 30 64 30", "tick 20");
        // Breaking an owned rivet gives back exactly one RIVET item.
        assertTrue(game.run("inv").contains("1 create_trade_depots:rivet \"RIVET\""));
    }

    /**
     * A 12x12 deck with four item vaults (40 andesite alloy and 10 paper each) and four rivets of
     * someone's on top: salvage damage takes 20 blocks at random, so some of each stay.
     */
    private static void writeCraft(Path blueprint) {
        // The same tag object goes into all four vault entries, so each vault starts with
        // identical contents.
        CompoundTag vault = new CompoundTag();
        ListTag inventory = new ListTag();
        // Slot 0 holds 40 alloy and slot 1 holds 10 paper, so the four vaults hold 160 alloy and
        // 40 paper before damage.
        inventory.add(stack(0, "create:andesite_alloy", 40));
        inventory.add(stack(1, "minecraft:paper", 10));
        vault.put("Inventory", inventory);
        CompoundTag rivet = new CompoundTag();
        rivet.putString("id", "create_trade_depots:rivet");
        rivet.putString("owner_name", "Someone");
        List<TestGame.StructureBlock> blocks = new ArrayList<>();
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                // Corners are where x and z are each 2 or 9, giving vaults at (2,2), (2,9), (9,2)
                // and (9,9).
                boolean corner = (x == 2 || x == 9) && (z == 2 || z == 9);
                blocks.add(new TestGame.StructureBlock(x, 0, z, corner ? "create:item_vault" : "minecraft:spruce_planks", corner ? vault : null));
                if (corner) {
                    // Each rivet sits one layer up, moved one block toward the middle along x: the
                    // vault at x 2 gets a rivet at x 3, the one at x 9 at x 8.
                    blocks.add(new TestGame.StructureBlock(x + (x < 6 ? 1 : -1), 1, z, "create_trade_depots:rivet", rivet));
                }
            }
        }
        // Height 2 covers the plank layer and the rivet layer above it.
        TestGame.writeStructure(blueprint, 12, 2, 12, blocks);
    }

    /**
     * Builds one vault inventory entry with its item id, count and slot index.
     */
    private static CompoundTag stack(int slot, String id, int count) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        tag.putInt("count", count);
        tag.putInt("Slot", slot);
        return tag;
    }

    /**
     * Collects block entities from every loaded chunk of every sub-level's plot in the player's
     * server level, which is where the spawned craft's blocks live.
     */
    private static List<BlockEntity> craftBlockEntities(TestGame game) {
        List<BlockEntity> found = new ArrayList<>();
        for (SubLevel subLevel : SubLevelContainer.getContainer(game.game.player().serverLevel()).getAllSubLevels()) {
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                found.addAll(holder.getChunk().getBlockEntities().values());
            }
        }
        return found;
    }

    /**
     * Places a depot at spawn, then has `/tradedepots test salvage` bring the craft; the player
     * replaces one of its salvaged rivets with their own and stands on it. Returns the rivet's position.
     */
    private static BlockPos ownedRivetOnACraft(TestGame game, boolean insideDepot) {
        // The command output is kept only to show in the failure message if no rivet matches.
        String placed = game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "tp 3 64 3", "/tradedepots test salvage", "tick 2");
        // When asked, a rivet whose place in the world (through the sub-level's pose) is inside the depot, x and z 0..15.
        SubLevel craft = SubLevelContainer.getContainer(game.game.player().serverLevel()).getAllSubLevels().iterator().next();
        RivetBlockEntity salvaged = craftBlockEntities(game).stream().filter(RivetBlockEntity.class::isInstance)
                .map(RivetBlockEntity.class::cast)
                .filter(candidate -> {
                    // Maps the rivet's plot position through the craft's logical pose to world
                    // coordinates before testing them against the depot's 0..15 range.
                    Vec3 world = craft.logicalPose().transformPosition(Vec3.atCenterOf(candidate.getBlockPos()));
                    // With insideDepot false every rivet passes, so the first one found is used.
                    return !insideDepot || world.x >= 0 && world.x < 16 && world.z >= 0 && world.z < 16;
                })
                .findFirst().orElseThrow(() -> new AssertionError(placed));
        // A salvaged rivet has neither owner id nor owner name, even though the blueprint gave it
        // a name.
        assertTrue(salvaged.ownerId().isEmpty() && salvaged.ownerName().isEmpty());
        BlockPos rivet = salvaged.getBlockPos();
        String at = rivet.getX() + " " + rivet.getY() + " " + rivet.getZ();
        // Standing one block above the rivet, the player breaks it; 30 ticks give the drop time to
        // reach the hotbar.
        game.run("tp " + rivet.getX() + " " + (rivet.getY() + 1) + " " + rivet.getZ(), "break " + at, "tick 30");
        // hold looks only at slots 0 to 8 and throws if no RIVET is there.
        game.hold("create_trade_depots:rivet");
        // Placing at the same plot position makes the player the new rivet's owner, as for any
        // placed rivet.
        game.run("place " + at + " north");
        // The returned position is in plot coordinates, which the caller's use commands also take.
        return rivet;
    }

    @Test
    void theOwnerMovesCargoBetweenTheCraftsVaultsAndTheCursor() throws Exception {
        TestGame game = TestGame.fresh();
        Path blueprint = TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/ships/FFS.excraft");
        // The blueprint's bytes are kept so the finally block can write them back.
        byte[] placeholder = Files.readAllBytes(blueprint);
        writeCraft(blueprint);
        try {
            // Any rivet on the craft will do here, inside the depot or not.
            BlockPos rivet = ownedRivetOnACraft(game, false);
            String cargo = game.run("use " + rivet.getX() + " " + rivet.getY() + " " + rivet.getZ(), "screen");
            // On a craft the owner's screen gains the Cargo Manifest.
            assertTrue(cargo.contains("(RivetScreen)") && cargo.contains("\"Cargo Manifest\""), cargo);
            // A manifest stack shows one stack's worth with the total under it.
            Pattern manifestAlloy = Pattern.compile("item \\((\\d+),(\\d+)\\) create:andesite_alloy x\\d+\\s+text \\(\\d+,\\d+\\) \"(\\d+)\"");
            Matcher alloy = manifestAlloy.matcher(cargo);
            // Every vault began with 40 alloy and damage removes whole blocks, so the total is a
            // multiple of 40.
            assertTrue(alloy.find() && Integer.parseInt(alloy.group(3)) % 40 == 0 && cargo.contains("minecraft:paper x"), cargo);
            int stored = Integer.parseInt(alloy.group(3));

            // Clicking 8 pixels in from the icon's corner hits the middle of a 16-pixel icon; a
            // left click picks up a full stack of 64.
            String picked = game.run("click " + (Integer.parseInt(alloy.group(1)) + 8) + " " + (Integer.parseInt(alloy.group(2)) + 8), "tick 2");
            assertEquals(64, game.game.player().containerMenu.getCarried().getCount(), picked);
            // A right click on the same icon puts one item back, leaving 63 on the cursor.
            game.run("click " + (Integer.parseInt(alloy.group(1)) + 8) + " " + (Integer.parseInt(alloy.group(2)) + 8) + " right", "tick 2");
            assertEquals(63, game.game.player().containerMenu.getCarried().getCount());
            String afterScreen = game.run("screen");
            Matcher after = manifestAlloy.matcher(afterScreen);
            assertTrue(after.find(), afterScreen);
            // For example, with 120 stored, the manifest now reads 57.
            assertEquals(stored - 63, Integer.parseInt(after.group(3)));

            // Picking up needs an empty cursor: with alloy on it, a pickup of paper moves nothing.
            RivetMenu menu = (RivetMenu) game.game.player().containerMenu;
            // Sends a PICKUP_CARGO request for a stack of paper straight to the server while the
            // cursor holds alloy.
            PacketDistributor.sendToServer(new RivetCargoActionPayload(menu.containerId, menu.rivetPos(), RivetCargoActionPayload.Action.PICKUP_CARGO,
                    RivetCargoActionPayload.Amount.STACK, -1, ItemKey.of(new ItemStack(Items.PAPER))));
            game.run("tick 2");
            // The cursor's 63 alloy is unchanged, so nothing was picked up.
            assertEquals("63 create:andesite_alloy", game.game.player().containerMenu.getCarried().toString());

            // A left click with alloy on the cursor puts all 63 back, emptying the cursor.
            game.run("click " + (Integer.parseInt(alloy.group(1)) + 8) + " " + (Integer.parseInt(alloy.group(2)) + 8), "tick 2");
            assertTrue(game.game.player().containerMenu.getCarried().isEmpty());
            Matcher back = manifestAlloy.matcher(game.run("screen"));
            assertTrue(back.find());
            // The total is back to what the vaults held before the pickup.
            assertEquals(stored, Integer.parseInt(back.group(3)));
        } finally {
            // Restores the blueprint even when an assertion above fails.
            Files.write(blueprint, placeholder);
        }
    }

    @Test
    void submittingTakesItemsFromTheOwnersRivetCargoInTheDepot() throws Exception {
        TestGame game = TestGame.fresh();
        Path blueprint = TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/ships/FFS.excraft");
        Path salvage = TestGame.GAME_DIR.resolve("config/create_trade_depots/contracts/salvage.toml");
        Path table = TestGame.GAME_DIR.resolve("config/create_trade_depots/themes/salvage/item_contracts_table.toml");
        byte[] placeholder = Files.readAllBytes(blueprint);
        String salvageDefaults = Files.readString(salvage);
        String tableDefaults = Files.readString(table);
        writeCraft(blueprint);
        // Shrinking the salvage distance settings brings the craft close to the depot, where the
        // insideDepot search needs to find a rivet.
        TestGame.write(salvage, "min_distance_blocks", "4");
        TestGame.write(salvage, "max_distance_multiplier", "1");
        // With only andesite alloy in the table, the offered item contract asks for alloy, which
        // the craft's vaults hold.
        Files.writeString(table, "complexity_1 = [\"create:andesite_alloy\"]\n");
        try {
            ownedRivetOnACraft(game, true);
            game.run("tp 3 64 3", "gamemode creative", "give create_trade_depots:depot_interface");
            game.hold("create_trade_depots:depot_interface");
            // The interface is placed in creative, then survival resumes and slot 8 is held before
            // opening it.
            game.run("place 2 64 5 north", "gamemode survival", "hold 8", "use 2 64 5");
            // Finds the alloy contract's row, whose icon sits at x 99, and captures its y to click
            // it.
            Matcher row = Pattern.compile("item \\(99,(\\d+)\\) create:andesite_alloy").matcher(game.run("screen"));
            assertTrue(row.find());
            // Accepts the contract, waits 62 ticks, then reopens the interface and selects the
            // accepted contract with the same two clicks used before Reprint and Delete in the
            // salvage tests.
            game.run("click 150 " + row.group(1), "press Accept", "tick 62", "close", "use 2 64 5", "click 161 57", "click 150 102");
            String submitted = game.run("press Submit", "tick 3");
            // The player never held any alloy: the contract was filled from the craft's vaults.
            assertTrue(submitted.contains("[sound] create_trade_depots:bank_deposit"), submitted);
        } finally {
            // All three config files are restored so later games start from their defaults.
            Files.write(blueprint, placeholder);
            Files.writeString(salvage, salvageDefaults);
            Files.writeString(table, tableDefaults);
        }
    }
}
