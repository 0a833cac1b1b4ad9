/*
 * Draws the panel for a RIVET menu the player may not use: a dark filled rectangle with an
 * outline, a "RIVET" header, an "Unauthorized" line, and a wrapped salvage notice shown only when
 * the menu reports claimable salvage. All drawing happens in the background pass.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.rivet.RivetUnauthorizedMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RivetUnauthorizedScreen extends AbstractContainerScreen<RivetUnauthorizedMenu> {
    private static final int PANEL_BG = 0xee18191b;
    private static final int PANEL_EDGE = 0xffc05a37;
    private static final int TEXT = 0xffe8e0ce;
    private static final int MUTED = 0xffb8aa91;

    /**
     * The 220 by 118 size goes to the base class, which centres the panel by deriving leftPos and
     * topPos from these fields, so every offset drawn below is relative to that corner.
     */
    public RivetUnauthorizedScreen(RivetUnauthorizedMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 220;
        this.imageHeight = 118;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_BG);
        guiGraphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, PANEL_EDGE);
        guiGraphics.drawString(this.font, "RIVET", this.leftPos + 12, this.topPos + 12, MUTED, false);
        guiGraphics.drawString(this.font, "Unauthorized", this.leftPos + 12, this.topPos + 36, TEXT, false);
        if (this.menu.claimableSalvage()) {
            // Wrap width is imageWidth - 24 = 196 pixels, which leaves the same 12-pixel margin on
            // the right as the left x offset.
            guiGraphics.drawWordWrap(this.font, Component.literal("Salvage RIVET recovery is not implemented yet. For now, break it and replace it on your craft."), this.leftPos + 12, this.topPos + 58, this.imageWidth - 24, MUTED);
        }
    }

    /**
     * Empty so the default title and inventory labels are not drawn over the custom panel.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }
}
