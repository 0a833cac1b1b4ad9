// Stand-in for JEI's mezz.jei.api.recipe.IFocus (what the recipes screen looks up: an ingredient in a role).
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
