/*
 * Draws a four-tab container screen whose data all comes from RivetMenu: a cargo manifest grid
 * shown above the player's inventory slots, a list of accepted contracts with a detail pane,
 * corporation reputation standings, and discovered depots grouped by corporation. Shared state is
 * activeTab, selectedIndex, a scroll offset for the cargo grid or right-hand pane, and listScroll
 * for the left-hand list. Rendering and every hit test compute the same pixel geometry on their
 * own, so layout numbers must be changed together. Player actions become network payloads sent to
 * the server. containerTick re-clamps the selection and refreshes the buttons each tick as the
 * menu's lists change.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.contract.ContractKind;
import com.draleren.createtradedepots.integration.jei.JeiRecipeLookup;
import com.draleren.createtradedepots.network.ContractSlipActionPayload;
import com.draleren.createtradedepots.network.RivetCargoActionPayload;
import com.draleren.createtradedepots.rivet.RivetMenu;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RivetScreen extends AbstractContainerScreen<RivetMenu> {
    /**
     * Colours are ARGB with alpha in the top byte, so PANEL_BG is slightly see-through while the
     * other constants are opaque.
     */
    private static final int PANEL_BG = 0xEE18191B;
    private static final int PANEL_EDGE = 0xFFB8852E;
    private static final int PANEL_SOFT = 0xFF303236;
    private static final int TEXT = 0xFFE8E0CE;
    private static final int MUTED = 0xFFB8AA91;
    private static final int DISABLED = 0xFF777269;
    /**
     * Vertical distance between the tops of consecutive rows in the left-hand lists and the depot
     * detail list. Rows are drawn shorter than this (29 px accepted, 25 px corporations, 30 px
     * depots), which leaves a gap.
     */
    private static final int ROW_STEP = 34;
    /**
     * Decides what renderBg draws, which click and scroll branches run, which buttons show, and
     * whether the player inventory slots are visible.
     */
    private Tab activeTab;
    /**
     * Index into acceptedEntries on the Accepted tab or into depotCorporations on the Depots tab.
     * It is reset to 0 on every tab switch and clamped to the active list each tick.
     */
    private int selectedIndex;
    /**
     * Pixel offset of the cargo grid on the Cargo tab, or of the right-hand detail pane on other
     * tabs, bounded by maxScroll.
     */
    private int scroll;
    /**
     * Pixel offset of the left-hand row list, bounded by maxListScroll.
     */
    private int listScroll;
    /**
     * The three buttons are null until init runs, which is why updateButtons null-checks each one.
     */
    private Button submitButton;
    private Button forfeitButton;
    private Button sortButton;

    public RivetScreen(RivetMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 330;
        this.imageHeight = 232;
        // The Cargo tab is only offered when the menu reports cargo, so otherwise the screen opens
        // on Accepted.
        this.activeTab = menu.cargoAvailable() ? Tab.CARGO : Tab.ACCEPTED;
        // init has not run yet, so the slot visibility is set here to match the starting tab
        // before anything is drawn.
        this.syncPlayerInventorySlotVisibility();
    }

    @Override
    protected void init() {
        // super.init centres the panel from imageWidth and imageHeight into leftPos and topPos, so
        // the buttons must be built after it.
        super.init();
        // The same button sends either Submit or Reprint depending on the selected contract's
        // kind, via sendSelectedPrimaryAction.
        this.submitButton = Button.builder(Component.literal("Submit"), button -> this.sendSelectedPrimaryAction())
                .bounds(this.leftPos + 174, this.topPos + 198, 58, 20)
                .build();
        this.forfeitButton = Button.builder(Component.literal("Forfeit"), button -> this.sendAcceptedAction(ContractSlipActionPayload.Action.FORFEIT))
                .bounds(this.leftPos + 238, this.topPos + 198, 58, 20)
                .build();
        this.sortButton = Button.builder(Component.literal("Sort"), button -> {
        }).bounds(this.leftPos + this.imageWidth - 70, this.topPos + 198, 54, 20).build();
        this.addRenderableWidget(this.submitButton);
        this.addRenderableWidget(this.forfeitButton);
        this.addRenderableWidget(this.sortButton);
        // Applies labels, visibility and active state right away rather than waiting for the first
        // tick.
        this.updateButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs every client tick so that lists resized by server sync never leave the selection,
        // scrolls or buttons out of step.
        this.syncPlayerInventorySlotVisibility();
        // Clamping comes before updateButtons, so after a list shrinks the buttons describe the
        // entry that is now selected.
        this.clampSelection();
        this.updateButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips come after super.render so they draw over the panel, the slots and the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        this.renderRecipeTooltip(graphics, mouseX, mouseY);
        this.renderCargoTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_BG);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, PANEL_EDGE);
        graphics.drawString(this.font, "RIVET", this.leftPos + 10, this.topPos + 7, TEXT, false);
        // The balance sits at a fixed offset of 118 px from the right edge.
        graphics.drawString(this.font, "Credits: " + this.menu.bankBalanceSpurs() + " spurs", this.leftPos + this.imageWidth - 118, this.topPos + 7, TEXT, false);
        graphics.drawString(this.font, "Reputation, Inventory, Ventures & Exchange Terminal", this.leftPos + 10, this.topPos + 19, MUTED, false);

        this.renderTabs(graphics, mouseX, mouseY);
        // The Cargo tab uses one full-width pane. The other tabs split into a left list column (x
        // 8 to 136) and a right detail column (144 to the right edge less 8), the same columns the
        // click and scroll checks use.
        if (this.activeTab == Tab.CARGO) {
            graphics.fill(this.leftPos + 8, this.topPos + 52, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 10, 0xFF202225);
        } else {
            graphics.fill(this.leftPos + 8, this.topPos + 52, this.leftPos + 136, this.topPos + this.imageHeight - 10, 0xFF202225);
            graphics.fill(this.leftPos + 144, this.topPos + 52, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 10, 0xFF202225);
        }
        switch (this.activeTab) {
            case CARGO -> this.renderCargo(graphics);
            case ACCEPTED -> this.renderAccepted(graphics, mouseX, mouseY);
            case REPUTATION -> this.renderReputation(graphics);
            case DEPOTS -> this.renderDepots(graphics, mouseX, mouseY);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own
     * header instead.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The recipe icon sits inside an accepted row, so it is tested before row selection.
        // Otherwise the row branch would take the click first and the recipe would never open.
        if (button == 0 && this.activeTab == Tab.ACCEPTED && this.openRecipeFromAcceptedIcon(mouseX, mouseY)) {
            return true;
        }
        Tab tab = this.tabAt(mouseX, mouseY);
        if (tab != null) {
            // Selection and both scroll offsets belong to the old tab's lists, so all three are
            // reset when the tab changes.
            this.activeTab = tab;
            this.selectedIndex = 0;
            this.scroll = 0;
            this.listScroll = 0;
            this.syncPlayerInventorySlotVisibility();
            this.updateButtons();
            return true;
        }
        if (this.activeTab == Tab.ACCEPTED) {
            int row = this.rowAt(mouseX, mouseY);
            // rowAt does not cap the row number, so it is checked against the list size here.
            if (row >= 0 && row < this.menu.acceptedEntries().size()) {
                this.selectedIndex = row;
                this.updateButtons();
                return true;
            }
        } else {
            // Cargo clicks are tried before super so the manifest grid can consume them; clicks
            // elsewhere still reach the player inventory slots through super.
            if (this.activeTab == Tab.CARGO && this.handleCargoClick(mouseX, mouseY, button)) {
                return true;
            }
            if (this.activeTab == Tab.DEPOTS) {
                int row = this.rowAt(mouseX, mouseY);
                if (row >= 0 && row < this.depotCorporations().size()) {
                    this.selectedIndex = row;
                    // A different corporation lists a different set of depots, so the detail
                    // scroll starts again at the top.
                    this.scroll = 0;
                    return true;
                }
            }
        }
        // Any click not handled above, including clicks on visible slots and buttons, goes to the
        // default container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The three regions are tried in order: the cargo grid, the left list, then the right
        // detail pane.
        if (this.activeTab == Tab.CARGO && mouseX >= this.leftPos + 14 && mouseX <= this.leftPos + this.imageWidth - 14
                && mouseY >= this.topPos + 74 && mouseY <= this.topPos + 132) {
            // Only the sign of scrollY is used, so each wheel notch moves 12 px whatever its size.
            // For example, scroll 30 with scrollY = 1 gives 18, and the result is clamped to 0
            // through maxScroll.
            this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll - (int) Math.signum(scrollY) * 12));
            return true;
        }
        // This region is the left-hand row list of the Accepted and Depots tabs.
        if (mouseX >= this.leftPos + 14 && mouseX <= this.leftPos + 130 && mouseY >= this.topPos + 74 && mouseY < this.topPos + 222) {
            this.listScroll = Math.max(0, Math.min(this.maxListScroll(), this.listScroll - (int) Math.signum(scrollY) * 12));
            return true;
        }
        // This is the right-hand detail pane. On the Cargo tab the manifest region above usually
        // catches the wheel first.
        if (mouseX >= this.leftPos + 144 && mouseX <= this.leftPos + this.imageWidth - 8
                && mouseY >= this.topPos + 52 && mouseY <= this.topPos + 190) {
            this.scroll = Math.max(0, Math.min(this.maxScroll(), this.scroll - (int) Math.signum(scrollY) * 12));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        // Tabs are drawn in enum order at the fixed x offsets stored in Tab. A hidden Cargo tab
        // leaves an empty gap rather than shifting the others.
        for (Tab tab : Tab.values()) {
            if (tab == Tab.CARGO && !this.menu.cargoAvailable()) {
                continue;
            }
            int x = this.leftPos + tab.x;
            int y = this.topPos + 34;
            boolean active = tab == this.activeTab;
            // tabAt also skips the hidden Cargo tab, so hover highlighting and clicks agree with
            // what is drawn.
            boolean hovered = this.tabAt(mouseX, mouseY) == tab;
            // Active takes priority over hovered, and hovered over the plain fill.
            graphics.fill(x, y, x + tab.width, y + 16, active ? 0xFF5A3D16 : hovered ? 0xFF383A3D : 0xFF242629);
            graphics.renderOutline(x, y, tab.width, 16, active ? PANEL_EDGE : 0xFF4B4D51);
            graphics.drawString(this.font, tab.label, x + 6, y + 4, active ? TEXT : MUTED, false);
        }
    }

    private void renderCargo(GuiGraphics graphics) {
        graphics.drawString(this.font, "Cargo Manifest", this.leftPos + 14, this.topPos + 58, MUTED, false);
        // This counts containers, while the grid below shows item stacks, so the two numbers can
        // differ.
        graphics.drawString(this.font, this.menu.cargoEntries().size() + " containers", this.leftPos + this.imageWidth - 82, this.topPos + 58, MUTED, false);

        int manifestX = this.leftPos + 14;
        int manifestY = this.topPos + 73;
        int manifestWidth = this.imageWidth - 28;
        // The manifest box is 60 px tall. The slot grid starts 8 px inside it and is clipped to 56
        // px, enough for about three rows of 18 px.
        int manifestHeight = 60;
        graphics.fill(manifestX, manifestY, manifestX + manifestWidth, manifestY + manifestHeight, 0xFF151719);
        graphics.renderOutline(manifestX, manifestY, manifestWidth, manifestHeight, 0xFF4B4D51);

        if (this.menu.cargoEntries().isEmpty()) {
            graphics.drawWordWrap(this.font, Component.literal("Subgrid detected. No cargo containers found yet."), manifestX + 8, manifestY + 16, manifestWidth - 16, MUTED);
        } else {
            this.renderCargoManifestSlots(graphics, manifestX + 8, manifestY + 8);
        }
        this.renderPlayerInventoryPane(graphics);
    }

    /**
     * Lays out the display slots in 15 columns of 18 px and shifts them up by scroll. Indices past
     * the stack list draw only an empty frame; cargoDisplaySlotCount adds that one placeholder
     * when containers still have free slots.
     */
    private void renderCargoManifestSlots(GuiGraphics graphics, int x, int y) {
        int columns = 15;
        int stackCount = this.menu.cargoStackEntries().size();
        // The clip is 15 × 18 = 270 px wide plus 2 px each side, so partly scrolled rows are cut
        // at the grid edge.
        graphics.enableScissor(x - 2, y - 2, x + (columns * 18) + 2, y + 56);
        for (int i = 0; i < this.cargoDisplaySlotCount(); i++) {
            int col = i % columns;
            int row = i / columns;
            int slotX = x + col * 18;
            int slotY = y + row * 18 - this.scroll;
            // Rows more than one slot above or below the clip are skipped; the scissor trims the
            // partly visible ones.
            if (slotY < y - 18 || slotY > y + 56) {
                continue;
            }
            graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF242629);
            graphics.renderOutline(slotX, slotY, 16, 16, 0xFF383A3D);
            if (i < stackCount) {
                RivetMenu.CargoStackEntry entry = this.menu.cargoStackEntries().get(i);
                graphics.renderItem(entry.displayStack(), slotX, slotY);
                this.renderCargoCount(graphics, countLabel(entry.count()), slotX, slotY);
            }
        }
        graphics.disableScissor();
    }

    private void renderCargoCount(GuiGraphics graphics, String label, int slotX, int slotY) {
        // Blank labels and a count of one are not drawn, like vanilla stack counts.
        if (label.isBlank() || "1".equals(label)) {
            return;
        }
        float scale = 0.7F;
        int textWidth = this.font.width(label);
        // Because the pose is scaled by 0.7, screen coordinates are divided by the scale. This
        // right-aligns the label at slotX + 17. For example, a 12 px wide label becomes 8.4 px on
        // screen, so its left edge sits at slotX + 8.6.
        float x = (slotX + 17 - textWidth * scale) / scale;
        float y = (slotY + 13) / scale;
        graphics.pose().pushPose();
        // Moving forward in depth puts the text over the item icon that was rendered just before.
        graphics.pose().translate(0.0F, 0.0F, 250.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(this.font, label, (int) x, (int) y, 0xFFFFFFFF, true);
        graphics.pose().popPose();
    }

    /**
     * Draws the owner and cargo totals either side of a 4 × 9 grid of empty slot frames. The grid
     * is centred at (330 − 178) / 2 = 76 px from the left, and the frames draw no items
     * themselves.
     */
    private void renderPlayerInventoryPane(GuiGraphics graphics) {
        int paneWidth = 178;
        int paneHeight = 80;
        int x = this.leftPos + (this.imageWidth - paneWidth) / 2;
        int y = this.topPos + 145;
        graphics.drawString(this.font, "Owner", this.leftPos + 14, y + 6, MUTED, false);
        graphics.drawString(this.font, this.trimToWidth(this.menu.ownerName(), 54), this.leftPos + 14, y + 18, TEXT, false);
        graphics.drawString(this.font, "Cargo", this.leftPos + this.imageWidth - 70, y + 6, MUTED, false);
        // Sums item counts across all containers, unlike the container count in the header.
        graphics.drawString(this.font, this.cargoItemCount() + " items", this.leftPos + this.imageWidth - 70, y + 18, TEXT, false);
        graphics.drawString(this.font, "Inventory", x, y - 12, MUTED, false);
        graphics.fill(x, y, x + paneWidth, y + paneHeight, 0xFF151719);
        graphics.renderOutline(x, y, paneWidth, paneHeight, 0xFF4B4D51);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                int slotX = x + 8 + col * 18;
                int slotY = y + 8 + row * 18;
                graphics.fill(slotX, slotY, slotX + 16, slotY + 16, 0xFF242629);
                graphics.renderOutline(slotX, slotY, 16, 16, 0xFF383A3D);
            }
        }
    }

    /**
     * Draws the accepted contract list on the left and the selected contract's details on the
     * right. The empty case returns early, so the code below can index the list safely.
     */
    private void renderAccepted(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, "Accepted", this.leftPos + 14, this.topPos + 58, MUTED, false);
        if (this.menu.acceptedEntries().isEmpty()) {
            graphics.drawWordWrap(this.font, Component.literal("No accepted contracts."), this.leftPos + 16, this.topPos + 80, 108, MUTED);
            graphics.drawString(this.font, "Contract Details", this.leftPos + 154, this.topPos + 58, MUTED, false);
            return;
        }

        // Rows are clipped to the list column and scroll with listScroll.
        graphics.enableScissor(this.leftPos + 14, this.topPos + 74, this.leftPos + 130, this.topPos + 222);
        for (int i = 0; i < this.menu.acceptedEntries().size(); i++) {
            RivetMenu.AcceptedEntry entry = this.menu.acceptedEntries().get(i);
            // Row geometry (34 px step, 29 px height, starting at topPos + 74 less listScroll)
            // must match rowAt and the icon hit tests.
            int y = this.topPos + 74 + i * ROW_STEP - this.listScroll;
            graphics.fill(this.leftPos + 14, y, this.leftPos + 130, y + 29,
                    i == this.selectedIndex ? 0xFF5A3D16 : this.rowAt(mouseX, mouseY) == i ? 0xFF383A3D : PANEL_SOFT);
            graphics.renderOutline(this.leftPos + 14, y, 116, 29, i == this.selectedIndex ? PANEL_EDGE : 0xFF4B4D51);
            // The box around the icon is outlined in the accent colour only when JEI is available,
            // marking it as clickable.
            this.renderRecipeIconBox(graphics, this.leftPos + 18, y + 6);
            ItemStack display = stackFor(entry.itemId());
            graphics.renderItem(display, this.leftPos + 18, y + 6);
            graphics.renderItemDecorations(this.font, display, this.leftPos + 18, y + 6);
            graphics.drawString(this.font, this.trimToWidth(entry.corporationName(), 80), this.leftPos + 40, y + 5, 0xFF000000 | dyeRgb(entry.primaryColor()), false);
            // Salvage leads have no delivery progress, so a label replaces the delivered/requested
            // count.
            graphics.drawString(this.font, entry.kind() == ContractKind.SALVAGE_LEAD ? "Salvage lead" : entry.deliveredCount() + "/" + entry.requestedCount(), this.leftPos + 40, y + 17, MUTED, false);
        }
        graphics.disableScissor();

        // Math.min keeps the index valid if the list shrank since the last clampSelection; the
        // early return above guarantees size is at least 1.
        RivetMenu.AcceptedEntry selected = this.menu.acceptedEntries().get(Math.min(this.selectedIndex, this.menu.acceptedEntries().size() - 1));
        graphics.drawString(this.font, "Contract Details", this.leftPos + 154, this.topPos + 58, MUTED, false);
        graphics.enableScissor(this.leftPos + 148, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        // The detail pane scrolls by scroll and is clipped to topPos + 70 through topPos + 192.
        int y = this.topPos + 78 - this.scroll;
        graphics.drawString(this.font, this.trimToWidth(selected.corporationName(), 150), this.leftPos + 156, y, 0xFF000000 | dyeRgb(selected.primaryColor()), false);
        y += 12;
        graphics.drawString(this.font, this.trimToWidth(selected.depotName(), 150), this.leftPos + 156, y, MUTED, false);
        y += 18;
        // After the two steps of 12 and 18 px the icon sits at topPos + 108 − scroll, the position
        // the recipe icon hit tests use.
        this.renderRecipeIconBox(graphics, this.leftPos + 156, y);
        ItemStack display = stackFor(selected.itemId());
        graphics.renderItem(display, this.leftPos + 156, y);
        graphics.renderItemDecorations(this.font, display, this.leftPos + 156, y);
        graphics.drawString(this.font, this.trimToWidth(entryTitle(selected), 118), this.leftPos + 180, y + 2, TEXT, false);
        y += 26;
        if (selected.kind() == ContractKind.SALVAGE_LEAD) {
            // A fixed 46 px is reserved for the wrapped description before the next line.
            graphics.drawWordWrap(this.font, Component.literal(salvageDescription(selected)), this.leftPos + 156, y, 150, TEXT);
            y += 46;
            graphics.drawString(this.font, "Type: " + selected.placementLabel(), this.leftPos + 156, y, MUTED, false);
            y += 12;
            graphics.drawString(this.font, "Map scale: " + selected.mapScale(), this.leftPos + 156, y, MUTED, false);
            y += 12;
            graphics.drawString(this.font, "Cost:", this.leftPos + 156, y + 5, TEXT, false);
            // The coin display is given 94 px of width, and y then advances by the renderer's
            // fixed height plus 4 px.
            CoinRewardRenderer.render(graphics, this.font, selected.priceSpurs(), this.leftPos + 194, y, 94);
            y += CoinRewardRenderer.height() + 4;
            graphics.drawString(this.font, "No reward or reputation change.", this.leftPos + 156, y, DISABLED, false);
        } else {
            // Every kind other than salvage lead uses the delivery layout.
            graphics.drawWordWrap(this.font, Component.literal("Deliver " + selected.requestedCount() + "x " + selected.itemDisplayName()), this.leftPos + 156, y, 150, TEXT);
            y += 32;
            graphics.drawString(this.font, "Progress: " + selected.deliveredCount() + "/" + selected.requestedCount(), this.leftPos + 156, y, TEXT, false);
            y += 14;
            graphics.drawString(this.font, "Reward:", this.leftPos + 156, y + 5, TEXT, false);
            CoinRewardRenderer.render(graphics, this.font, selected.rewardEstimate(), this.leftPos + 204, y, 94);
            y += CoinRewardRenderer.height() + 4;
            graphics.drawString(this.font, "Reputation: +" + selected.reputationEstimate(), this.leftPos + 156, y, TEXT, false);
            y += 14;
            graphics.drawString(this.font, "Submit requires assigned depot bounds.", this.leftPos + 156, y, DISABLED, false);
        }
        graphics.disableScissor();
    }

    /**
     * Rows are 22 px tall on a 26 px step, which matches the 26 px per entry used by maxScroll
     * with its 104 px view.
     */
    private void renderReputation(GuiGraphics graphics) {
        graphics.drawString(this.font, "Reputation", this.leftPos + 14, this.topPos + 58, MUTED, false);
        graphics.drawWordWrap(this.font, Component.literal("All registered corporation standings."), this.leftPos + 16, this.topPos + 80, 108, MUTED);
        graphics.drawString(this.font, "Corporations", this.leftPos + 154, this.topPos + 58, MUTED, false);
        graphics.enableScissor(this.leftPos + 148, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        int y = this.topPos + 78 - this.scroll;
        for (RivetMenu.ReputationEntry entry : this.menu.reputationEntries()) {
            // The standing is shown as plain text at a fixed x near the right edge.
            this.renderCorpRow(graphics, entry.displayName(), entry.primaryColor(), entry.secondaryColor(), String.valueOf(entry.reputation()), y);
            y += 26;
        }
        graphics.disableScissor();
    }

    /**
     * The left list shows corporations derived from the depot entries, and the right pane lists
     * only the depots of the selected corporation.
     */
    private void renderDepots(GuiGraphics graphics, int mouseX, int mouseY) {
        List<CorpChoice> corps = this.depotCorporations();
        graphics.drawString(this.font, "Corporations", this.leftPos + 14, this.topPos + 58, MUTED, false);
        if (corps.isEmpty()) {
            graphics.drawWordWrap(this.font, Component.literal("No discovered depots yet."), this.leftPos + 16, this.topPos + 80, 108, MUTED);
            graphics.drawString(this.font, "Discovered Depots", this.leftPos + 154, this.topPos + 58, MUTED, false);
            return;
        }

        graphics.enableScissor(this.leftPos + 14, this.topPos + 74, this.leftPos + 130, this.topPos + 222);
        for (int i = 0; i < corps.size(); i++) {
            CorpChoice corp = corps.get(i);
            int y = this.topPos + 74 + i * ROW_STEP - this.listScroll;
            // Corporation rows use the secondary dye as background and the primary dye for the
            // name.
            graphics.fill(this.leftPos + 14, y, this.leftPos + 130, y + 25, 0xFF000000 | dyeRgb(corp.secondaryColor()));
            graphics.renderOutline(this.leftPos + 14, y, 116, 25, i == this.selectedIndex ? PANEL_EDGE : 0xFF4B4D51);
            graphics.drawString(this.font, this.trimToWidth(corp.name(), 100), this.leftPos + 20, y + 8, 0xFF000000 | dyeRgb(corp.primaryColor()), false);
        }
        graphics.disableScissor();

        // The clamp guards against a corporation list that shrank since the last tick.
        CorpChoice selected = corps.get(Math.min(this.selectedIndex, corps.size() - 1));
        graphics.drawString(this.font, "Discovered Depots", this.leftPos + 154, this.topPos + 58, MUTED, false);
        graphics.enableScissor(this.leftPos + 148, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        int y = this.topPos + 78 - this.scroll;
        // The filtered list is rebuilt every frame, and maxScroll counts the same filter to bound
        // the pane.
        for (RivetMenu.DepotEntry depot : this.menu.depotEntries().stream()
                .filter(entry -> entry.corpId().equals(selected.corpId()))
                .toList()) {
            graphics.fill(this.leftPos + 156, y, this.leftPos + this.imageWidth - 22, y + 30, 0xFF000000 | dyeRgb(depot.secondaryColor()));
            graphics.renderOutline(this.leftPos + 156, y, this.imageWidth - 178, 30, 0xFF4B4D51);
            graphics.drawString(this.font, this.trimToWidth(depot.depotName(), 126), this.leftPos + 162, y + 4, 0xFF000000 | dyeRgb(depot.primaryColor()), false);
            graphics.drawString(this.font, depot.x() + ", " + depot.y() + ", " + depot.z(), this.leftPos + 162, y + 17, TEXT, false);
            y += ROW_STEP;
        }
        graphics.disableScissor();
    }

    /**
     * Shared layout for reputation rows: the secondary dye fills the background, the primary dye
     * colours the name, and the value sits at a fixed x of 50 px from the right edge.
     */
    private void renderCorpRow(GuiGraphics graphics, String name, String primary, String secondary, String value, int y) {
        // dyeRgb returns RGB only, so OR-ing in 0xFF000000 makes the colour opaque.
        graphics.fill(this.leftPos + 156, y, this.leftPos + this.imageWidth - 22, y + 22, 0xFF000000 | dyeRgb(secondary));
        graphics.renderOutline(this.leftPos + 156, y, this.imageWidth - 178, 22, 0xFF4B4D51);
        graphics.drawString(this.font, this.trimToWidth(name, 114), this.leftPos + 162, y + 5, 0xFF000000 | dyeRgb(primary), false);
        graphics.drawString(this.font, value, this.leftPos + this.imageWidth - 50, y + 5, TEXT, false);
    }

    /**
     * Does nothing unless selectedIndex is inside the accepted list. Otherwise it sends that
     * entry's contract ID with the given action.
     */
    private void sendAcceptedAction(ContractSlipActionPayload.Action action) {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.acceptedEntries().size()) {
            return;
        }
        PacketDistributor.sendToServer(new ContractSlipActionPayload(this.menu.acceptedEntries().get(this.selectedIndex).contractId(), action));
    }

    private void sendSelectedPrimaryAction() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.menu.acceptedEntries().size()) {
            return;
        }
        RivetMenu.AcceptedEntry entry = this.menu.acceptedEntries().get(this.selectedIndex);
        // Salvage leads get a map reprint; every other kind is submitted.
        this.sendAcceptedAction(entry.kind() == ContractKind.SALVAGE_LEAD
                ? ContractSlipActionPayload.Action.REPRINT_MAP
                : ContractSlipActionPayload.Action.SUBMIT);
    }

    /**
     * A left click moves a whole stack and a right click moves one item. With an empty cursor over
     * a stack, a pickup is sent with that stack's key. With something carried anywhere inside the
     * manifest box, a placement is sent with a null key. It returns false otherwise, so
     * mouseClicked falls through to super.
     */
    private boolean handleCargoClick(double mouseX, double mouseY, int button) {
        if (button != 0 && button != 1) {
            return false;
        }
        // getCarried is the stack held on the mouse cursor, and it decides between pickup and
        // placement.
        boolean carriedEmpty = this.menu.getCarried().isEmpty();
        RivetCargoActionPayload.Amount amount = button == 1
                ? RivetCargoActionPayload.Amount.ONE
                : RivetCargoActionPayload.Amount.STACK;
        RivetMenu.CargoStackEntry cargoStack = this.cargoStackAt(mouseX, mouseY);
        if (carriedEmpty && cargoStack != null) {
            PacketDistributor.sendToServer(new RivetCargoActionPayload(
                    this.menu.containerId,
                    this.menu.rivetPos(),
                    RivetCargoActionPayload.Action.PICKUP_CARGO,
                    amount,
                    -1,
                    cargoStack.key()));
            return true;
        }
        // Placement accepts any point inside the manifest box, including padding and empty slots,
        // not only a specific slot.
        if (!carriedEmpty && this.insideCargoManifest(mouseX, mouseY)) {
            PacketDistributor.sendToServer(new RivetCargoActionPayload(
                    this.menu.containerId,
                    this.menu.rivetPos(),
                    RivetCargoActionPayload.Action.PLACE_CARGO,
                    amount,
                    -1,
                    null));
            return true;
        }
        return false;
    }

    /**
     * Opens JEI for the item of an accepted contract when its list icon or its detail-pane icon is
     * clicked. Clicking a row icon also selects that row. Salvage leads never open a recipe.
     */
    private boolean openRecipeFromAcceptedIcon(double mouseX, double mouseY) {
        if (!JeiRecipeLookup.isAvailable() || this.menu.acceptedEntries().isEmpty()) {
            return false;
        }
        int row = this.rowAt(mouseX, mouseY);
        if (row >= 0 && row < this.menu.acceptedEntries().size()) {
            int iconX = this.leftPos + 18;
            // Row top plus 6 matches the icon offset drawn in renderAccepted.
            int iconY = this.topPos + 74 + row * ROW_STEP - this.listScroll + 6;
            if (inside(mouseX, mouseY, iconX, iconY, 16, 16) && this.menu.acceptedEntries().get(row).kind() != ContractKind.SALVAGE_LEAD) {
                this.selectedIndex = row;
                this.updateButtons();
                JeiRecipeLookup.showRecipesFor(stackFor(this.menu.acceptedEntries().get(row).itemId()));
                return true;
            }
        }

        int detailIconX = this.leftPos + 156;
        // Must match the detail icon position in renderAccepted (topPos + 78 + 12 + 18) and shift
        // with the same scroll offset. It only counts below the top of the detail scissor area.
        int detailIconY = this.topPos + 108 - this.scroll;
        RivetMenu.AcceptedEntry selected = this.menu.acceptedEntries()
                .get(Math.min(this.selectedIndex, this.menu.acceptedEntries().size() - 1));
        // The detail icon is tested against the current selection, which can differ from the row
        // under the pointer.
        if (mouseY >= this.topPos + 70 && inside(mouseX, mouseY, detailIconX, detailIconY, 16, 16) && selected.kind() != ContractKind.SALVAGE_LEAD) {
            JeiRecipeLookup.showRecipesFor(stackFor(selected.itemId()));
            return true;
        }
        return false;
    }

    /**
     * The hint also shows when JEI is missing, telling the player why the icon does nothing.
     */
    private void renderRecipeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.activeTab != Tab.ACCEPTED || !this.isOverAcceptedRecipeIcon(mouseX, mouseY)) {
            return;
        }
        graphics.renderTooltip(this.font,
                Component.literal(JeiRecipeLookup.isAvailable() ? "Show recipe" : "JEI not installed"),
                mouseX,
                mouseY);
    }

    /**
     * Uses the same icon geometry as openRecipeFromAcceptedIcon but skips the JEI check, so the
     * tooltip can explain its absence. When the pointer is on a list row, only that row's icon
     * counts.
     */
    private boolean isOverAcceptedRecipeIcon(double mouseX, double mouseY) {
        int row = this.rowAt(mouseX, mouseY);
        if (row >= 0 && row < this.menu.acceptedEntries().size()) {
            return this.menu.acceptedEntries().get(row).kind() != ContractKind.SALVAGE_LEAD
                    && inside(mouseX, mouseY, this.leftPos + 18, this.topPos + 74 + row * ROW_STEP - this.listScroll + 6, 16, 16);
        }
        // With no entries there is no selected contract, so the detail icon cannot be hovered.
        if (this.menu.acceptedEntries().isEmpty()) {
            return false;
        }
        RivetMenu.AcceptedEntry selected = this.menu.acceptedEntries()
                .get(Math.min(this.selectedIndex, this.menu.acceptedEntries().size() - 1));
        return selected.kind() != ContractKind.SALVAGE_LEAD && mouseY >= this.topPos + 70
                && inside(mouseX, mouseY, this.leftPos + 156, this.topPos + 108 - this.scroll, 16, 16);
    }

    private void renderRecipeIconBox(GuiGraphics graphics, int x, int y) {
        // The 20 × 20 outline leaves a 2 px margin around the 16 px item icon.
        graphics.renderOutline(x - 2, y - 2, 20, 20, JeiRecipeLookup.isAvailable() ? PANEL_EDGE : 0xFF4B4D51);
    }

    private int rowAt(double mouseX, double mouseY) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        // The bounds are the left list column and its clip area, the same rectangle used by the
        // scissor in renderAccepted and renderDepots.
        if (x < this.leftPos + 14 || x > this.leftPos + 130 || y < this.topPos + 74 || y >= this.topPos + 222) {
            return -1;
        }
        // Rows start every ROW_STEP (34) px but are only 29 px tall, so the 5 px gaps return -1.
        // For example, with no list scroll, y = topPos + 104 gives row 0, but that is past rowY +
        // 29, so the result is -1. There is no row cap, so callers must check against their list
        // size. The early return above keeps y - origin non-negative, so integer division never
        // rounds toward a wrong row.
        int row = (y - (this.topPos + 74) + this.listScroll) / ROW_STEP;
        int rowY = this.topPos + 74 + row * ROW_STEP - this.listScroll;
        return y <= rowY + 29 ? row : -1;
    }

    /**
     * Both ends of the 16 px strip and each tab's x range are inclusive. For example, leftPos + 65
     * falls in Accepted (60 to 122), and leftPos + 59 lies in the gap after Cargo and returns
     * null.
     */
    private Tab tabAt(double mouseX, double mouseY) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        if (y < this.topPos + 34 || y > this.topPos + 50) {
            return null;
        }
        for (Tab tab : Tab.values()) {
            if (tab == Tab.CARGO && !this.menu.cargoAvailable()) {
                continue;
            }
            if (x >= this.leftPos + tab.x && x <= this.leftPos + tab.x + tab.width) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Submit shows only on the Accepted tab with a valid selection. Forfeit shows on the Accepted
     * tab even with nothing selected, but is then inactive. Sort shows only on the Cargo tab.
     */
    private void updateButtons() {
        this.syncPlayerInventorySlotVisibility();
        boolean acceptedSelected = this.activeTab == Tab.ACCEPTED
                && this.selectedIndex >= 0
                && this.selectedIndex < this.menu.acceptedEntries().size();
        if (this.submitButton != null) {
            boolean itemFulfillmentSelected = acceptedSelected
                    && this.menu.acceptedEntries().get(this.selectedIndex).kind() == ContractKind.ITEM_FULFILLMENT;
            // This flag covers every kind other than ITEM_FULFILLMENT, while the forfeit block
            // below tests SALVAGE_LEAD directly.
            boolean salvageLeadSelected = acceptedSelected && !itemFulfillmentSelected;
            this.submitButton.setMessage(Component.literal(salvageLeadSelected ? "Reprint" : "Submit"));
            this.submitButton.visible = acceptedSelected;
            // The two flags split acceptedSelected between them, so Submit is active exactly when
            // it is visible.
            this.submitButton.active = itemFulfillmentSelected || salvageLeadSelected;
        }
        if (this.forfeitButton != null) {
            boolean salvageLeadSelected = acceptedSelected
                    && this.menu.acceptedEntries().get(this.selectedIndex).kind() == ContractKind.SALVAGE_LEAD;
            this.forfeitButton.setMessage(Component.literal(salvageLeadSelected ? "Delete" : "Forfeit"));
            this.forfeitButton.visible = this.activeTab == Tab.ACCEPTED;
            this.forfeitButton.active = acceptedSelected;
        }
        if (this.sortButton != null) {
            this.sortButton.visible = this.activeTab == Tab.CARGO;
            this.sortButton.active = this.menu.cargoAvailable();
        }
    }

    private void syncPlayerInventorySlotVisibility() {
        // The player inventory slots exist only on the Cargo tab; the other tabs draw over that
        // area. It is called on construction, on tab switches and from updateButtons, which
        // containerTick calls every tick.
        this.menu.setPlayerInventorySlotsVisible(this.activeTab == Tab.CARGO);
    }

    private void clampSelection() {
        // The list scroll follows a shrunken list. Otherwise only selectedIndex is clamped here;
        // the detail scroll is reset only when the active list is empty.
        this.listScroll = Math.min(this.listScroll, this.maxListScroll());
        // On the Cargo and Reputation tabs the index is not shown, but it is still kept inside the
        // tab's list.
        int size = switch (this.activeTab) {
            case CARGO -> this.cargoDisplaySlotCount();
            case ACCEPTED -> this.menu.acceptedEntries().size();
            case REPUTATION -> this.menu.reputationEntries().size();
            case DEPOTS -> this.depotCorporations().size();
        };
        // An empty list selects 0 and resets the detail scroll, so the pane starts at the top when
        // entries appear again.
        if (size <= 0) {
            this.selectedIndex = 0;
            this.scroll = 0;
            return;
        }
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex >= size) {
            this.selectedIndex = size - 1;
        }
    }

    private int cargoSlots() {
        // Totals slot capacity across all containers, used to detect free space.
        return this.menu.cargoEntries().stream().mapToInt(RivetMenu.CargoEntry::slots).sum();
    }

    private int cargoOccupiedSlots() {
        return this.menu.cargoEntries().stream().mapToInt(RivetMenu.CargoEntry::occupiedSlots).sum();
    }

    private int cargoItemCount() {
        return this.menu.cargoEntries().stream().mapToInt(RivetMenu.CargoEntry::itemCount).sum();
    }

    /**
     * Adds one placeholder slot when containers have free capacity. For example, containers with
     * 27 slots, 5 of them occupied, holding 5 stacks give 6 display slots.
     */
    private int cargoDisplaySlotCount() {
        int stackCount = this.menu.cargoStackEntries().size();
        if (!this.menu.cargoEntries().isEmpty() && this.cargoSlots() > this.cargoOccupiedSlots()) {
            return stackCount + 1;
        }
        return stackCount;
    }

    private int maxScroll() {
        if (this.activeTab == Tab.CARGO) {
            // The row count is rounded up. For example, 31 slots need 3 rows, so 54 − 54 = 0,
            // while 46 slots need 4 rows and allow 18 px.
            int rows = (this.cargoDisplaySlotCount() + 14) / 15;
            return Math.max(0, rows * 18 - 54);
        }
        if (this.activeTab == Tab.REPUTATION) {
            // Rows are 26 px and the pane shows 104 px, so five entries fit without scrolling.
            return Math.max(0, this.menu.reputationEntries().size() * 26 - 104);
        }
        if (this.activeTab == Tab.DEPOTS && !this.depotCorporations().isEmpty()) {
            // Only the selected corporation's depots count, the same filter renderDepots applies.
            ResourceLocation corpId = this.depotCorporations().get(Math.min(this.selectedIndex, this.depotCorporations().size() - 1)).corpId();
            int depotCount = (int) this.menu.depotEntries().stream().filter(entry -> entry.corpId().equals(corpId)).count();
            return Math.max(0, depotCount * ROW_STEP - 104);
        }
        if (this.activeTab == Tab.ACCEPTED && !this.menu.acceptedEntries().isEmpty()) {
            // The Accepted detail pane gets a fixed 84 px range, whatever the selected contract
            // holds.
            return 84;
        }
        return 0;
    }

    /**
     * The row list shows 148 px (topPos + 74 to + 222); the 5 px gap after the last row is dropped.
     */
    private int maxListScroll() {
        int rows = this.activeTab == Tab.ACCEPTED ? this.menu.acceptedEntries().size()
                : this.activeTab == Tab.DEPOTS ? this.depotCorporations().size() : 0;
        // For example, 6 accepted entries give 6 × 34 − 5 − 148 = 51 px of list scroll.
        return Math.max(0, rows * ROW_STEP - 5 - 148);
    }

    /**
     * Builds one choice per corporation ID in first-seen order, taking the name and colours from
     * the first depot with that ID. The result is rebuilt on every call.
     */
    private List<CorpChoice> depotCorporations() {
        Map<ResourceLocation, CorpChoice> corps = new LinkedHashMap<>();
        for (RivetMenu.DepotEntry depot : this.menu.depotEntries()) {
            corps.putIfAbsent(depot.corpId(), new CorpChoice(depot.corpId(), depot.corporationName(), depot.primaryColor(), depot.secondaryColor()));
        }
        return List.copyOf(corps.values());
    }

    private static ItemStack stackFor(ResourceLocation itemId) {
        // BuiltInRegistries.ITEM returns air for an unknown ID, and paper is shown instead so the
        // slot is never empty.
        Item item = BuiltInRegistries.ITEM.get(itemId);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    private void renderCargoTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.activeTab != Tab.CARGO) {
            return;
        }
        RivetMenu.CargoStackEntry entry = this.cargoStackAt(mouseX, mouseY);
        if (entry != null) {
            // Only real stacks get a tooltip; cargoStackAt returns null on the placeholder slot.
            graphics.renderTooltip(this.font, List.of(
                    Component.literal(entry.displayName()).getVisualOrderText(),
                    Component.literal(entry.count() + " available").getVisualOrderText()), mouseX, mouseY);
        }
    }

    /**
     * The grid origin leftPos + 22, topPos + 81 is the manifest box plus the 8 px padding,
     * matching renderCargoManifestSlots. Adding scroll before dividing maps the point to a content
     * row. For example, a point 40 px right and 10 px down with scroll 18 gives column 2, row 1,
     * index 17. The 2 px gaps between slots count toward the slot on their left or above.
     */
    private RivetMenu.CargoStackEntry cargoStackAt(double mouseX, double mouseY) {
        int x = this.leftPos + 22;
        int y = this.topPos + 81;
        int columns = 15;
        if (mouseX < x || mouseX >= x + columns * 18 || mouseY < y || mouseY >= y + 56) {
            return null;
        }
        int col = ((int) mouseX - x) / 18;
        int row = ((int) mouseY - y + this.scroll) / 18;
        int index = row * columns + col;
        if (index < 0 || index >= this.menu.cargoStackEntries().size()) {
            return null;
        }
        return this.menu.cargoStackEntries().get(index);
    }

    private boolean insideCargoManifest(double mouseX, double mouseY) {
        // This is the full 60 px manifest box, padding included, as drawn in renderCargo.
        return inside(mouseX, mouseY, this.leftPos + 14, this.topPos + 73, this.imageWidth - 28, 60);
    }

    /**
     * Uses integer division, so 1,999 shows as "1k" and 2,500,000 as "2m". Anything below 1,000,
     * zero and negatives included, is printed as is.
     */
    private static String countLabel(int count) {
        if (count < 1_000) {
            return String.valueOf(count);
        }
        if (count < 1_000_000) {
            return (count / 1_000) + "k";
        }
        if (count < 1_000_000_000) {
            return (count / 1_000_000) + "m";
        }
        return (count / 1_000_000_000) + "b";
    }

    private static String entryTitle(RivetMenu.AcceptedEntry entry) {
        // A non-blank server title wins; otherwise a label is chosen by kind.
        if (!entry.title().isBlank()) {
            return entry.title();
        }
        return entry.kind() == ContractKind.SALVAGE_LEAD ? "Salvage Lead" : "Item Fulfillment Contract";
    }

    private static String salvageDescription(RivetMenu.AcceptedEntry entry) {
        // Falls back from the long description to the short one, then to fixed text.
        if (!entry.longDescription().isBlank()) {
            return entry.longDescription();
        }
        return entry.shortDescription().isBlank() ? "Purchased map lead to a salvage wreck." : entry.shortDescription();
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Left and top edges are inclusive and right and bottom exclusive, unlike rowAt and tabAt,
        // which include their right edge.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private String trimToWidth(String text, int maxWidth) {
        // The width of "..." is subtracted first so the cut text plus the ellipsis still fits
        // maxWidth.
        return this.font.width(text) <= maxWidth ? text : this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
    }

    /**
     * Maps a dye name to RGB with no alpha byte; callers add opaque alpha. Any name not listed
     * gets the same colour as light_gray.
     */
    private static int dyeRgb(String dyeName) {
        return switch (dyeName) {
            case "white" -> 0xF9FFFE;
            case "orange" -> 0xF9801D;
            case "magenta" -> 0xC74EBD;
            case "light_blue" -> 0x3AB3DA;
            case "yellow" -> 0xFED83D;
            case "lime" -> 0x80C71F;
            case "pink" -> 0xF38BAA;
            case "gray" -> 0x474F52;
            case "light_gray" -> 0x9D9D97;
            case "cyan" -> 0x169C9C;
            case "purple" -> 0x8932B8;
            case "blue" -> 0x3C44AA;
            case "brown" -> 0x835432;
            case "green" -> 0x5E7C16;
            case "red" -> 0xB02E26;
            case "black" -> 0x1D1D21;
            default -> 0x9D9D97;
        };
    }

    /**
     * Each tab's x is an offset from leftPos and width is its clickable span. Declaration order is
     * both the drawing order and the hit test order.
     */
    private enum Tab {
        CARGO("Cargo", 10, 48),
        ACCEPTED("Accepted", 60, 62),
        REPUTATION("Reputation", 124, 74),
        DEPOTS("Depots", 200, 56);

        private final String label;
        private final int x;
        private final int width;

        Tab(String label, int x, int width) {
            this.label = label;
            this.x = x;
            this.width = width;
        }
    }

    /**
     * One entry in the Depots tab's left list, keyed by corporation ID, with the name and colours
     * taken from the first depot seen for it.
     */
    private record CorpChoice(ResourceLocation corpId, String name, String primaryColor, String secondaryColor) {
    }
}
