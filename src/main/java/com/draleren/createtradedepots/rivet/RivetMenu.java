/*
 * Backs the rivet's container screen on both server and client, holding snapshots of the rivet's
 * cargo sources, those sources' stacks merged by item, the player's inventory, their accepted
 * contracts, corporation reputations and discovered depots. The server builds these lists directly
 * from the managers, and writeOpeningData serializes the same lists in the exact order the client
 * constructor reads them back. While open on the server, broadcastChanges rebuilds and resends
 * them every ten ticks through sync payloads, and the client copy replaces its lists through
 * updateCargo and updateInfo. Cargo actions move items between the cursor stack and the cargo
 * sources, gated on rivet ownership and the subgrid check.
 */
package com.draleren.createtradedepots.rivet;

import com.draleren.createtradedepots.contract.ContractKind;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.network.RivetCargoActionPayload;
import com.draleren.createtradedepots.network.RivetCargoSyncPayload;
import com.draleren.createtradedepots.network.RivetInfoSyncPayload;
import com.draleren.createtradedepots.registry.ModMenus;
import com.draleren.createtradedepots.reputation.ReputationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * On the client, viewer and rivet are both null, so every server-only path below (cargo actions,
 * periodic syncing, removals) returns early there.
 */
public final class RivetMenu extends AbstractContainerMenu {
    /**
     * These caps bound both the writer and the reader of the opening data. A longer server list is
     * truncated, and the client never allocates more entries than the cap.
     */
    private static final int MAX_ACCEPTED = 64;
    private static final int MAX_CORPS = 64;
    private static final int MAX_DEPOTS = 256;
    /**
     * broadcastChanges resyncs only when the viewer's tickCount is a multiple of this, for example
     * on ticks 0, 10, 20 and so on.
     */
    private static final int CARGO_REFRESH_INTERVAL_TICKS = 10;

    private final BlockPos pos;
    private final String ownerName;
    /**
     * Not final because updateInfo overwrites it with each info sync.
     */
    private int bankBalanceSpurs;
    private final boolean cargoAvailable;
    /**
     * Null on the client, and also on the server if the opening player is not a ServerPlayer.
     */
    private final ServerPlayer viewer;
    private final RivetBlockEntity rivet;
    private List<CargoEntry> cargoEntries;
    private List<CargoStackEntry> cargoStackEntries;
    private final List<InventoryEntry> inventoryEntries;
    private List<AcceptedEntry> acceptedEntries;
    private List<ReputationEntry> reputationEntries;
    private List<DepotEntry> depotEntries;
    /**
     * Read live by the supplier lambda in every player inventory slot, so flipping it shows or
     * hides all 36 slots at once. It starts equal to cargoAvailable.
     */
    private boolean playerInventorySlotsVisible;

