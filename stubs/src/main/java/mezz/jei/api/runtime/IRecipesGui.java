// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui (JEI's recipes screen).
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    /** Opens the recipes screen on the recipes matching the foci. */
    void show(List<IFocus<?>> focuses);
}
