// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime (JEI while it runs).
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();
}
