/*
 * Checks the numbers that contract generation rests on. These are rank and contract limit derived
 * from reputation, reward and reputation estimates derived from size and complexity, coin
 * formatting, and which theme table rows survive loading. Every test starts from a fresh TestGame
 * and a saved copy of the salvage theme table. Tests may overwrite that table, and the copy is
 * written back after each test so later tests read the default.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractGenerator;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.contract.ItemContractTableManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.reputation.ReputationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the contract jobs rest on: rank from reputation, rewards, and reading theme tables. */
class ContractRulesTest {
    private static final Path TABLE = TestGame.GAME_DIR.resolve("config/create_trade_depots/themes/salvage/item_contracts_table.toml");
    private TestGame game;
    private String defaultTable;

    @BeforeEach
    void start() throws Exception {
        // The default table is read after the game starts, so it is the file the game provides.
        game = TestGame.fresh();
        defaultTable = Files.readString(TABLE);
    }

    @AfterEach
    void restoreTable() throws Exception {
        Files.writeString(TABLE, defaultTable);
    }

    /**
     * Places a Draleren Mechanics depot where the player stands and looks it up by the player's
     * block position, so the player is inside it.
     */
    private DepotRecord depot() {
        game.run("/tradedepots depot place_depot Draleren Mechanics");
        return DepotManager.getDepotAtBlockPos(game.game.server(), game.game.player().level().dimension(), game.game.player().blockPosition())
                .orElseThrow();
    }

    @Test
    void rankRisesEveryFiftyReputationAndReputationNeverDropsBelowZero() {
        DepotRecord depot = depot();
        // Each row: reputation added, reputation then, rank then.
        int[][] steps = {{-60, 0, 1}, {49, 49, 1}, {1, 50, 2}, {70, 120, 3}};
        // Each step adds to the running total: -60 from 0 is held at 0, adding 49 stays at rank 1,
        // one more reaches 50 and rank 2, and 70 more reaches 120 and rank 3. The contract limit
        // is three per rank in every row.
        for (int[] step : steps) {
            game.run("/tradedepots rep add Dev draleren_mechanics " + step[0]);
            assertEquals(step[1], ReputationManager.getRep(game.game.server(), game.game.player().getUUID(), depot.corpId()));
            assertEquals(step[2], DepotContractManager.contractRank(game.game.server(), depot, game.game.player().getUUID()));
            assertEquals(step[2] * 3, DepotContractManager.maxAcceptedContracts(game.game.server(), depot, game.game.player().getUUID()));
        }
    }

    @Test
    void rewardsAndReputationFollowSizeAndComplexity() throws Exception {
        // Paper is the only entry, at complexity 3, so every generated contract must report
        // complexity 3.
        Files.writeString(TABLE, "complexity_3 = [\"minecraft:paper\"]\n");
        DepotRecord depot = depot();
        KnownCorporation corporation = CorporationManager.get(game.game.server(), depot.corpId()).orElseThrow();
        // Both arrays are indexed by size rating 1 to 3; index 0 is unused.
        int[] sizePercent = {0, 135, 100, 78};
        int[][] countRange = {{0, 0}, {1, 16}, {17, 64}, {65, 320}};
        for (long seed = 0; seed < 40; seed++) {
            for (DepotContract contract : DepotContractGenerator.generate(depot, corporation, seed)) {
                int size = contract.sizeRating();
                assertEquals(3, contract.complexityRating());
                assertTrue(contract.requestedCount() >= countRange[size][0] && contract.requestedCount() <= countRange[size][1], contract.toString());
                // Integer arithmetic runs left to right. Example: 10 items at size 1 give 10*6*135
                // = 8100, then *145 = 1174500, /10000 = 117, *75 = 8775 and /100 = 87; any result
                // under 1 is raised to 1.
                assertEquals(Math.max(1, contract.requestedCount() * 6 * sizePercent[size] * 145 / 10000 * 75 / 100), contract.rewardEstimate());
                assertEquals(size + 3, contract.reputationEstimate());
            }
        }
    }

    @Test
    void amountsAreNamedInCoinsLargestFirstWithTheirCounts() {
        assertEquals("1 sprocket, 1 bevel, 3 spurs", NumismaticsPaymentHelper.formatAmount(27));
        assertEquals("1 crown, 1 cog, 1 spur", NumismaticsPaymentHelper.formatAmount(577));
        // Amounts are split into coin names with counts, largest first, and zero still prints "0
        // coins".
        assertEquals("0 coins", NumismaticsPaymentHelper.formatAmount(0));
    }

    @Test
    void themeTablesKeepGoodRowsAndRejectBadOnes() throws Exception {
        // Only three rows should load. The rest, such as the unquoted zinc ingot, the brass sheet
        // at complexity 5, the complexity_4 list, the top-level item and the entry with no item,
        // must be dropped without stopping the good rows. Comments and the trailing comma must be
        // tolerated.
        Files.writeString(TABLE, """
                # comment line
                complexity_1 = ["minecraft:paper", "Not An Id", "create:no_such_item"]  # trailing comment
                complexity_2 = [
                    "create:shaft",
                ]
                complexity_4 = ["create:cogwheel"]
                item = "create:gearbox"

                [[items]]
                item = "create:iron_sheet"
                complexity = 3

                [[items]]
                item = "create:brass_sheet"
                complexity = 5

                [[items]]
                item = create:zinc_ingot
                complexity = 1

                [[items]]
                complexity = 2
                """);
        List<String> definitions = ItemContractTableManager.loadDefinitions("salvage").stream()
                .map(definition -> definition.itemId() + "@" + definition.complexityRating()).toList();
        // The expected list is in the same order as the file.
        assertEquals(List.of("minecraft:paper@1", "create:shaft@2", "create:iron_sheet@3"), definitions);
    }
}
