/*
 * A client screen for one contract slip. It shows scrollable details read from the menu's Data,
 * offers Submit and Forfeit buttons, and turns the item icon into a JEI recipe link when JEI is
 * present. The buttons only send an action payload with the contract id to the server; their
 * active state is re-derived from Data on every container tick. The details are drawn inside a
 * scissored panel shifted up by detailScroll, and the recipe-icon hit test must use the same
 * offsets as the detail layout.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.contract.ContractSlipMenu;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.integration.jei.JeiRecipeLookup;
import com.draleren.createtradedepots.network.ContractSlipActionPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ContractSlipScreen extends AbstractContainerScreen<ContractSlipMenu> {
    /**
     * Colours are ARGB; PANEL_BG's 0xEE alpha leaves the panel slightly translucent.
     */
    private static final int PANEL_BG = 0xEE18191B;
    private static final int PANEL_EDGE = 0xFFB8852E;
    private static final int PANEL_SOFT = 0xFF202225;
    private static final int TEXT = 0xFFE8E0CE;
    private static final int MUTED = 0xFFB8AA91;
    private static final int WARNING = 0xFFFFB85C;
    private static final int DISABLED = 0xFF777269;

    private Button submitButton;
    private Button forfeitButton;
    /**
     * Pixel offset of the detail text, kept between 0 and maxDetailScroll() by mouseScrolled.
     */
    private int detailScroll;

    public ContractSlipScreen(ContractSlipMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 230;
        this.imageHeight = 210;
    }

    @Override
    protected void init() {
        super.init();
        submitButton = Button.builder(Component.literal("Submit"), button -> sendAction(ContractSlipActionPayload.Action.SUBMIT))
                .bounds(leftPos + 36, topPos + 176, 70, 20)
                .build();
        forfeitButton = Button.builder(Component.literal("Forfeit"), button -> sendAction(ContractSlipActionPayload.Action.FORFEIT))
                .bounds(leftPos + 124, topPos + 176, 70, 20)
                .build();
        ContractSlipMenu.Data data = menu.data();
        // Submit needs an accepted contract, items still owed, and submitting allowed here;
        // Forfeit needs only the accepted state. updateButtons repeats this rule so state changes
        // apply while the screen is open.
        submitButton.active = data.state() == ContractState.ACCEPTED && data.remainingCount() > 0 && data.submitAllowed();
        forfeitButton.active = data.state() == ContractState.ACCEPTED;
        addRenderableWidget(submitButton);
        addRenderableWidget(forfeitButton);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The recipe tooltip is drawn after the item tooltip, so it appears on top when both show.
        renderTooltip(graphics, mouseX, mouseY);
        renderRecipeTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, PANEL_BG);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, PANEL_EDGE);

        graphics.fill(leftPos + 10, topPos + 24, leftPos + imageWidth - 10, topPos + 166, PANEL_SOFT);
        graphics.drawString(font, "Contract Details", leftPos + 12, topPos + 9, MUTED, false);
        // Clips the details to the inner panel. The content starts at topPos+34 minus
        // detailScroll; with a scroll of 24 it starts at topPos+10, and anything above topPos+28
        // is hidden.
        graphics.enableScissor(leftPos + 14, topPos + 28, leftPos + imageWidth - 14, topPos + 164);
        renderDetailContent(graphics, topPos + 34 - detailScroll);
        graphics.disableScissor();
        // maxDetailScroll is the constant 84, so this hint is always drawn.
        if (maxDetailScroll() > 0) {
            graphics.drawString(font, "Scroll", leftPos + imageWidth - 50, topPos + 154, DISABLED, false);
        }
    }

    /**
     * Left empty to suppress the default title and inventory labels; the title is drawn in
     * renderBg instead.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= leftPos + 10 && mouseX <= leftPos + imageWidth - 10 && mouseY >= topPos + 24 && mouseY <= topPos + 166) {
            // One wheel step moves 12 pixels whatever the magnitude, and wheel up reduces the
            // offset. For example, at 80, one step down gives 92, which is clamped to 84.
            detailScroll = Math.max(0, Math.min(maxDetailScroll(), detailScroll - (int) Math.signum(scrollY) * 12));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the icon while JEI is present opens recipes; other clicks go to the
        // default handling.
        if (button == 0 && JeiRecipeLookup.isAvailable()) {
            if (isOverRecipeIcon(mouseX, mouseY)) {
                JeiRecipeLookup.showRecipesFor(stackFor(menu.data()));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void renderDetailContent(GuiGraphics graphics, int yStart) {
        ContractSlipMenu.Data data = menu.data();
        ItemStack display = stackFor(data);
        int y = yStart;
        // Names are shortened with an ellipsis to 190 pixels so they fit the panel width.
        graphics.drawString(font, trimToWidth(data.corporationName(), 190), leftPos + 24, y, MUTED, false);
        y += 12;
        graphics.drawString(font, trimToWidth(data.depotName(), 190), leftPos + 24, y, MUTED, false);
        y += 14;
        graphics.drawString(font, "Item Fulfillment Contract", leftPos + 24, y, TEXT, false);
        y += 18;
        // The icon sits at yStart+12+14+18 = topPos+78-detailScroll, the same position
        // isOverRecipeIcon tests.
        renderRecipeIconBox(graphics, leftPos + 24, y);
        graphics.renderItem(display, leftPos + 24, y);
        graphics.renderItemDecorations(font, display, leftPos + 24, y);
        // Wrapped to 154 pixels starting beside the 16-pixel icon; the following 34-pixel step
        // leaves room for about two wrapped lines.
        graphics.drawWordWrap(font, FormattedText.of("Deliver " + data.remainingCount() + "x " + data.itemDisplayName()), leftPos + 48, y + 1, 154, TEXT);
        y += 34;
        graphics.drawString(font, "Progress: " + data.deliveredCount() + "/" + data.requestedCount(), leftPos + 24, y, TEXT, false);
        y += 14;
        graphics.drawString(font, "Reward:", leftPos + 24, y + 5, TEXT, false);
        CoinRewardRenderer.render(graphics, font, data.rewardEstimate(), leftPos + 72, y, 128);
        // Moves past the 18-pixel coin row plus 4 pixels of spacing.
        y += CoinRewardRenderer.height() + 4;
        graphics.drawString(font, "Reputation: +" + data.reputationEstimate(), leftPos + 24, y, TEXT, false);
        y += 12;
        graphics.drawString(font, "Forfeit penalty: -" + data.forfeitPenalty(), leftPos + 24, y, MUTED, false);
        y += 12;
        graphics.drawString(font, "State: " + data.state().name().toLowerCase(Locale.ROOT), leftPos + 24, y, MUTED, false);
        y += 14;
        // At most one warning is shown: an inactive state takes priority over the wrong-depot
        // case.
        if (data.state() != ContractState.ACCEPTED) {
            graphics.drawString(font, "This contract is not active.", leftPos + 24, y, WARNING, false);
        } else if (!data.submitAllowed()) {
            graphics.drawString(font, "Submit at the assigned depot.", leftPos + 24, y, WARNING, false);
        }
    }

    private void sendAction(ContractSlipActionPayload.Action action) {
        // Only the contract id and the action are sent; the server acts on them, and the button
        // states only gate what the client offers.
        PacketDistributor.sendToServer(new ContractSlipActionPayload(menu.data().contractId(), action));
    }

    private void updateButtons() {
        if (submitButton == null || forfeitButton == null) {
            return;
        }
        ContractSlipMenu.Data data = menu.data();
        submitButton.active = data.state() == ContractState.ACCEPTED && data.remainingCount() > 0 && data.submitAllowed();
        forfeitButton.active = data.state() == ContractState.ACCEPTED;
    }

    private static ItemStack stackFor(ContractSlipMenu.Data data) {
        Item item = BuiltInRegistries.ITEM.get(data.itemId());
        // An unknown item id resolves to air, which would render as nothing, so paper is shown
        // instead.
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    private int maxDetailScroll() {
        // A fixed limit, not measured from the content height.
        return 84;
    }

    private void renderRecipeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isOverRecipeIcon(mouseX, mouseY)) {
            // The tooltip also appears without JEI, telling the player why clicking does nothing.
            graphics.renderTooltip(font, Component.literal(JeiRecipeLookup.isAvailable() ? "Show recipe" : "JEI not installed"), mouseX, mouseY);
        }
    }

    // The icon only counts while it lies inside the visible, scissored detail area
    private boolean isOverRecipeIcon(double mouseX, double mouseY) {
        // At the full scroll of 84, iconY is topPos-6, above the clip top at topPos+28, so the
        // icon cannot be hit.
        int iconX = leftPos + 24;
        int iconY = topPos + 78 - detailScroll;
        return mouseX >= leftPos + 14 && mouseX <= leftPos + imageWidth - 14
                && mouseY >= topPos + 28 && mouseY <= topPos + 164
                && mouseX >= iconX && mouseX < iconX + 16
                && mouseY >= iconY && mouseY < iconY + 16;
    }

    private void renderRecipeIconBox(GuiGraphics graphics, int x, int y) {
        // The outline is gold when JEI can show recipes and grey otherwise, matching the tooltip
        // text.
        graphics.renderOutline(x - 2, y - 2, 20, 20, JeiRecipeLookup.isAvailable() ? PANEL_EDGE : 0xFF4B4D51);
    }

    private String trimToWidth(String text, int maxWidth) {
        // The width of "..." is reserved so the cut text plus the ellipsis still fits within
        // maxWidth.
        return font.width(text) <= maxWidth ? text : font.plainSubstrByWidth(text, maxWidth - font.width("...")) + "...";
    }
}
