// Stand-in for JEI's mezz.jei.api.IModPlugin (a mod's JEI plugin, found through @JeiPlugin).
package mezz.jei.api;

import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    /** JEI has started and its runtime can be used. */
    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }

    /** JEI has stopped; the runtime given before must not be used any more. */
    default void onRuntimeUnavailable() {
    }
}
