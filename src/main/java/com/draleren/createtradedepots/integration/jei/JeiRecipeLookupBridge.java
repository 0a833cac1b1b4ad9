/*
 * Makes the JEI calls that JeiRecipeLookup reaches by reflection, using the runtime that
 * TradeDepotsJeiPlugin stores. Both methods treat a null runtime as JEI not being ready.
 */
package com.draleren.createtradedepots.integration.jei;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

public final class JeiRecipeLookupBridge {
    private JeiRecipeLookupBridge() {
    }

    public static boolean isRuntimeAvailable() {
        return TradeDepotsJeiPlugin.runtime() != null;
    }

    public static void showRecipesFor(ItemStack stack) {
        IJeiRuntime runtime = TradeDepotsJeiPlugin.runtime();
        if (runtime == null) {
            return;
        }

        // Opens the recipes that produce the item (OUTPUT role) using a one-item copy, so the
        // caller's stack count plays no part and that stack is left unchanged.
        runtime.getRecipesGui().show(List.of(runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack.copyWithCount(1))));
    }
}
