/*
 * Registers with JEI through the annotation and keeps the runtime JEI hands over in a static
 * field. The field is set when the runtime becomes available and cleared when it goes away, so the
 * bridge can read it from anywhere.
 */
package com.draleren.createtradedepots.integration.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public final class TradeDepotsJeiPlugin implements IModPlugin {
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("create_trade_depots", "jei");
    /**
     * Null until JEI reports its runtime, and null again after the runtime is withdrawn.
     */
    private static IJeiRuntime runtime;

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }

    static IJeiRuntime runtime() {
        return runtime;
    }
}
