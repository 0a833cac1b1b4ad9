package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J37 with JEI listed as loaded: a contract's item icon opens JEI's recipes for that item. */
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
}
