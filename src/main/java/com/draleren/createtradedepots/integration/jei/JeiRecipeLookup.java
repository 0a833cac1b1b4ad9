/*
 * Lets callers open JEI's recipe view for an item without linking against JEI at compile time.
 * Both public methods first check that the jei mod is loaded and then call the bridge class by
 * name. A missing mod or a runtime that is not ready yet only yields false or does nothing.
 */
package com.draleren.createtradedepots.integration.jei;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class JeiRecipeLookup {
    private JeiRecipeLookup() {
    }

    public static boolean isAvailable() {
        return ModList.get().isLoaded("jei") && invokeBridge("isRuntimeAvailable", null);
    }

    public static void showRecipesFor(ItemStack stack) {
        if (stack.isEmpty() || !isAvailable()) {
            return;
        }

        invokeBridge("showRecipesFor", stack);
    }

    // Reached through reflection so JEI classes are only loaded when JEI is present.
    private static boolean invokeBridge(String methodName, ItemStack stack) {
        try {
            Class<?> bridge = Class.forName("com.draleren.createtradedepots.integration.jei.JeiRecipeLookupBridge");
            // A null stack selects the no-argument bridge method, whose Boolean result is
            // returned; the one-argument form returns true once the call completes.
            if (stack == null) {
                return (Boolean) bridge.getMethod(methodName).invoke(null);
            }

            bridge.getMethod(methodName, ItemStack.class).invoke(null, stack);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
