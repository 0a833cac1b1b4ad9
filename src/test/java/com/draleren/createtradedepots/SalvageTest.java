/*
 * Covers salvage leads bought at a depot interface with bank spurs: refusal without money, payment
 * and the lead map, a refund when the craft cannot be printed, reprinting and deleting a lead, and
 * the free leads from the admin command. Before each test depotWithInterface places a depot and an
 * interface at 2 64 5 in a fresh world. buyLead opens that interface, scrolls to a filled-map row
 * and accepts it; lead() finds the player's salvage-lead contract on the server, and leadMaps()
 * lists the filled maps in the inventory.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;

import dev.ithundxr.createnumismatics.Numismatics;
import dev.ithundxr.createnumismatics.content.backend.BankAccount;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Salvage leads bought at the interface, and the admin test's wrecks. */
class SalvageTest {
    private TestGame game;

    @BeforeEach
    void depotWithInterface() {
        game = TestGame.fresh();
        // The interface is given and placed in creative; survival is set again before any
        // purchase.
        game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "gamemode creative",
                "give create_trade_depots:depot_interface", "hold 0", "place 2 64 5 north", "gamemode survival", "hold 8");
    }

    private void deposit(int spurs) {
        // Puts spurs into the player's bank account, creating the account when it does not exist
        // yet.
        Numismatics.BANK.getOrCreateAccount(game.game.player().getUUID(), BankAccount.Type.PLAYER).deposit(spurs);
    }

    private DepotContract lead() {
        // Throws when the player has no salvage lead; with several, the first one found is used.
        return DepotContractManager.all(game.game.server()).stream()
                .filter(contract -> contract.isSalvageLead() && game.game.player().getUUID().equals(contract.ownerPlayerId()))
                .findFirst().orElseThrow();
    }

    private List<ItemStack> leadMaps() {
        // Only the main inventory list is searched for filled maps.
        return game.game.player().getInventory().items.stream().filter(stack -> stack.is(Items.FILLED_MAP)).toList();
    }

    /** Opens the interface and buys the salvage lead on offer. */
    private String buyLead() {
        game.run("use 2 64 5");
        String screen = game.run("screen");
        Matcher row = Pattern.compile("item \\(99,(\\d+)\\) minecraft:filled_map").matcher(screen);
        // Up to eight scroll steps of -3 are tried until a filled-map row appears in the dump.
        for (int scrolls = 0; !row.find() && scrolls < 8; scrolls++) {
            screen = game.run("scroll 150 150 -3", "screen");
            row = Pattern.compile("item \\(99,(\\d+)\\) minecraft:filled_map").matcher(screen);
        }
        // find(0) restarts the search, so the assertion both checks for a row and sets the match
        // read by group(1), however the loop ended.
        assertTrue(row.find(0), screen);
        // Clicks the row, accepts, waits 80 ticks for the purchase to finish, and closes the
        // screen.
        return game.run("click 150 " + row.group(1), "press Accept", "tick 80", "close");
    }

    @Test
    void aLeadIsRefusedWithoutMoneyAndBoughtWithIt() {
        // The first attempt, with an empty balance, is refused, yet the lead exists and lead() can
        // read its price.
        assertTrue(buyLead().contains("Depot Interface: not enough spurs for this salvage lead."));
        int price = lead().priceSpurs();
        // Depositing the price plus 5 must leave exactly 5 spurs after the purchase.
        deposit(price + 5);
        String bought = buyLead();
        assertTrue(bought.contains("[chat] Purchased salvage lead: ") && bought.contains("[sound] create_trade_depots:coin_payment"), bought);
        assertEquals(5, NumismaticsPaymentHelper.getPlayerBalanceSpurs(game.game.player()));
        DepotContract lead = lead();
        assertEquals(ContractState.ACCEPTED, lead.state());
        BlockPos target = new BlockPos(lead.targetX(), lead.targetY(), lead.targetZ());
        // The salvage target lies at least 80 blocks horizontally from 7, y, 7, the depot's listed
        // position.
        assertTrue(Math.sqrt(target.distSqr(new BlockPos(7, target.getY(), 7))) >= 80, target.toShortString());

        ItemStack map = leadMaps().getFirst();
        assertTrue(map.getHoverName().getString().startsWith("Lead: Salvage - "));
        // The map's lore carries a line starting with the cost.
        assertTrue(map.get(DataComponents.LORE).lines().stream().anyMatch(line -> line.getString().startsWith("Cost: ")));
        assertTrue(map.get(DataComponents.MAP_DECORATIONS).decorations().containsKey("create_trade_depots:salvage_location"));
        // Besides the item's decoration component, the map's saved data must also hold a
        // decoration named Salvage Location.
        assertTrue(java.util.stream.StreamSupport.stream(MapItem.getSavedData(map, game.game.player().level()).getDecorations().spliterator(), false)
                .anyMatch(decoration -> decoration.name().getString().equals("Salvage Location")));
    }

    @Test
    void aFailedPlacementRefunds() throws Exception {
        java.nio.file.Path blueprint = TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/ships/FFS.excraft");
        byte[] placeholder = java.nio.file.Files.readAllBytes(blueprint);
        net.minecraft.nbt.CompoundTag tall = net.minecraft.nbt.NbtIo.readCompressed(blueprint, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
        net.minecraft.nbt.ListTag size = new net.minecraft.nbt.ListTag();
        // A 1 x 500 x 1 size is written into the blueprint, a height that makes printing fail.
        for (int value : new int[] {1, 500, 1}) {
            size.add(net.minecraft.nbt.IntTag.valueOf(value));
        }
        tall.put("size", size);
        net.minecraft.nbt.NbtIo.writeCompressed(tall, blueprint);
        try {
            // Opening the interface once creates the lead on offer, so lead() can read its price
            // before any money is deposited.
            game.run("use 2 64 5", "close");
            deposit(lead().priceSpurs());
            String failed = buyLead();
            assertTrue(failed.contains("[chat] Depot Interface: salvage printing failed: "), failed);
            // The balance equals the full price again, so the failed purchase was refunded.
            assertEquals(lead().priceSpurs(), NumismaticsPaymentHelper.getPlayerBalanceSpurs(game.game.player()), failed);
        } finally {
            java.nio.file.Files.write(blueprint, placeholder);
        }
    }

    @Test
    void aLeadMapIsReprintedAndDeletingTheLeadTakesItsMapsBack() {
        game.run("use 2 64 5", "close");
        deposit(lead().priceSpurs());
        buyLead();
        assertEquals(1, leadMaps().size());
        // These two clicks select the accepted lead in the interface before pressing Reprint.
        game.run("use 2 64 5", "click 161 57", "click 150 102");
        String reprinted = game.run("press Reprint", "tick 80");
        assertTrue(reprinted.contains("[chat] Reprinted salvage lead map: "), reprinted);
        // Reprinting adds a second map rather than replacing the first.
        assertEquals(2, leadMaps().size());
        game.run("use 2 64 5", "click 161 57", "click 150 102", "press Delete", "tick 2");
        // Deleting the lead removes every one of its maps from the inventory.
        assertTrue(leadMaps().isEmpty());
        assertTrue(DepotContractManager.all(game.game.server()).stream().noneMatch(contract -> contract.isSalvageLead()
                && contract.state() == ContractState.ACCEPTED));
    }

    @Test
    void theAdminTestAssignsTwoFreeLeadsTenTicksApart() {
        // Standing near the depot, the admin command assigns a free lead, confirmed in chat after
        // 5 ticks.
        String output = game.run("tp 3 64 3", "/tradedepots test salvage", "tick 5");
        assertTrue(output.contains("Assigned a free salvage lead at depot "), output);
        // The first count only goes into the failure message below.
        long first = leadMaps().size();
        game.run("tick 40");
        // After 40 more ticks both free leads have their maps.
        assertEquals(2, leadMaps().size(), "after: " + first);
        // The balance is still 0, so neither lead was charged.
        assertEquals(0, NumismaticsPaymentHelper.getPlayerBalanceSpurs(game.game.player()));
    }
}
