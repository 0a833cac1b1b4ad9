// Stand-in for JEI's mezz.jei.gui.recipes.RecipesGui (the recipes screen). There are no recipes to list: it
// shows what it was asked to look up, one "JEI recipes: ..." line per focus, and closing it returns to the
// screen it was opened over.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class RecipesGui extends Screen implements IRecipesGui {
    private final List<IFocus<?>> focuses = new ArrayList<>();
    private Screen parentScreen;

    public RecipesGui() {
        super(Component.literal("Recipes"));
    }

    @Override
    public void show(List<IFocus<?>> focuses) {
        this.focuses.clear();
        this.focuses.addAll(focuses);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != this) {
            parentScreen = minecraft.screen;
            minecraft.setScreen(this);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int y = 20;
        for (IFocus<?> focus : focuses) {
            guiGraphics.drawString(font, "JEI recipes: " + focus.getRole().name().toLowerCase(Locale.ROOT) + " " + describe(focus.getTypedValue().getIngredient()), 20, y, 0xFFFFFFFF, false);
            y += font.lineHeight + 3;
        }
    }

    /** Back to the screen it was opened over. */
    @Override
    public void onClose() {
        Screen parent = parentScreen;
        parentScreen = null;
        minecraft.setScreen(parent);
    }

    private static String describe(Object ingredient) {
        if (ingredient instanceof ItemStack stack) {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")";
        }
        return String.valueOf(ingredient);
    }
}
