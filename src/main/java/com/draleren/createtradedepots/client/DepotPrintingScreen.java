/*
 * A container screen shown while printing, a 220 by 100 panel with a tinted fill, an outline and
 * three fixed lines of text drawn in renderBg. renderLabels is empty, so the default title and
 * inventory labels are not drawn, and the screen has nothing to click.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.depot.DepotPrintingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DepotPrintingScreen extends AbstractContainerScreen<DepotPrintingMenu> {
    /**
     * Colours are ARGB; the panel fill's alpha of 0xEE leaves it slightly see-through, while the
     * edge and both text colours are fully opaque.
     */
    private static final int PANEL_BG = 0xEE18191B;
    private static final int PANEL_EDGE = 0xFFC05A37;
    private static final int TEXT = 0xFFE8E0CE;
    private static final int MUTED = 0xFFB8AA91;

    public DepotPrintingScreen(DepotPrintingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set in the constructor because AbstractContainerScreen centres the panel from imageWidth
        // and imageHeight when it computes leftPos and topPos during init.
        this.imageWidth = 220;
        this.imageHeight = 100;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so the dimmed world sits behind the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // All positions are offsets from leftPos and topPos, so the panel and text move together
        // when the window is resized.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL_BG);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, PANEL_EDGE);
        graphics.drawString(font, "DEPOT INTERFACE", leftPos + 12, topPos + 12, MUTED, false);
        graphics.drawString(font, "Printing...", leftPos + 12, topPos + 40, TEXT, false);
        graphics.drawString(font, "Please wait for the paperwork to finish.", leftPos + 12, topPos + 62, MUTED, false);
    }

    /**
     * Left empty on purpose, so the default title and player inventory labels are not drawn over
     * the panel.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
