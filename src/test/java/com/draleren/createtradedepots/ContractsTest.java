/*
 * Drives a scripted game session against one depot and its interface block to check the contract
 * workflow from end to end. That covers offering, accepting through the screen or by slip, the
 * accepted-contract limit, what slips answer, delivery and payment, offer refresh, and forfeiting.
 * Each test starts from the world built in depotWithInterface and issues text commands through
 * TestGame.run. It then checks both the returned output text and the server state read back
 * through DepotContractManager and ReputationManager. The helpers tie an inventory slip to its
 * stored contract and pick an offer by parsing the screen dump, so they depend on that dump's row
 * format.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.contract.ContractItem;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.reputation.ReputationManager;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A depot at spawn, its interface at 2 64 5; the player uses it through its screens.
 */
class ContractsTest {
    /**
     * Corporation id of the depot placed at spawn, used for reputation lookups; the interface's
     * chat messages print the same id.
     */
    private static final ResourceLocation MECHANICS = ResourceLocation.parse("create_trade_depots:draleren_mechanics");
    /**
     * Replaced with a fresh session before every test, so no world state carries from one test to
     * the next.
     */
    private TestGame game;

    @BeforeEach
    void depotWithInterface() {
        // The depot is placed at spawn and two ticks let it settle; the interface is placed at 2
        // 64 5 in creative mode, and survival mode is then restored so the tests act under normal
        // rules.
        game = TestGame.fresh();
        game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2", "gamemode creative",
                "give create_trade_depots:depot_interface", "hold 0", "place 2 64 5 north", "gamemode survival");
    }

    /**
     * Gathers every contract slip in the player's inventory in slot order; the list holds the
     * inventory's own stack objects, which is what lets tests find a slip's slot again with
     * items.indexOf.
     */
    private List<ItemStack> slips() {
        List<ItemStack> slips = new java.util.ArrayList<>();
        // getContainerSize spans the whole container, so slips outside the main item slots are
        // counted too.
        for (int slot = 0; slot < game.game.player().getInventory().getContainerSize(); slot++) {
            ItemStack stack = game.game.player().getInventory().getItem(slot);
            if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())) {
                slips.add(stack);
            }
        }
        return slips;
    }

    /**
     * Throws when the slip carries no contract id or the server no longer holds that contract, so
     * a lost contract fails the test at once instead of yielding null.
     */
    private DepotContract contractOf(ItemStack slip) {
        return DepotContractManager.get(game.game.server(), ContractItem.contractId(slip).orElseThrow()).orElseThrow();
    }

    private UUID player() {
        return game.game.player().getUUID();
    }

    /** Selects the first available item contract (the list also holds salvage leads). */
    private String selectItemContract() {
        // Screen rows read "item (99,<y>) <id>"; the lookahead skips filled-map rows, which are
        // the salvage leads, and group 1 captures the row height. For example, a row "item
        // (99,102) minecraft:paper" yields 102, and the click goes to 150,102.
        Matcher row = Pattern.compile("item \\(99,(\\d+)\\) (?!minecraft:filled_map)").matcher(game.run("screen"));
        assertTrue(row.find(), "no item contract on the screen");
        return game.run("click 150 " + row.group(1));
    }

    /** Accepts an available item contract and waits out the printing. */
    private void accept() {
        // Slot 8 is held so the use opens the contract screen; holding an available slip instead
        // would offer it for acceptance, as the slip tests show.
        game.run("hold 8", "use 2 64 5");
        selectItemContract();
        // Printing finishes within 62 ticks of pressing Accept, as the printing test confirms with
        // its completion sound, so the slip is in the inventory before the screen is closed.
        game.run("press Accept", "tick 62", "close");
    }

    @Test
    void placingTheInterfaceLinksItOrWarnsOutsideADepot() {
        // The first world places a second interface at 40 64 40, outside the spawn depot; a
        // separate fresh session then places one inside and expects a link message naming the
        // corporation id.
        String output = game.run("gamemode creative", "give create_trade_depots:depot_interface", "place 40 64 40 north");
        assertTrue(output.contains("Depot Interface placed outside any registered depot boundary. It will not operate here."), output);
        String linked = TestGame.fresh().run("/tradedepots depot place_depot Draleren Mechanics", "gamemode creative",
                "give create_trade_depots:depot_interface", "place 2 64 5 north");
        assertTrue(linked.contains("[chat] Depot Interface linked to ") && linked.contains("(create_trade_depots:draleren_mechanics)."), linked);
    }

    @Test
    void theInterfaceShowsTheDepotAndItsTabs() {
        game.run("use 2 64 5");
        selectItemContract();
        String available = game.run("screen");
        assertTrue(available.contains("\"Draleren Mechanics\"") && available.contains("\"Accepted 0/3\"")
                && available.contains("\"Balance 0 spurs\"") && available.contains("\"Available Contracts\""), available);
        assertTrue(available.contains("\"Item Fulfillment Contract\"") && available.contains("button [Accept]"), available);
        // The tabs sit on row 57 at x 161, 223 and 299; the third tab's screen shows the player's
        // name, Dev.
        assertTrue(game.run("click 223 57", "screen").contains("Reputation"));
        assertTrue(game.run("click 299 57", "screen").contains("Dev"));
    }

    @Test
    void acceptingPrintsASlipAndTheCorporationLimitRefusesMore() {
        game.run("use 2 64 5");
        selectItemContract();
        // One tick is enough for the printing screen to open and be dumped.
        String printing = game.run("press Accept", "tick 1", "screen");
        // The dimmed background, the panel and its four outline edges, each drawn once.
        assertTrue(printing.contains("(DepotPrintingScreen)") && printing.contains("\"Printing...\"") && printing.contains("  6 fills"), printing);
        // The remaining 61 ticks end the printing; both the printing sound and the completion
        // sound must be heard.
        String printed = game.run("tick 61");
        assertTrue(printed.contains("[sound] create_trade_depots:contract_printing") && printed.contains("[sound] create_trade_depots:contract_completed"), printed);
        assertEquals(1, slips().size());
        assertEquals(ContractState.ACCEPTED, contractOf(slips().get(0)).state());
        // The header counts accepted contracts against the limit of 3 that applies at starting
        // reputation.
        assertTrue(game.run("use 2 64 5", "click 161 57", "screen").contains("\"Accepted 1/3\""));

        game.run("close");
        // Two more acceptances bring the count to the limit of 3.
        accept();
        accept();
        game.run("use 2 64 5");
        selectItemContract();
        String full = game.run("screen", "close");
        // At 3/3 the Accept button stays on screen but is drawn inactive.
        assertTrue(full.contains("\"Accepted 3/3\"") && full.contains("button [Accept] (289,217) inactive"), full);
        // Sneak-using the interface issues the remaining offers as slips, which gives the test an
        // unaccepted slip to offer directly.
        game.run("hold 8", "use 2 64 5 sneak");
        ItemStack offered = slips().stream().filter(slip -> contractOf(slip).state() == ContractState.AVAILABLE).findFirst().orElseThrow();
        // selected is a hotbar index, so this relies on the offered slip lying in one of the first
        // nine item slots.
        game.game.player().getInventory().selected = game.game.player().getInventory().items.indexOf(offered);
        String refused = game.run("use 2 64 5");
        // The limit also holds for slips: the use is refused, the contract stays AVAILABLE, and
        // exactly three contracts remain accepted.
        assertTrue(refused.contains("Depot Interface: accepted contract limit reached for create_trade_depots:draleren_mechanics."), refused);
        assertEquals(ContractState.AVAILABLE, contractOf(offered).state());
        assertEquals(3, slips().stream().filter(slip -> contractOf(slip).state() == ContractState.ACCEPTED).count());
    }

    @Test
    void sneakUseIssuesSlipsAndASlipUsedOnTheInterfaceAcceptsIt() {
        String issued = game.run("hold 8", "use 2 64 5 sneak");
        // The pattern accepts a single-digit count and either "slip" or "slips".
        assertTrue(issued.matches("(?s).*\\[chat\\] Depot Interface: issued \\d contract slips?\\..*"), issued);
        // The offers have already gone out as slips, so a second sneak-use in the same session has
        // nothing new to issue.
        assertTrue(game.run("use 2 64 5 sneak").contains("Depot Interface: no new item contract slips are available."));
        ItemStack slip = slips().get(0);
        assertEquals(ContractState.AVAILABLE, contractOf(slip).state());
        game.game.player().getInventory().selected = game.game.player().getInventory().items.indexOf(slip);
        // Using the interface while holding an AVAILABLE slip accepts it, and the 62 ticks again
        // wait out the printing.
        String accepted = game.run("use 2 64 5", "tick 62");
        assertTrue(accepted.contains("[chat] Depot Interface: contract accepted."), accepted);
        assertEquals(ContractState.ACCEPTED, contractOf(slip).state());
    }

    @Test
    void slipsAnswerForBlankVanishedAndForeignContracts() {
        // A slip given straight from the registry has no contract id, so using it reports a blank
        // slip.
        String blank = game.run("give create_trade_depots:contract_slip", "hold 1", "useitem");
        assertTrue(blank.contains("[chat] This contract slip is blank."), blank);
        accept();
        // Skips the blank slip, which has no contract id.
        ItemStack slip = slips().stream().filter(stack -> ContractItem.contractId(stack).isPresent()).findFirst().orElseThrow();
        game.game.player().getInventory().selected = game.game.player().getInventory().items.indexOf(slip);
        String screen = game.run("useitem", "screen", "close");
        assertTrue(screen.contains("(ContractSlipScreen)") && screen.contains("Deliver ") && screen.contains("button [Submit]"), screen);

        // A second player, Other, receives a copy of Dev's slip; the contract stays owned by Dev.
        game.run("player Other");
        game.game.player().getInventory().setItem(0, slip.copy());
        game.game.player().getInventory().selected = 0;
        String other = game.run("useitem");
        assertTrue(other.contains("[chat] This contract belongs to another player."), other);

        // The contract is deleted from the manager while Dev still holds its slip, so using the
        // slip again reports that it no longer exists.
        DepotContractManager.remove(game.game.server(), contractOf(slip).contractId());
        game.run("player Dev");
        assertTrue(game.run("useitem").contains("[chat] This contract no longer exists."));
    }

    @Test
    void submittingDeliversInsideTheDepotAndCompletionPays() {
        accept();
        ItemStack slip = slips().get(0);
        DepotContract contract = contractOf(slip);
        String item = contract.itemId().toString();
        game.game.player().getInventory().selected = game.game.player().getInventory().items.indexOf(slip);
        // One of the requested items is given, and the slip is opened at 40 64 40, outside the
        // depot, where submitting must deliver nothing.
        game.run("give " + item + " 1", "tp 40 64 40", "useitem");
        String outside = game.run("press Submit", "tick 2");
        assertEquals(0, contractOf(slip).deliveredCount(), outside);

        // Back inside at 3 64 3, the same single item is submitted again.
        String completed = game.run("close", "tp 3 64 3", "useitem", "press Submit", "tick 2");
        // With a larger order, the first submit delivers only one item; for example, with
        // requestedCount 4, one is delivered, 3 more are given, and the second submit completes
        // the contract.
        if (contract.requestedCount() > 1) {
            assertEquals(1, contractOf(slip).deliveredCount());
            completed = game.run("give " + item + " " + (contract.requestedCount() - 1), "press Submit", "tick 3");
        }
        // Completion plays the bank sound and consumes the slip; reputation equals the estimate
        // exactly because it started at zero.
        assertTrue(completed.contains("[sound] create_trade_depots:bank_deposit"), completed);
        assertTrue(slips().isEmpty());
        assertEquals(contract.reputationEstimate(), ReputationManager.getRep(game.game.server(), player(), MECHANICS));
        String history = game.run("close", "/tradedepots contracts completed Dev", "use 2 64 5", "screen");
        assertTrue(history.contains(contract.contractId().toString()), history);
        // The balance started at 0 spurs, so after one completed contract it must equal that
        // contract's reward estimate.
        assertTrue(history.contains("\"Balance " + contract.rewardEstimate() + " spurs\""), history);
    }

    @Test
    void offersFollowTheRankAndTheThemeTableAndRefreshOnANewDay() throws Exception {
        // Adding 120 reputation raises the limit to 9, and paper must not yet be among the offers.
        String rank3 = game.run("/tradedepots rep add Dev draleren_mechanics 120", "use 2 64 5", "screen", "close");
        assertTrue(rank3.contains("\"Accepted 0/9\""), rank3);
        assertFalse(rank3.contains("item (99,102) minecraft:paper"), rank3);

        java.nio.file.Path table = TestGame.GAME_DIR.resolve("config/create_trade_depots/themes/salvage/item_contracts_table.toml");
        String defaultTable = java.nio.file.Files.readString(table);
        // The salvage theme's item table is cut down to paper alone; the original text is written
        // back in the finally block so that later tests read the default table.
        java.nio.file.Files.writeString(table, "complexity_1 = [\"minecraft:paper\"]\n");
        String nextDay;
        try {
            // Adding 24000 ticks of time starts a new day, which must refresh the offers from the
            // changed table.
            nextDay = game.run("time add 24000", "tick 5", "use 2 64 5", "screen", "close");
        } finally {
            java.nio.file.Files.writeString(table, defaultTable);
        }
        // Every offered id must be paper or a filled map (a salvage lead), and at least one offer
        // must be paper.
        Matcher items = Pattern.compile("item \\(99,\\d+\\) (\\S+)").matcher(nextDay);
        List<String> offered = new java.util.ArrayList<>();
        while (items.find()) {
            offered.add(items.group(1));
        }
        assertTrue(offered.contains("minecraft:paper") && offered.stream().allMatch(id -> id.equals("minecraft:paper")
                || id.equals("minecraft:filled_map")), nextDay);
    }

    @Test
    void forfeitingCostsReputationAndRemovesTheSlip() {
        // Starting at 10 reputation makes the forfeit penalty visible as a value below 10.
        game.run("/tradedepots rep add Dev draleren_mechanics 10");
        accept();
        ItemStack slip = slips().get(0);
        game.game.player().getInventory().selected = game.game.player().getInventory().items.indexOf(slip);
        game.run("useitem", "press Forfeit", "tick 2");
        assertTrue(slips().isEmpty());
        assertTrue(ReputationManager.getRep(game.game.server(), player(), MECHANICS) < 10);
        // The forfeit is also recorded as one failed contract for this player and corporation.
        assertEquals(1, ReputationManager.get(game.game.server(), player(), MECHANICS).failedContracts());
    }
}
