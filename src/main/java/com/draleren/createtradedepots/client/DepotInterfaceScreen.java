/*
 * A container screen for one trade depot. It draws a header with the corporation and depot names,
 * the accepted count and the bank balance, then a strip of tabs. Below the tabs sits either an
 * author panel or a scrollable contract list with a detail pane beside it, both fed from the
 * menu's synced lists. Clicks pick a tab or a row, or open a JEI recipe from an item icon. The
 * three buttons send accept, submit/reprint and forfeit payloads to the server. activeTab,
 * selectedIndex and the two scroll offsets are shared by drawing, hit testing and button state,
 * and containerTick clamps them every tick.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.contract.ContractKind;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.depot.DepotInterfaceMenu;
import com.draleren.createtradedepots.integration.jei.JeiRecipeLookup;
import com.draleren.createtradedepots.network.AcceptDepotContractPayload;
import com.draleren.createtradedepots.network.ContractSlipActionPayload;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DepotInterfaceScreen extends AbstractContainerScreen<DepotInterfaceMenu> {
    /**
     * Colours are ARGB. The 0xEE alpha makes the main panel slightly translucent, while the other
     * colours are fully opaque.
     */
    private static final int PANEL_BG = 0xEE18191B;
    private static final int PANEL_EDGE = 0xFFB8852E;
    private static final int PANEL_SOFT = 0xFF303236;
    private static final int TEXT = 0xFFE8E0CE;
    private static final int MUTED = 0xFFB8AA91;
    private static final int DISABLED = 0xFF777269;
    private static final int WARNING = 0xFFFFB85C;
    /**
     * Rows start every 39 px but are drawn 34 px tall, which leaves a 5 px gap that rowAt treats
     * as no row.
     */
    private static final int ROW_STEP = 39;
    private static final int ROW_HEIGHT = 34;
    private static final int LIST_X = 14;
    private static final int LIST_Y = 74;
    private static final int LIST_WIDTH = 112;
    private static final int LIST_BOTTOM = 196;
    /**
     * Equals LIST_BOTTOM minus LIST_Y (196 - 74). Hit tests and maxListScroll use this height, and
     * the scissor uses LIST_BOTTOM, so they cover the same band.
     */
    private static final int LIST_VIEW_HEIGHT = 122;

    /**
     * x and width are pixel offsets from leftPos in the tab strip. Only enabled tabs react to
     * clicks. A future tab gets placeholder detail text. tabAt and renderTabs both skip SERVICES.
     */
    private enum Tab {
        AVAILABLE("Available", 10, 62, true, false, "Available Contracts", "Contract Details", "No open contract slots. Complete accepted contracts or return tomorrow."),
        ACCEPTED("Accepted", 74, 60, true, false, "Accepted Contracts", "Accepted Details", "No accepted contracts. Accept one from the Available tab."),
        REPUTATION("Reputation", 136, 74, true, false, "Reputation", "Reputation", "Reputation screen planned."),
        /**
         * AUTHOR's empty text stays blank because that tab draws renderAuthorPanel instead of the
         * contract column.
         */
        AUTHOR("Author", 212, 50, true, false, "Author", "Author", ""),
        SERVICES("Services", 264, 54, false, true, "Services", "Services", "Depot services planned.");

        private final String label;
        private final int x;
        private final int width;
        private final boolean enabled;
        private final boolean future;
        private final String columnTitle;
        private final String detailTitle;
        private final String emptyText;

        Tab(String label, int x, int width, boolean enabled, boolean future, String columnTitle, String detailTitle, String emptyText) {
            this.label = label;
            this.x = x;
            this.width = width;
            this.enabled = enabled;
            this.future = future;
            this.columnTitle = columnTitle;
            this.detailTitle = detailTitle;
            this.emptyText = emptyText;
        }
    }

    private Tab activeTab = Tab.AVAILABLE;
    /**
     * Index into currentEntries() for the active tab, or -1 when nothing is selected. Both lists
     * can change under it, so every reader checks it against the list size.
     */
    private int selectedIndex;
    /**
     * Pixel offset subtracted from the detail pane's start y, kept between 0 and
     * maxDetailScroll().
     */
    private int detailScroll;
    /**
     * Pixel offset subtracted from each row's y, kept between 0 and maxListScroll().
     */
    private int listScroll;
    private Button acceptButton;
    private Button submitButton;
    private Button forfeitButton;
    // Contract whose accept request was sent; blocks the accept button until it leaves the available list.
    private UUID paperworkContractId;

    public DepotInterfaceScreen(DepotInterfaceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 318;
        this.imageHeight = 232;
        // The screen opens on the Available tab, so the first available contract is preselected
        // when there is one.
        this.selectedIndex = menu.availableEntries().isEmpty() ? -1 : 0;
    }

    @Override
    protected void init() {
        super.init();
        // Button bounds depend on leftPos and topPos, which super.init() has just computed. The
        // accept button's area overlaps both the submit and forfeit areas, and updateButtons shows
        // them on different tabs so they never compete.
        this.acceptButton = Button
                .builder(Component.literal("Accept"), button -> acceptSelected())
                .bounds(this.leftPos + 208, this.topPos + 198, 82, 20)
                .build();
        this.submitButton = Button
                .builder(Component.literal("Submit"), button -> sendSelectedPrimaryAction())
                .bounds(this.leftPos + 166, this.topPos + 198, 58, 20)
                .build();
        this.forfeitButton = Button
                .builder(Component.literal("Forfeit"), button -> sendAcceptedAction(ContractSlipActionPayload.Action.FORFEIT))
                .bounds(this.leftPos + 230, this.topPos + 198, 58, 20)
                .build();
        this.addRenderableWidget(this.acceptButton);
        this.addRenderableWidget(this.submitButton);
        this.addRenderableWidget(this.forfeitButton);
        // Sets visibility and labels at once so the newly built buttons do not show their defaults
        // for a frame.
        updateButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        clampSelection();
        updateButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The vanilla slot tooltip is drawn first. The recipe-icon tooltip comes last so it is
        // painted over everything else.
        this.renderTooltip(graphics, mouseX, mouseY);
        renderRecipeTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_BG);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, PANEL_EDGE);
        // The Author tab gets one full-width dark panel. Every other tab gets a list column (x 8
        // to 132) and a detail column (x 140 to the right edge minus 8).
        if (activeTab == Tab.AUTHOR) {
            graphics.fill(this.leftPos + 8, this.topPos + 52, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 10, 0xFF202225);
        } else {
            graphics.fill(this.leftPos + 8, this.topPos + 52, this.leftPos + 132, this.topPos + this.imageHeight - 10, 0xFF202225);
            graphics.fill(this.leftPos + 140, this.topPos + 52, this.leftPos + this.imageWidth - 8, this.topPos + this.imageHeight - 10, 0xFF202225);
        }

        graphics.drawString(this.font, trimToWidth(this.menu.corporationName(), 150), this.leftPos + 10, this.topPos + 7, MUTED, false);
        // Placed at a fixed 88 px in from the right edge. The text is not measured.
        graphics.drawString(
                this.font,
                "Accepted " + this.menu.acceptedCount() + "/" + this.menu.maxOpen(),
                this.leftPos + this.imageWidth - 88,
                this.topPos + 7,
                MUTED,
                false
        );
        graphics.drawString(this.font, trimToWidth(this.menu.depotName(), 150), this.leftPos + 10, this.topPos + 19, TEXT, false);
        graphics.drawString(this.font, "Balance " + this.menu.bankBalanceSpurs() + " spurs", this.leftPos + this.imageWidth - 112, this.topPos + 19, TEXT, false);

        renderTabs(graphics, mouseX, mouseY);
        if (activeTab == Tab.AUTHOR) {
            renderAuthorPanel(graphics);
        } else {
            renderContractColumn(graphics, mouseX, mouseY);
            renderSelectedDetails(graphics);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && openRecipeFromRequirementIcon(mouseX, mouseY)) {
            return true;
        }
        Tab tab = tabAt(mouseX, mouseY);
        // Switching tabs resets the selection to the new list's first entry, or -1 if it is empty,
        // and scrolls both panes back to the top. A disabled tab falls through to the other
        // handlers.
        if (tab != null && tab.enabled) {
            activeTab = tab;
            selectedIndex = currentEntries().isEmpty() ? -1 : 0;
            detailScroll = 0;
            listScroll = 0;
            updateButtons();
            return true;
        }

        int row = rowAt(mouseX, mouseY);
        // rowAt can return an index for empty space below the last entry, so the index is checked
        // against the list size.
        if (row >= 0 && row < currentEntries().size()) {
            selectedIndex = row;
            detailScroll = 0;
            updateButtons();
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isInContractList(mouseX, mouseY)) {
            listScroll = Math.max(0, Math.min(maxListScroll(), listScroll - (int) Math.signum(scrollY) * 16));
            return true;
        }
        // The detail scroll area stops at topPos + 190, just above the button row at topPos + 198.
        if (mouseX >= this.leftPos + 140 && mouseX <= this.leftPos + this.imageWidth - 8 && mouseY >= this.topPos + 52 && mouseY <= this.topPos + 190) {
            detailScroll = Math.max(0, Math.min(maxDetailScroll(), detailScroll - (int) Math.signum(scrollY) * 12));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        for (Tab tab : Tab.values()) {
            if (tab == Tab.SERVICES) {
                continue;
            }
            int x = this.leftPos + tab.x;
            int y = this.topPos + 34;
            boolean active = tab == activeTab;
            boolean hovered = tabAt(mouseX, mouseY) == tab && tab.enabled;
            // Fill colour priority is active, then hovered, then idle. Hover only counts for
            // enabled tabs.
            graphics.fill(x, y, x + tab.width, y + 16, active ? 0xFF5A3D16 : hovered ? 0xFF383A3D : 0xFF242629);
            graphics.renderOutline(x, y, tab.width, 16, active ? PANEL_EDGE : 0xFF4B4D51);
            graphics.drawString(this.font, tab.label, x + 6, y + 4, tab.enabled ? (active ? TEXT : MUTED) : DISABLED, false);
        }
    }

    private void renderContractColumn(GuiGraphics graphics, int mouseX, int mouseY) {
        List<DepotInterfaceMenu.Entry> entries = currentEntries();
        // Re-clamped while drawing because the list may have shrunk since the last tick.
        listScroll = Math.min(listScroll, maxListScroll());
        graphics.drawString(this.font, activeTab.columnTitle, this.leftPos + 14, this.topPos + 58, MUTED, false);
        if (activeTab == Tab.REPUTATION) {
            graphics.drawWordWrap(this.font, Component.literal("Corporation standing and contract capacity live here."), this.leftPos + 16, this.topPos + 80, 104, MUTED);
            return;
        }
        if (entries.isEmpty()) {
            graphics.drawWordWrap(this.font, Component.literal(activeTab.emptyText), this.leftPos + 16, this.topPos + 80, 104, MUTED);
            return;
        }

        // Clips rows to the list column, so rows scrolled partly out of view are cut at the edges.
        graphics.enableScissor(this.leftPos + LIST_X, this.topPos + LIST_Y, this.leftPos + LIST_X + LIST_WIDTH, this.topPos + LIST_BOTTOM);
        for (int i = 0; i < entries.size(); i++) {
            DepotInterfaceMenu.Entry entry = entries.get(i);
            // For example, row i = 3 with listScroll 40 is drawn at topPos + 74 + 117 - 40 =
            // topPos + 151.
            int y = this.topPos + LIST_Y + i * ROW_STEP - listScroll;
            // Skips rows that lie wholly above or below the visible band.
            if (y + ROW_HEIGHT < this.topPos + LIST_Y || y > this.topPos + LIST_BOTTOM) {
                continue;
            }
            boolean selected = i == selectedIndex;
            boolean hovered = rowAt(mouseX, mouseY) == i;
            graphics.fill(this.leftPos + LIST_X, y, this.leftPos + LIST_X + LIST_WIDTH, y + ROW_HEIGHT, selected ? 0xFF5A3D16 : hovered ? 0xFF383A3D : PANEL_SOFT);
            graphics.renderOutline(this.leftPos + LIST_X, y, LIST_WIDTH, ROW_HEIGHT, selected ? PANEL_EDGE : 0xFF4B4D51);
            ItemStack display = stackFor(entry.itemId());
            // The icon sits at LIST_X + 4 and 9 px down the row. The recipe hit tests use exactly
            // these offsets.
            renderRecipeIconBox(graphics, this.leftPos + 18, y + 9);
            graphics.renderItem(display, this.leftPos + 18, y + 9);
            graphics.renderItemDecorations(this.font, display, this.leftPos + 18, y + 9);
            // Salvage leads show their title and placement label. Other contracts show count ×
            // item name, with progress on the Accepted tab or the reward coins on the Available
            // tab.
            if (entry.kind() == ContractKind.SALVAGE_LEAD) {
                graphics.drawString(this.font, trimToWidth(entry.title(), 82), this.leftPos + 38, y + 6, TEXT, false);
                graphics.drawString(this.font, entry.placementLabel() + " salvage lead", this.leftPos + 38, y + 19, MUTED, false);
            } else {
                graphics.drawString(this.font, entry.requestedCount() + "x " + trimToWidth(displayName(display), 72), this.leftPos + 38, y + 6, TEXT, false);
                if (activeTab == Tab.ACCEPTED) {
                    graphics.drawString(this.font, "Progress " + entry.deliveredCount() + "/" + entry.requestedCount(), this.leftPos + 38, y + 19, MUTED, false);
                } else {
                    CoinRewardRenderer.render(graphics, this.font, entry.rewardEstimate(), this.leftPos + 38, y + 17, 72);
                }
            }
        }
        graphics.disableScissor();
        // Drawn after disableScissor so the hint is never clipped.
        if (maxListScroll() > 0) {
            graphics.drawString(this.font, "Scroll", this.leftPos + 94, this.topPos + 181, DISABLED, false);
        }
    }

    private void renderSelectedDetails(GuiGraphics graphics) {
        // Checks run in a fixed order: the Reputation tab, then future tabs, then an out-of-range
        // selection. Only an in-range entry reaches renderDetailContent.
        List<DepotInterfaceMenu.Entry> entries = currentEntries();
        graphics.drawString(this.font, activeTab.detailTitle, this.leftPos + 150, this.topPos + 58, MUTED, false);

        if (activeTab == Tab.REPUTATION) {
            renderReputationDetails(graphics);
            return;
        }
        if (activeTab.future) {
            renderEmptyDetailText(graphics, "Planned depot screen. This tab is reserved for the depot hub.");
            return;
        }
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            renderEmptyDetailText(graphics, "No contract details available.");
            return;
        }

        graphics.enableScissor(this.leftPos + 144, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        // Content starts at topPos + 76. The two name lines add 12 + 15, which puts the item icon
        // at topPos + 103 - detailScroll, the y that both recipe hit tests assume.
        renderDetailContent(graphics, entries.get(selectedIndex), this.topPos + 76 - detailScroll);
        graphics.disableScissor();

        if (maxDetailScroll() > 0) {
            graphics.drawString(this.font, "Scroll", this.leftPos + this.imageWidth - 44, this.topPos + 181, DISABLED, false);
        }
    }

    private void renderEmptyDetailText(GuiGraphics graphics, String text) {
        graphics.enableScissor(this.leftPos + 144, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        // Wraps to imageWidth - 176 = 142 px, inside the clip area of the detail pane.
        graphics.drawWordWrap(this.font, Component.literal(text), this.leftPos + 152, this.topPos + 80, this.imageWidth - 176, MUTED);
        graphics.disableScissor();
    }

    private void renderAuthorPanel(GuiGraphics graphics) {
        graphics.drawString(this.font, "Author", this.leftPos + 18, this.topPos + 60, MUTED, false);
        graphics.drawString(
                this.font,
                "Schematic Authored by: " + trimToWidth(this.menu.authorName(), 190),
                this.leftPos + 22,
                this.topPos + 84,
                TEXT,
                false
        );
    }

    /**
     * Each corporation row is 22 px tall with a 26 px pitch. maxDetailScroll uses the same 26 px
     * pitch for this tab.
     */
    private void renderReputationDetails(GuiGraphics graphics) {
        if (this.menu.reputationEntries().isEmpty()) {
            graphics.drawString(this.font, "No corporations registered.", this.leftPos + 150, this.topPos + 80, MUTED, false);
            return;
        }
        graphics.enableScissor(this.leftPos + 144, this.topPos + 70, this.leftPos + this.imageWidth - 12, this.topPos + 192);
        int y = this.topPos + 78 - detailScroll;
        for (DepotInterfaceMenu.ReputationEntry entry : this.menu.reputationEntries()) {
            // dyeRgb returns RGB only, so the alpha byte is OR'd in to make the colours opaque.
            // The secondary colour fills the row and the primary colour draws the name.
            int secondary = 0xFF000000 | dyeRgb(entry.secondaryColor());
            int primary = 0xFF000000 | dyeRgb(entry.primaryColor());
            graphics.fill(this.leftPos + 152, y, this.leftPos + this.imageWidth - 24, y + 22, secondary);
            graphics.renderOutline(this.leftPos + 152, y, this.imageWidth - 176, 22, 0xFF4B4D51);
            graphics.drawString(this.font, trimToWidth(entry.displayName(), 104), this.leftPos + 158, y + 4, primary, false);
            graphics.drawString(this.font, String.valueOf(entry.reputation()), this.leftPos + this.imageWidth - 48, y + 4, TEXT, false);
            y += 26;
        }
        graphics.disableScissor();
        if (maxDetailScroll() > 0) {
            graphics.drawString(this.font, "Scroll", this.leftPos + this.imageWidth - 44, this.topPos + 181, DISABLED, false);
        }
    }

    /**
     * y advances by fixed amounts for each line. The wrapped description gets a fixed block of 46
     * px for salvage leads or 32 px for item contracts.
     */
    private void renderDetailContent(GuiGraphics graphics, DepotInterfaceMenu.Entry entry, int yStart) {
        ItemStack display = stackFor(entry.itemId());
        int y = yStart;
        graphics.drawString(this.font, trimToWidth(this.menu.corporationName(), 150), this.leftPos + 152, y, MUTED, false);
        y += 12;
        graphics.drawString(this.font, trimToWidth(this.menu.depotName(), 150), this.leftPos + 152, y, MUTED, false);
        y += 15;

        if (entry.kind() == ContractKind.SALVAGE_LEAD) {
            renderRecipeIconBox(graphics, this.leftPos + 152, y);
            graphics.renderItem(display, this.leftPos + 152, y);
            graphics.renderItemDecorations(this.font, display, this.leftPos + 152, y);
            graphics.drawString(this.font, trimToWidth(entry.title(), 118), this.leftPos + 176, y + 2, TEXT, false);
            y += 26;
            graphics.drawWordWrap(this.font, FormattedText.of(salvageDescription(entry)), this.leftPos + 152, y, 150, TEXT);
            y += 46;
            graphics.drawString(this.font, "Type: " + entry.placementLabel(), this.leftPos + 152, y, MUTED, false);
            y += 12;
            graphics.drawString(this.font, "Map scale: " + entry.mapScale(), this.leftPos + 152, y, MUTED, false);
            y += 12;
            graphics.drawString(this.font, "Cost:", this.leftPos + 152, y + 5, TEXT, false);
            CoinRewardRenderer.render(graphics, this.font, entry.priceSpurs(), this.leftPos + 190, y, 88);
            // Advances by the coin renderer's own height plus 3 px, so the next line follows
            // whatever height it reports.
            y += CoinRewardRenderer.height() + 3;
            graphics.drawString(this.font, "No reward or reputation change.", this.leftPos + 152, y, MUTED, false);
            return;
        }

        renderRecipeIconBox(graphics, this.leftPos + 152, y);
        graphics.renderItem(display, this.leftPos + 152, y);
        graphics.renderItemDecorations(this.font, display, this.leftPos + 152, y);
        graphics.drawString(this.font, "Item Fulfillment Contract", this.leftPos + 176, y + 2, TEXT, false);
        y += 26;
        // Wrapped at a width of 150 px.
        graphics.drawWordWrap(this.font, FormattedText.of("Deliver " + entry.requestedCount() + "x " + displayName(display)), this.leftPos + 152, y, 150, TEXT);
        y += 32;
        graphics.drawString(this.font, "Progress: " + entry.deliveredCount() + "/" + entry.requestedCount(), this.leftPos + 152, y, activeTab == Tab.ACCEPTED ? TEXT : MUTED, false);
        y += 12;
        graphics.drawString(this.font, "Size rating: " + entry.sizeRating(), this.leftPos + 152, y, MUTED, false);
        y += 12;
        graphics.drawString(this.font, "Complexity rating: " + entry.complexityRating(), this.leftPos + 152, y, MUTED, false);
        y += 14;
        graphics.drawString(this.font, "Reward:", this.leftPos + 152, y + 5, TEXT, false);
        CoinRewardRenderer.render(graphics, this.font, entry.rewardEstimate(), this.leftPos + 198, y, 88);
        y += CoinRewardRenderer.height() + 3;
        graphics.drawString(this.font, "Reputation: +" + entry.reputationEstimate(), this.leftPos + 152, y, TEXT, false);
        y += 12;
        // Lower-cased with Locale.ROOT so the state text does not change with the player's locale.
        graphics.drawString(this.font, "State: " + entry.state().name().toLowerCase(Locale.ROOT), this.leftPos + 152, y, MUTED, false);
        // Printed 14 px below the state line, and only on the Accepted tab when the menu reports
        // that submitting is not allowed here.
        if (activeTab == Tab.ACCEPTED && !this.menu.submitAllowed()) {
            graphics.drawString(this.font, "Submit at the assigned depot.", this.leftPos + 152, y + 14, WARNING, false);
        }
    }

    private int rowAt(double mouseX, double mouseY) {
        // Returns a row index that may be past the end of the list. Callers check it against the
        // list size.
        if (!isInContractList(mouseX, mouseY)) {
            return -1;
        }
        // Integer division picks the row, and the next check rejects the 5 px gap. For example, a
        // mouse 36 px below LIST_Y with no scroll gives row 0, but 36 > 34, so the result is -1.
        // At 40 px the result is row 1.
        int row = ((int) mouseY - (this.topPos + LIST_Y) + listScroll) / ROW_STEP;
        int rowY = this.topPos + LIST_Y + row * ROW_STEP - listScroll;
        if ((int) mouseY > rowY + ROW_HEIGHT) {
            return -1;
        }
        return row;
    }

    private void acceptSelected() {
        // Only acts on the Available tab with an in-range selection.
        if (activeTab != Tab.AVAILABLE || selectedIndex < 0 || selectedIndex >= this.menu.availableEntries().size()) {
            return;
        }
        DepotInterfaceMenu.Entry entry = this.menu.availableEntries().get(selectedIndex);
        // The id is recorded and the buttons refreshed before the packet is sent, so the accept
        // button turns inactive at once. It stays inactive until the contract leaves the available
        // list.
        paperworkContractId = entry.contractId();
        updateButtons();
        PacketDistributor.sendToServer(new AcceptDepotContractPayload(this.menu.interfacePos(), entry.contractId()));
    }

    private void sendAcceptedAction(ContractSlipActionPayload.Action action) {
        // Only acts on the Accepted tab with an in-range selection. The forfeit button calls this
        // directly, and sendSelectedPrimaryAction calls it with its chosen action.
        if (activeTab != Tab.ACCEPTED || selectedIndex < 0 || selectedIndex >= this.menu.acceptedEntries().size()) {
            return;
        }
        DepotInterfaceMenu.Entry entry = this.menu.acceptedEntries().get(selectedIndex);
        PacketDistributor.sendToServer(new ContractSlipActionPayload(entry.contractId(), action));
    }

    private void sendSelectedPrimaryAction() {
        if (activeTab != Tab.ACCEPTED || selectedIndex < 0 || selectedIndex >= this.menu.acceptedEntries().size()) {
            return;
        }
        DepotInterfaceMenu.Entry entry = this.menu.acceptedEntries().get(selectedIndex);
        // Salvage leads get REPRINT_MAP and other kinds get SUBMIT.
        sendAcceptedAction(entry.kind() == ContractKind.SALVAGE_LEAD
                ? ContractSlipActionPayload.Action.REPRINT_MAP
                : ContractSlipActionPayload.Action.SUBMIT);
    }

    private static ItemStack stackFor(ResourceLocation itemId) {
        // The defaulted item registry returns air for unknown ids. Air is replaced by paper so the
        // row still shows an icon.
        Item item = BuiltInRegistries.ITEM.get(itemId);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    private static String displayName(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    private String trimToWidth(String text, int maxWidth) {
        // Keeps room for the "..." suffix, so a trimmed result is no wider than maxWidth. With
        // maxWidth 150, the cut text fits 150 minus the suffix width.
        return this.font.width(text) <= maxWidth
                ? text
                : this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
    }

    /**
     * Only the Accepted and Available tabs have lists. The others get an empty list, which makes
     * the selection -1 and both scroll maxima 0.
     */
    private List<DepotInterfaceMenu.Entry> currentEntries() {
        if (activeTab == Tab.ACCEPTED) {
            return this.menu.acceptedEntries();
        }
        if (activeTab == Tab.AVAILABLE) {
            return this.menu.availableEntries();
        }
        return List.of();
    }

    private void updateButtons() {
        // The pending-accept lock is cleared once the contract no longer appears among the
        // available entries.
        if (paperworkContractId != null && this.menu.availableEntries().stream().noneMatch(entry -> paperworkContractId.equals(entry.contractId()))) {
            paperworkContractId = null;
        }
        boolean availableSelected = activeTab == Tab.AVAILABLE && selectedIndex >= 0 && selectedIndex < this.menu.availableEntries().size();
        boolean acceptedSelected = activeTab == Tab.ACCEPTED && selectedIndex >= 0 && selectedIndex < this.menu.acceptedEntries().size();
        // The null checks cover any call made before init has built the buttons.
        if (acceptButton != null) {
            acceptButton.visible = activeTab == Tab.AVAILABLE;
            // Accept needs no pending accept and an in-range selection. Beyond that, a salvage
            // lead skips the open-contract cap check, and any other kind needs acceptedCount below
            // maxOpen.
            acceptButton.active = paperworkContractId == null
                    && availableSelected
                    && (this.menu.availableEntries().get(selectedIndex).kind() == ContractKind.SALVAGE_LEAD
                    || this.menu.acceptedCount() < this.menu.maxOpen());
        }
        if (submitButton != null) {
            boolean itemFulfillmentSelected = acceptedSelected && this.menu.acceptedEntries().get(selectedIndex).kind() == ContractKind.ITEM_FULFILLMENT;
            // In this block any kind other than ITEM_FULFILLMENT takes the Reprint label and rule.
            // The forfeit block below tests for SALVAGE_LEAD specifically.
            boolean salvageLeadSelected = acceptedSelected && !itemFulfillmentSelected;
            submitButton.setMessage(Component.literal(salvageLeadSelected ? "Reprint" : "Submit"));
            submitButton.visible = acceptedSelected;
            // && binds tighter than ||. An item contract needs submitting allowed here, state
            // ACCEPTED and delivered below requested (64/64 leaves the button inactive). The
            // Reprint case needs only state ACCEPTED.
            submitButton.active = itemFulfillmentSelected
                    && this.menu.submitAllowed()
                    && this.menu.acceptedEntries().get(selectedIndex).state() == ContractState.ACCEPTED
                    && this.menu.acceptedEntries().get(selectedIndex).deliveredCount() < this.menu.acceptedEntries().get(selectedIndex).requestedCount()
                    || salvageLeadSelected && this.menu.acceptedEntries().get(selectedIndex).state() == ContractState.ACCEPTED;
        }
        if (forfeitButton != null) {
            boolean salvageLeadSelected = acceptedSelected && this.menu.acceptedEntries().get(selectedIndex).kind() == ContractKind.SALVAGE_LEAD;
            forfeitButton.setMessage(Component.literal(salvageLeadSelected ? "Delete" : "Forfeit"));
            // Visible across the whole Accepted tab even with no selection, but active only when
            // the selected contract is still in state ACCEPTED.
            forfeitButton.visible = activeTab == Tab.ACCEPTED;
            forfeitButton.active = acceptedSelected && this.menu.acceptedEntries().get(selectedIndex).state() == ContractState.ACCEPTED;
        }
    }

    private boolean openRecipeFromRequirementIcon(double mouseX, double mouseY) {
        // Without JEI this returns false, and the click goes on to the tab and row handlers.
        if (!JeiRecipeLookup.isAvailable()) {
            return false;
        }
        List<DepotInterfaceMenu.Entry> entries = currentEntries();
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return false;
        }
        int detailIconX = this.leftPos + 152;
        int detailIconY = this.topPos + 103 - detailScroll;
        // As in isOverRecipeIcon, the icon only counts inside the detail scissor area.
        if (mouseY >= this.topPos + 70 && inside(mouseX, mouseY, detailIconX, detailIconY, 16, 16)) {
            // A salvage-lead icon returns false, so the click falls through to normal handling
            // instead of opening JEI.
            if (entries.get(selectedIndex).kind() == ContractKind.SALVAGE_LEAD) {
                return false;
            }
            JeiRecipeLookup.showRecipesFor(stackFor(entries.get(selectedIndex).itemId()));
            return true;
        }

        int row = rowAt(mouseX, mouseY);
        if (row < 0 || row >= entries.size()) {
            return false;
        }
        int rowIconX = this.leftPos + LIST_X + 4;
        // Same offsets as the icon drawn in renderContractColumn: 9 px below the row's scrolled
        // top.
        int rowIconY = this.topPos + LIST_Y + row * ROW_STEP - listScroll + 9;
        if (inside(mouseX, mouseY, rowIconX, rowIconY, 16, 16)) {
            if (entries.get(row).kind() == ContractKind.SALVAGE_LEAD) {
                return false;
            }
            // A row icon click also selects that row before opening its recipes.
            selectedIndex = row;
            updateButtons();
            JeiRecipeLookup.showRecipesFor(stackFor(entries.get(row).itemId()));
            return true;
        }
        return false;
    }

    private void renderRecipeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isOverRecipeIcon(mouseX, mouseY)) {
            // Shown even without JEI so the player learns why the icon does nothing.
            graphics.renderTooltip(
                    this.font,
                    Component.literal(JeiRecipeLookup.isAvailable() ? "Show recipe" : "JEI not installed"),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Matches the icons openRecipeFromRequirementIcon reacts to, but bounds the detail area on all
     * four sides.
     */
    private boolean isOverRecipeIcon(double mouseX, double mouseY) {
        if (currentEntries().isEmpty()) {
            return false;
        }
        // The detail icon only counts with a selection and inside the detail scissor area, so an
        // icon scrolled out of view shows no tooltip.
        if (selectedIndex >= 0 && mouseX >= this.leftPos + 144 && mouseX <= this.leftPos + this.imageWidth - 12 && mouseY >= this.topPos + 70 && mouseY <= this.topPos + 192) {
            int detailIconX = this.leftPos + 152;
            int detailIconY = this.topPos + 103 - detailScroll;
            if (inside(mouseX, mouseY, detailIconX, detailIconY, 16, 16)) {
                // Math.min keeps a selection that is stale until the next tick from indexing past
                // the end of the list.
                return currentEntries().get(Math.min(selectedIndex, currentEntries().size() - 1)).kind() != ContractKind.SALVAGE_LEAD;
            }
        }

        int row = rowAt(mouseX, mouseY);
        if (row < 0 || row >= currentEntries().size()) {
            return false;
        }
        int rowIconX = this.leftPos + LIST_X + 4;
        int rowIconY = this.topPos + LIST_Y + row * ROW_STEP - listScroll + 9;
        return currentEntries().get(row).kind() != ContractKind.SALVAGE_LEAD && inside(mouseX, mouseY, rowIconX, rowIconY, 16, 16);
    }

    private void renderRecipeIconBox(GuiGraphics graphics, int x, int y) {
        // A 20 × 20 outline with a 2 px margin around the 16 px item. It uses the accent colour
        // only when JEI is available.
        graphics.renderOutline(x - 2, y - 2, 20, 20, JeiRecipeLookup.isAvailable() ? PANEL_EDGE : 0xFF4B4D51);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The rectangle is half-open: the left and top edges count, the right and bottom edges do
        // not. For x = 10 and width 16, x from 10 up to just under 26 is inside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private String salvageDescription(DepotInterfaceMenu.Entry entry) {
        // The long description is shown only on the Accepted tab and only when it is not blank.
        // Otherwise the short description is used, with a fixed sentence when that is blank too.
        if (activeTab == Tab.ACCEPTED && !entry.longDescription().isBlank()) {
            return entry.longDescription();
        }
        return entry.shortDescription().isBlank() ? "Purchase a map lead to a salvage wreck." : entry.shortDescription();
    }

    private int maxDetailScroll() {
        if (activeTab == Tab.REPUTATION) {
            // Rows advance 26 px, and the first 104 px need no scroll. For example, 6 corporations
            // give 156 - 104 = 52 px of scroll.
            return Math.max(0, this.menu.reputationEntries().size() * 26 - 104);
        }
        if (activeTab.future || currentEntries().isEmpty()) {
            return 0;
        }
        // A fixed 132 px of scroll for any contract's details, whatever its content height.
        return 132;
    }

    private int maxListScroll() {
        // The 5 px gap after the last row is subtracted. For example, 4 entries give 156 - 5 - 122
        // = 29 px of scroll, and 3 entries give a negative value, which becomes 0.
        return Math.max(0, currentEntries().size() * ROW_STEP - 5 - LIST_VIEW_HEIGHT);
    }

    private void clampSelection() {
        List<DepotInterfaceMenu.Entry> entries = currentEntries();
        // An empty list resets the selection and both scrolls. Otherwise the index is pulled into
        // 0..size-1 and each scroll into its maximum.
        if (entries.isEmpty()) {
            selectedIndex = -1;
            listScroll = 0;
            detailScroll = 0;
            return;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex >= entries.size()) {
            selectedIndex = entries.size() - 1;
        }
        listScroll = Math.min(listScroll, maxListScroll());
        detailScroll = Math.min(detailScroll, maxDetailScroll());
    }

    private boolean isInContractList(double mouseX, double mouseY) {
        // Spans LIST_Y up to, but not including, LIST_Y + 122 = LIST_BOTTOM, matching the scissor
        // band.
        return inside(mouseX, mouseY, this.leftPos + LIST_X, this.topPos + LIST_Y, LIST_WIDTH, LIST_VIEW_HEIGHT);
    }

    private static int dyeRgb(String dyeName) {
        // Maps the sixteen dye names to RGB values without alpha. Any other name gets the same
        // value as light_gray.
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

    private Tab tabAt(double mouseX, double mouseY) {
        // The mouse is truncated to int. Rows topPos + 34 through topPos + 50 inclusive count, one
        // pixel more than the 16 px tabs drawn.
        if ((int) mouseY < this.topPos + 34 || (int) mouseY > this.topPos + 50) {
            return null;
        }
        // Returns the first tab in declaration order whose inclusive x span holds the mouse.
        // SERVICES is never returned, so it can never become active.
        for (Tab tab : Tab.values()) {
            if (tab == Tab.SERVICES) {
                continue;
            }
            if ((int) mouseX >= this.leftPos + tab.x && (int) mouseX <= this.leftPos + tab.x + tab.width) {
                return tab;
            }
        }
        return null;
    }
}
