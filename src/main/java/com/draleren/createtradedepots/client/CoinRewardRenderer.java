/*
 * Draws a coin reward line: the registered numismatics spur item icon followed by "<amount>
 * spurs", or just the text when that item is not present.
 */
package com.draleren.createtradedepots.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CoinRewardRenderer {
    private static final ResourceLocation SPUR = ResourceLocation.fromNamespaceAndPath("numismatics", "spur");

    private CoinRewardRenderer() {
    }

    static void render(GuiGraphics graphics, Font font, int amount, int x, int y, int maxWidth) {
        // A missing id resolves to the registry default, air, which the check below detects.
        Item coin = BuiltInRegistries.ITEM.get(SPUR);
        // Without the coin item registered, only the text is drawn
        if (coin == Items.AIR) {
            graphics.drawString(font, amount + " spurs", x, y + 4, 0xFFE8E0CE, false);
            return;
        }
        ItemStack stack = new ItemStack(coin);
        graphics.renderItem(stack, x, y);
        // The 16-pixel item icon takes the left edge, so the text starts 20 pixels in and 5 down
        // to line up with the icon's middle.
        graphics.drawString(font, amount + " spurs", x + 20, y + 5, 0xFFE8E0CE, false);
    }

    /**
     * Fixed row height that matches the item icon; callers add their own spacing after it.
     */
    static int height() {
        return 18;
    }
}