    /**
     * The client constructor consumes the buffer in the same order writeOpeningData wrote it. Each
     * count is clamped to the same cap the writer used, so the number of entries read matches the
     * entries that follow.
     */
    public RivetMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenus.RIVET.get(), containerId);
        this.pos = buffer.readBlockPos();
        this.ownerName = buffer.readUtf(80);
        this.bankBalanceSpurs = buffer.readVarInt();
        this.cargoAvailable = buffer.readBoolean();
        this.playerInventorySlotsVisible = this.cargoAvailable;
        this.viewer = null;
        this.rivet = null;
        int cargoCount = Math.min(buffer.readVarInt(), 128);
        List<CargoEntry> readCargo = new ArrayList<>(cargoCount);
        for (int i = 0; i < cargoCount; i++) {
            readCargo.add(CargoEntry.read(buffer));
        }
        this.cargoEntries = List.copyOf(readCargo);
        int cargoStackCount = Math.min(buffer.readVarInt(), 512);
        List<CargoStackEntry> readCargoStacks = new ArrayList<>(cargoStackCount);
        for (int i = 0; i < cargoStackCount; i++) {
            readCargoStacks.add(CargoStackEntry.read(buffer));
        }
        this.cargoStackEntries = List.copyOf(readCargoStacks);
        // 41 matches the player inventory's container size: 36 main slots, 4 armor slots and 1
        // offhand slot.
        int inventoryCount = Math.min(buffer.readVarInt(), 41);
        List<InventoryEntry> readInventory = new ArrayList<>(inventoryCount);
        for (int i = 0; i < inventoryCount; i++) {
            readInventory.add(InventoryEntry.read(buffer));
        }
        this.inventoryEntries = List.copyOf(readInventory);
        // Both constructors add the same 36 slots, so the client and server menus index slots
        // identically.
        addPlayerInventorySlots(inventory);
        int acceptedCount = Math.min(buffer.readVarInt(), MAX_ACCEPTED);
        List<AcceptedEntry> readAccepted = new ArrayList<>(acceptedCount);
        for (int i = 0; i < acceptedCount; i++) {
            readAccepted.add(AcceptedEntry.read(buffer));
        }
        this.acceptedEntries = List.copyOf(readAccepted);
        int reputationCount = Math.min(buffer.readVarInt(), MAX_CORPS);
        List<ReputationEntry> readReputation = new ArrayList<>(reputationCount);
        for (int i = 0; i < reputationCount; i++) {
            readReputation.add(ReputationEntry.read(buffer));
        }
        this.reputationEntries = List.copyOf(readReputation);
        int depotCount = Math.min(buffer.readVarInt(), MAX_DEPOTS);
        List<DepotEntry> readDepots = new ArrayList<>(depotCount);
        for (int i = 0; i < depotCount; i++) {
            readDepots.add(DepotEntry.read(buffer));
        }
        this.depotEntries = List.copyOf(readDepots);
    }

    /**
     * The server-side constructor computes every list directly from the rivet and the managers
     * instead of reading a buffer.
     */
    public RivetMenu(int containerId, Inventory inventory, RivetBlockEntity rivet) {
        super(ModMenus.RIVET.get(), containerId);
        this.pos = rivet.getBlockPos();
        this.ownerName = rivet.ownerName();
        // A non-server opener gets a balance of 0 rather than a lookup.
        this.bankBalanceSpurs = inventory.player instanceof ServerPlayer serverPlayer
                ? NumismaticsPaymentHelper.getPlayerBalanceSpurs(serverPlayer)
                : 0;
        this.cargoAvailable = cargoAvailable(rivet);
        this.playerInventorySlotsVisible = this.cargoAvailable;
        this.viewer = inventory.player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        this.rivet = rivet;
        this.cargoEntries = cargoEntries(rivet);
        this.cargoStackEntries = cargoStackEntries(this.cargoEntries);
        this.inventoryEntries = inventoryEntries(inventory);
        addPlayerInventorySlots(inventory);
        this.acceptedEntries = acceptedEntries(inventory.player);
        this.reputationEntries = reputationEntries(inventory.player);
        this.depotEntries = depotEntries(inventory.player);
    }

    /**
     * The field order here must stay in lockstep with the buffer constructor. Each list count is
     * written already clamped, and each loop stops at that same clamp.
     */
    public static void writeOpeningData(RegistryFriendlyByteBuf buffer, ServerPlayer player, RivetBlockEntity rivet) {
        buffer.writeBlockPos(rivet.getBlockPos());
        buffer.writeUtf(rivet.ownerName(), 80);
        buffer.writeVarInt(NumismaticsPaymentHelper.getPlayerBalanceSpurs(player));
        buffer.writeBoolean(cargoAvailable(rivet));
        List<CargoEntry> cargo = cargoEntries(rivet);
        buffer.writeVarInt(Math.min(cargo.size(), 128));
        for (int i = 0; i < cargo.size() && i < 128; i++) {
            cargo.get(i).write(buffer);
        }
        List<CargoStackEntry> cargoStacks = cargoStackEntries(cargo);
        buffer.writeVarInt(Math.min(cargoStacks.size(), 512));
        for (int i = 0; i < cargoStacks.size() && i < 512; i++) {
            cargoStacks.get(i).write(buffer);
        }
        List<InventoryEntry> playerInventory = inventoryEntries(player.getInventory());
        buffer.writeVarInt(Math.min(playerInventory.size(), 41));
        for (int i = 0; i < playerInventory.size() && i < 41; i++) {
            playerInventory.get(i).write(buffer);
        }
        List<AcceptedEntry> accepted = acceptedEntries(player);
        buffer.writeVarInt(Math.min(accepted.size(), MAX_ACCEPTED));
        for (int i = 0; i < accepted.size() && i < MAX_ACCEPTED; i++) {
            accepted.get(i).write(buffer);
        }
        List<ReputationEntry> reputation = reputationEntries(player);
        buffer.writeVarInt(Math.min(reputation.size(), MAX_CORPS));
        for (int i = 0; i < reputation.size() && i < MAX_CORPS; i++) {
            reputation.get(i).write(buffer);
        }
        List<DepotEntry> depots = depotEntries(player);
        buffer.writeVarInt(Math.min(depots.size(), MAX_DEPOTS));
        for (int i = 0; i < depots.size() && i < MAX_DEPOTS; i++) {
            depots.get(i).write(buffer);
        }
    }

    /**
     * Keeps only contracts owned by this player and in the ACCEPTED state. It sorts them
     * case-insensitively by corporation name, then by depot name.
     */
    private static List<AcceptedEntry> acceptedEntries(Player player) {
        return DepotContractManager.all(player.getServer()).stream()
                .filter(contract -> player.getUUID().equals(contract.ownerPlayerId()))
                .filter(contract -> contract.state() == ContractState.ACCEPTED)
                .map(contract -> acceptedEntry(player, contract))
                .flatMap(Optional::stream)
                .sorted(Comparator.comparing(AcceptedEntry::corporationName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(AcceptedEntry::depotName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Always returns a present Optional. Unknown corporations fall back to
     * KnownCorporation.fallback, and unknown depots are labelled "Unknown Depot". The remaining
     * time is always sent as 0.
     */
    private static Optional<AcceptedEntry> acceptedEntry(Player player, DepotContract contract) {
        KnownCorporation corporation = CorporationManager.get(player.getServer(), contract.corpId())
                .orElse(KnownCorporation.fallback(contract.corpId()));
        String depotName = DepotManager.get(player.getServer(), contract.depotId())
                .map(DepotRecord::name)
                .orElse("Unknown Depot");
        return Optional.of(new AcceptedEntry(
                contract.contractId(),
                contract.kind(),
                contract.corpId(),
                corporation.displayName(),
                corporation.primaryColor(),
                corporation.secondaryColor(),
                depotName,
                contract.itemId(),
                contract.title(),
                contract.shortDescription(),
                contract.longDescription(),
                itemDisplayName(contract.itemId()),
                contract.requestedCount(),
                contract.deliveredCount(),
                contract.rewardEstimate(),
                contract.reputationEstimate(),
                contract.priceSpurs(),
                contract.mapScale(),
                contract.placementLabel(),
                0L
        ));
    }

    /**
     * Lists every known corporation alphabetically, ignoring case, each paired with this player's
     * reputation from ReputationManager.
     */
    private static List<ReputationEntry> reputationEntries(Player player) {
        return CorporationManager.allKnown(player.getServer()).stream()
                .sorted(Comparator.comparing(KnownCorporation::displayName, String.CASE_INSENSITIVE_ORDER))
                .map(corporation -> new ReputationEntry(
                        corporation.corpId(),
                        corporation.displayName(),
                        corporation.primaryColor(),
                        corporation.secondaryColor(),
                        ReputationManager.getRep(player.getServer(), player.getUUID(), corporation.corpId())
                ))
                .toList();
    }

    /**
     * Only depots whose discoveredByPlayers set contains this player appear. They are sorted like
     * the accepted contracts: by corporation name, then by depot name.
     */
    private static List<DepotEntry> depotEntries(Player player) {
        return DepotManager.all(player.getServer()).stream()
                .filter(depot -> depot.discoveredByPlayers().contains(player.getUUID()))
                .map(depot -> depotEntry(player, depot))
                .sorted(Comparator.comparing(DepotEntry::corporationName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(DepotEntry::depotName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static DepotEntry depotEntry(Player player, DepotRecord depot) {
        KnownCorporation corporation = CorporationManager.get(player.getServer(), depot.corpId())
                .orElse(KnownCorporation.fallback(depot.corpId()));
        return new DepotEntry(
                depot.depotId(),
                depot.corpId(),
                corporation.displayName(),
                corporation.primaryColor(),
                corporation.secondaryColor(),
                depot.name(),
                depot.centerPos().getX(),
                depot.centerPos().getY(),
                depot.centerPos().getZ()
        );
    }

    /**
     * When the registry lookup yields air, which the defaulted item registry returns for an
     * unregistered id, the name of paper is shown instead.
     */
    private static String itemDisplayName(ResourceLocation itemId) {
        return new ItemStack(BuiltInRegistries.ITEM.get(itemId) == Items.AIR ? Items.PAPER : BuiltInRegistries.ITEM.get(itemId))
                .getHoverName()
                .getString();
    }

    /**
     * Collects only non-empty slots and keeps each one's container index, so the client can place
     * stacks back by slot number.
     */
    private static List<InventoryEntry> inventoryEntries(Inventory inventory) {
        List<InventoryEntry> entries = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                // The copy keeps the snapshot fixed even if the live inventory stack changes
                // afterward.
                entries.add(new InventoryEntry(slot, stack.copy()));
            }
        }
        return entries;
    }

    /**
     * Adds the 27 main slots (indices 9–35) in three rows of 18-pixel cells, then the hotbar
     * (0–8). For example, row 1, column 2 maps to index 2 + 9 + 9 = 20, placed at (84 + 36, 153 +
     * 18) = (120, 171).
     */
    private void addPlayerInventorySlots(Inventory inventory) {
        int startX = 84;
        int startY = 153;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new TabVisibleSlot(inventory, col + row * 9 + 9, startX + col * 18, startY + row * 18, () -> playerInventorySlotsVisible));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 58 pixels below the first row, at y = 211. The third row's cells end
            // at 189 + 18 = 207, which leaves a 4-pixel gap.
            addSlot(new TabVisibleSlot(inventory, col, startX + col * 18, startY + 58, () -> playerInventorySlotsVisible));
        }
    }

    /**
     * One entry per cargo source, ordered case-insensitively by the source's name.
     */
    private static List<CargoEntry> cargoEntries(RivetBlockEntity rivet) {
        return cargoSources(rivet).stream()
                .map(RivetMenu::cargoEntry)
                .sorted(Comparator.comparing(CargoEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static List<RivetCargoAccess.CargoSource> cargoSources(RivetBlockEntity rivet) {
        return RivetCargoAccess.cargoSources(rivet);
    }

    /**
     * occupiedSlots is the number of stacks the source reports, and itemCount is their summed
     * count. For example, stacks of 64 and 10 give occupiedSlots 2 and itemCount 74.
     */
    private static CargoEntry cargoEntry(RivetCargoAccess.CargoSource source) {
        List<ItemStack> samples = source.stacks();
        int itemCount = 0;
        for (ItemStack stack : samples) {
            itemCount += stack.getCount();
        }
        return new CargoEntry(source.name(), source.pos(), source.slots(), samples.size(), itemCount, samples);
    }

    private static boolean isOnSubgrid(RivetBlockEntity rivet) {
        return RivetCargoAccess.isOnSubgrid(rivet);
    }

    /**
     * Cargo counts as available only when the rivet has an owner and RivetCargoAccess reports it
     * as on a subgrid.
     */
    private static boolean cargoAvailable(RivetBlockEntity rivet) {
        return rivet.ownerId().isPresent() && isOnSubgrid(rivet);
    }

    public String ownerName() {
        return ownerName;
    }

    public int bankBalanceSpurs() {
        return bankBalanceSpurs;
    }

    public boolean cargoAvailable() {
        return cargoAvailable;
    }

    public BlockPos rivetPos() {
        return pos;
    }

    public List<CargoEntry> cargoEntries() {
        return cargoEntries;
    }

    public List<CargoStackEntry> cargoStackEntries() {
        return cargoStackEntries;
    }

    /**
     * Stores immutable copies, so later changes to the caller's lists don't reach the menu.
     */
    public void updateCargo(List<CargoEntry> cargoEntries, List<CargoStackEntry> cargoStackEntries) {
        this.cargoEntries = List.copyOf(cargoEntries);
        this.cargoStackEntries = List.copyOf(cargoStackEntries);
    }

    public void updateInfo(
            int bankBalanceSpurs,
            List<AcceptedEntry> acceptedEntries,
            List<ReputationEntry> reputationEntries,
            List<DepotEntry> depotEntries
    ) {
        this.bankBalanceSpurs = bankBalanceSpurs;
        this.acceptedEntries = List.copyOf(acceptedEntries);
        this.reputationEntries = List.copyOf(reputationEntries);
        this.depotEntries = List.copyOf(depotEntries);
    }

    public List<InventoryEntry> inventoryEntries() {
        return inventoryEntries;
    }

    /**
     * Toggles all player inventory slots through their shared supplier. No slots are added or
     * removed.
     */
    public void setPlayerInventorySlotsVisible(boolean visible) {
        this.playerInventorySlotsVisible = visible;
    }

    /**
     * An unowned rivet would pass the owner comparison because of orElse, but cargoAvailable,
     * fixed at opening, already required an owner. isOnSubgrid is checked again live, since the
     * rivet may have left its subgrid since the menu opened.
     */
    public void handleCargoAction(ServerPlayer player, RivetCargoActionPayload payload) {
        if (rivet == null
                || !cargoAvailable
                || !player.getUUID().equals(rivet.ownerId().orElse(player.getUUID()))
                || !isOnSubgrid(rivet)) {
            return;
        }
        switch (payload.action()) {
            case PICKUP_CARGO -> {
                if (payload.key() != null) {
                    pickupCargo(payload.key(), payload.amount());
                }
            }
            case PLACE_CARGO -> placeCargo(payload.amount());
        }
        // Cargo is resynced to the viewer after every accepted action, even one that moved
        // nothing.
        refreshCargoForViewer();
    }

    /**
     * Returns how many items RivetCargoAccess actually removed, up to maxCount. It returns 0
     * without touching cargo when any of the same ownership or subgrid checks fail.
     */
    public int removeContractCargoItems(ServerPlayer player, Item item, int maxCount) {
        if (rivet == null
                || !cargoAvailable
                || !player.getUUID().equals(rivet.ownerId().orElse(player.getUUID()))
                || !isOnSubgrid(rivet)) {
            return 0;
        }
        int removed = RivetCargoAccess.removeItems(rivet, item, maxCount);
        // A resync is sent only when something was taken, which avoids a packet for a no-op
        // removal.
        if (removed > 0) {
            refreshCargoForViewer();
        }
        return removed;
    }

    public List<AcceptedEntry> acceptedEntries() {
        return acceptedEntries;
    }

    public List<ReputationEntry> reputationEntries() {
        return reputationEntries;
    }

    public List<DepotEntry> depotEntries() {
        return depotEntries;
    }

    /**
     * Shift-clicking moves nothing, because returning EMPTY ends the vanilla quick-move loop.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Every tenth tick, an open menu with available cargo resends both cargo and info. Without
        // cargo, only the info (balance, contracts, reputation, depots) is refreshed.
        if (viewer != null && rivet != null && cargoAvailable && viewer.tickCount % CARGO_REFRESH_INTERVAL_TICKS == 0) {
            List<CargoEntry> refreshedCargo = cargoEntries(rivet);
            List<CargoStackEntry> refreshedStacks = cargoStackEntries(refreshedCargo);
            syncCargo(refreshedCargo, refreshedStacks);
            syncInfoForViewer();
        } else if (viewer != null && rivet != null && viewer.tickCount % CARGO_REFRESH_INTERVAL_TICKS == 0) {
            syncInfoForViewer();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is 8 squared, so the menu stays open while the player is within 8 blocks of the
        // block's center.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * Rebuilds cargo from live sources and pushes it to the client, then marks the viewer's
     * inventory changed so the cursor change from a pickup or place is broadcast.
     */
    private void refreshCargoForViewer() {
        if (viewer == null || rivet == null) {
            return;
        }
        List<CargoEntry> refreshedCargo = cargoEntries(rivet);
        List<CargoStackEntry> refreshedStacks = cargoStackEntries(refreshedCargo);
        syncCargo(refreshedCargo, refreshedStacks);
        viewer.getInventory().setChanged();
    }

    /**
     * Updates the server's own copy first, so the server-side lists match what the client
     * receives.
     */
    private void syncCargo(List<CargoEntry> refreshedCargo, List<CargoStackEntry> refreshedStacks) {
        updateCargo(refreshedCargo, refreshedStacks);
        if (viewer != null) {
            PacketDistributor.sendToPlayer(viewer, new RivetCargoSyncPayload(containerId, refreshedCargo, refreshedStacks));
        }
    }

    /**
     * Recomputes balance, contracts, reputation and depots from the managers, stores them, and
     * sends all four in one payload tagged with this menu's containerId.
     */
    public void syncInfoForViewer() {
        if (viewer == null) {
            return;
        }
        int refreshedBalance = NumismaticsPaymentHelper.getPlayerBalanceSpurs(viewer);
        List<AcceptedEntry> refreshedAccepted = acceptedEntries(viewer);
        List<ReputationEntry> refreshedReputation = reputationEntries(viewer);
        List<DepotEntry> refreshedDepots = depotEntries(viewer);
        updateInfo(refreshedBalance, refreshedAccepted, refreshedReputation, refreshedDepots);
        PacketDistributor.sendToPlayer(viewer, new RivetInfoSyncPayload(
                containerId,
                refreshedBalance,
                refreshedAccepted,
                refreshedReputation,
                refreshedDepots
        ));
    }

    /**
     * Does nothing if the cursor already holds something. The request is capped at the item's max
     * stack size, so ALL behaves like STACK. For an item that stacks to 16, ONE gives 1, while
     * STACK and ALL both give min(request, 16) = 16, drawn from sources in order until that count
     * is reached.
     */
    private void pickupCargo(ItemKey key, RivetCargoActionPayload.Amount amount) {
        if (!getCarried().isEmpty()) {
            return;
        }
        int maxStackSize = key.displayStack().getMaxStackSize();
        int requested = switch (amount) {
            case ONE -> 1;
            case STACK -> maxStackSize;
            case ALL -> Integer.MAX_VALUE;
        };
        int remaining = Math.min(requested, maxStackSize);
        ItemStack carried = key.displayStack().copy();
        // Zeroing the count makes the copy empty. If no source yields anything, the check below
        // leaves the cursor untouched.
        carried.setCount(0);
        for (RivetCargoAccess.CargoSource source : cargoSources(rivet)) {
            if (remaining <= 0) {
                break;
            }
            ItemStack extracted = source.extract(key, remaining);
            if (extracted.isEmpty()) {
                continue;
            }
            // Each extraction lowers what is still wanted and grows the cursor stack by the same
            // amount. For example, wanting 16 with sources that give 10 and then 6 stops after the
            // second source.
            remaining -= extracted.getCount();
            carried.grow(extracted.getCount());
        }
        if (!carried.isEmpty()) {
            setCarried(carried);
        }
    }

    /**
     * ONE tries to insert a single item, while any other amount offers the whole cursor stack. For
     * example, with 20 carried and sources accepting 12, the cursor keeps 8. The cursor is left as
     * is when nothing fits.
     */
    private void placeCargo(RivetCargoActionPayload.Amount amount) {
        ItemStack carried = getCarried();
        if (carried.isEmpty()) {
            return;
        }
        ItemStack toInsert = carried.copy();
        toInsert.setCount(amount == RivetCargoActionPayload.Amount.ONE ? 1 : carried.getCount());
        int inserted = insertIntoCargo(toInsert);
        if (inserted <= 0) {
            return;
        }
        carried.shrink(inserted);
        setCarried(carried);
    }

    /**
     * Works on a copy, so only the caller changes the real cursor stack. It returns the total
     * accepted across sources, offering each source whatever the earlier ones refused.
     */
    private int insertIntoCargo(ItemStack stack) {
        int inserted = 0;
        ItemStack remainder = stack.copy();
        for (RivetCargoAccess.CargoSource source : cargoSources(rivet)) {
            if (remainder.isEmpty()) {
                break;
            }
            int moved = source.insert(remainder);
            inserted += moved;
            remainder.shrink(moved);
        }
        return inserted;
    }

    /**
     * One accepted contract as shown on the client, with corporation and depot names already
     * resolved on the server. read and write must list the fields in the same order and with the
     * same string limits.
     */
    public record AcceptedEntry(
            UUID contractId,
            ContractKind kind,
            ResourceLocation corpId,
            String corporationName,
            String primaryColor,
            String secondaryColor,
            String depotName,
            ResourceLocation itemId,
            String title,
            String shortDescription,
            String longDescription,
            String itemDisplayName,
            int requestedCount,
            int deliveredCount,
            int rewardEstimate,
            int reputationEstimate,
            int priceSpurs,
            int mapScale,
            String placementLabel,
            long timeRemainingTicks
    ) {
        public static AcceptedEntry read(RegistryFriendlyByteBuf buffer) {
            return new AcceptedEntry(
                    buffer.readUUID(),
                    ContractKind.valueOf(buffer.readUtf(40)),
                    buffer.readResourceLocation(),
                    buffer.readUtf(80),
                    buffer.readUtf(24),
                    buffer.readUtf(24),
                    buffer.readUtf(80),
                    buffer.readResourceLocation(),
                    buffer.readUtf(120),
                    buffer.readUtf(240),
                    buffer.readUtf(1024),
                    buffer.readUtf(80),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(24),
                    buffer.readVarLong()
            );
        }

        /**
         * Mirrors read field for field. Each writeUtf limit matches its readUtf counterpart, for
         * example 1024 for the long description.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(contractId);
            buffer.writeUtf(kind.name(), 40);
            buffer.writeResourceLocation(corpId);
            buffer.writeUtf(corporationName, 80);
            buffer.writeUtf(primaryColor, 24);
            buffer.writeUtf(secondaryColor, 24);
            buffer.writeUtf(depotName, 80);
            buffer.writeResourceLocation(itemId);
            buffer.writeUtf(title, 120);
            buffer.writeUtf(shortDescription, 240);
            buffer.writeUtf(longDescription, 1024);
            buffer.writeUtf(itemDisplayName, 80);
            buffer.writeVarInt(requestedCount);
            buffer.writeVarInt(deliveredCount);
            buffer.writeVarInt(rewardEstimate);
            buffer.writeVarInt(reputationEstimate);
            buffer.writeVarInt(priceSpurs);
            buffer.writeVarInt(mapScale);
            buffer.writeUtf(placementLabel, 24);
            buffer.writeVarLong(timeRemainingTicks);
        }
    }

    /**
     * The compact constructor replaces samples with an immutable copy, so a list built by the
     * caller can't be changed through the record.
     */
    public record CargoEntry(String name, BlockPos pos, int slots, int occupiedSlots, int itemCount, List<ItemStack> samples) {
        public CargoEntry {
            samples = List.copyOf(samples);
        }

        public static CargoEntry read(RegistryFriendlyByteBuf buffer) {
            String name = buffer.readUtf(120);
            BlockPos pos = buffer.readBlockPos();
            int slots = buffer.readVarInt();
            int occupiedSlots = buffer.readVarInt();
            int itemCount = buffer.readVarInt();
            // At most 5 samples cross the wire, while slots, occupiedSlots and itemCount still
            // describe the whole source. A client entry can therefore list fewer samples than
            // occupiedSlots says.
            int sampleCount = Math.min(buffer.readVarInt(), 5);
            List<ItemStack> samples = new ArrayList<>(sampleCount);
            for (int i = 0; i < sampleCount; i++) {
                samples.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
            }
            return new CargoEntry(name, pos, slots, occupiedSlots, itemCount, samples);
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(name, 120);
            buffer.writeBlockPos(pos);
            buffer.writeVarInt(slots);
            buffer.writeVarInt(occupiedSlots);
            buffer.writeVarInt(itemCount);
            buffer.writeVarInt(Math.min(samples.size(), 5));
            for (int i = 0; i < samples.size() && i < 5; i++) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, samples.get(i));
            }
        }
    }

    /**
     * Merges every non-empty sample across all sources into one entry per ItemKey, then sorts them
     * by display name. For example, two chests each holding 32 of the same item yield one entry
     * with a count of 64. Because the client only receives 5 samples per source, a merge over
     * client-side entries can undercount.
     */
    private static List<CargoStackEntry> cargoStackEntries(List<CargoEntry> cargoEntries) {
        List<CargoStackAccumulator> accumulators = new ArrayList<>();
        for (CargoEntry entry : cargoEntries) {
            for (ItemStack stack : entry.samples()) {
                if (stack.isEmpty()) {
                    continue;
                }
                ItemKey key = ItemKey.of(stack);
                cargoStackAccumulator(accumulators, key).add(stack.getCount());
            }
        }
        return accumulators.stream()
                .map(CargoStackAccumulator::entry)
                .sorted(Comparator.comparing(CargoStackEntry::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * A linear search for the first accumulator whose key matches this key's display stack. A new
     * accumulator is appended only when none matches, so each distinct item appears once in the
     * result.
     */
    private static CargoStackAccumulator cargoStackAccumulator(List<CargoStackAccumulator> accumulators, ItemKey key) {
        for (CargoStackAccumulator accumulator : accumulators) {
            if (accumulator.key.matches(key.displayStack())) {
                return accumulator;
            }
        }
        CargoStackAccumulator added = new CargoStackAccumulator(key);
        accumulators.add(added);
        return added;
    }

    /**
     * Running total for one item kind. It keeps the key's display stack as the template for the
     * entry it produces.
     */
    private static final class CargoStackAccumulator {
        private final ItemKey key;
        private final ItemStack displayStack;
        private int count;

        private CargoStackAccumulator(ItemKey key) {
            this.key = key;
            this.displayStack = key.displayStack();
        }

        private void add(int stackCount) {
            this.count += stackCount;
        }

        /**
         * The entry's count keeps the full total, but its display stack is clamped to one stack.
         * For example, 200 of an item that stacks to 64 gives count 200 with a 64-item display
         * stack.
         */
        private CargoStackEntry entry() {
            ItemStack stack = displayStack.copy();
            stack.setCount(Math.min(count, stack.getMaxStackSize()));
            return new CargoStackEntry(key, displayStack.getHoverName().getString(), count, stack);
        }
    }

    /**
     * One merged cargo item as shown on the client. displayStack only represents the item, while
     * count carries the real total.
     */
    public record CargoStackEntry(ItemKey key, String displayName, int count, ItemStack displayStack) {
        public static CargoStackEntry read(RegistryFriendlyByteBuf buffer) {
            return new CargoStackEntry(
                    ItemKey.read(buffer),
                    buffer.readUtf(80),
                    buffer.readVarInt(),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)
            );
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            key.write(buffer);
            buffer.writeUtf(displayName, 80);
            buffer.writeVarInt(count);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, displayStack);
        }
    }

    /**
     * One non-empty player inventory slot: its container index and a copied stack. read and write
     * stay package-private.
     */
    public record InventoryEntry(int slot, ItemStack stack) {
        static InventoryEntry read(RegistryFriendlyByteBuf buffer) {
            return new InventoryEntry(buffer.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        }

        void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(slot);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        }
    }

    /**
     * A corporation's name and colors, paired with the viewing player's reputation value with it.
     */
    public record ReputationEntry(ResourceLocation corpId, String displayName, String primaryColor, String secondaryColor, int reputation) {
        public static ReputationEntry read(RegistryFriendlyByteBuf buffer) {
            return new ReputationEntry(
                    buffer.readResourceLocation(),
                    buffer.readUtf(80),
                    buffer.readUtf(24),
                    buffer.readUtf(24),
                    buffer.readVarInt()
            );
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeResourceLocation(corpId);
            buffer.writeUtf(displayName, 80);
            buffer.writeUtf(primaryColor, 24);
            buffer.writeUtf(secondaryColor, 24);
            buffer.writeVarInt(reputation);
        }
    }

    /**
     * A discovered depot's identity, owning corporation and center coordinates. Coordinates are
     * sent as separate varints rather than a packed position.
     */
    public record DepotEntry(
            UUID depotId,
            ResourceLocation corpId,
            String corporationName,
            String primaryColor,
            String secondaryColor,
            String depotName,
            int x,
            int y,
            int z
    ) {
        public static DepotEntry read(RegistryFriendlyByteBuf buffer) {
            return new DepotEntry(
                    buffer.readUUID(),
                    buffer.readResourceLocation(),
                    buffer.readUtf(80),
                    buffer.readUtf(24),
                    buffer.readUtf(24),
                    buffer.readUtf(80),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            );
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(depotId);
            buffer.writeResourceLocation(corpId);
            buffer.writeUtf(corporationName, 80);
            buffer.writeUtf(primaryColor, 24);
            buffer.writeUtf(secondaryColor, 24);
            buffer.writeUtf(depotName, 80);
            buffer.writeVarInt(x);
            buffer.writeVarInt(y);
            buffer.writeVarInt(z);
        }
    }

    /**
     * A player inventory slot whose activity follows the shared visibility supplier. When the
     * supplier is false, isActive reports the slot as inactive.
     */
    private static final class TabVisibleSlot extends Slot {
        private final BooleanSupplier visible;

        private TabVisibleSlot(Inventory inventory, int slot, int x, int y, BooleanSupplier visible) {
            super(inventory, slot, x, y);
            this.visible = visible;
        }

        @Override
        public boolean isActive() {
            return visible.getAsBoolean();
        }
    }
}
