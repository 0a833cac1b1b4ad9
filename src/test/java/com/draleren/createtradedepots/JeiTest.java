package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** With JEI listed as loaded: a contract's item icon opens JEI's recipes for that item. */
class JeiTest {
    @Test
    void theItemIconShowsItsRecipes() {
        TestGame game = TestGame.fresh(true);
        String slip = ClientExtrasTest.openAcceptedSlip(game);
        Matcher icon = Pattern.compile("item \\(\\d+,\\d+\\) (\\S+) x1").matcher(slip);
        assertTrue(icon.find(), slip);
        String recipes = ClientExtrasTest.clickItemIcon(game, slip);
        assertTrue(recipes.contains("(RecipesGui)") && recipes.contains("JEI recipes: output " + icon.group(1)), slip + recipes);
        assertTrue(game.run("close", "screen").contains("(ContractSlipScreen)"));
    }

    @Test
    void aDetailIconScrolledOutOfViewLeavesTheTabsToTheirClicks() {
        TestGame game = TestGame.fresh(true);
        ClientExtrasTest.openAcceptedSlip(game);
        game.run("close", "give create_trade_depots:rivet");
        game.hold("create_trade_depots:rivet");
        game.run("place 30 64 30 south", "use 30 64 30");
        for (int notch = 0; notch < 7; notch++) {
            game.run("scroll 250 150 -1");
        }
        // The detail icon now sits at (231,43) behind the clipped top of the pane, over the
        // Reputation tab.
        String after = game.run("click 235 55", "screen");
        assertTrue(after.contains("(RivetScreen)") && after.contains("\"Corporations\""), after);
    }
}
