// Stand-in for JEI's mezz.jei.api.recipe.IFocusFactory (makes foci).
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
