/*
 * Container menu with no item slots that shows one depot's contracts, the viewer's reputation with
 * each known corporation, and a few header figures. On the server, the second constructor builds a
 * DepotInterfaceSyncPayload snapshot and copies it into the fields. writeOpeningData sends the
 * same figures in the opening buffer, and the buffer constructor reads them back in the same order
 * on the client. While the menu is open, broadcastChanges rebuilds the snapshot every
 * SYNC_INTERVAL_TICKS and syncToViewer sends it, and updateFromSync applies a received payload.
 * The getters read whatever the last snapshot or the opening buffer filled in.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.contract.ContractKind;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.network.DepotInterfaceSyncPayload;
import com.draleren.createtradedepots.registry.ModMenus;
import com.draleren.createtradedepots.reputation.ReputationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DepotInterfaceMenu extends AbstractContainerMenu {
    /**
     * Upper bound on each of the three lists in the opening buffer; the writer stops at it and the
     * reader clamps the declared count to it, so a list of 70 contracts arrives as its first 64.
     */
    private static final int MAX_ENTRIES = 64;
    /**
     * Resync period in server ticks, checked against the viewer's tickCount: ticks 40 and 60
     * trigger a sync and 41 to 59 do not, which is about once a second at the normal tick rate.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;

    private final BlockPos interfacePos;
    /**
     * Server player this menu pushes updates to; it is null on the client and when the opener is
     * not a ServerPlayer, and null turns off the periodic sync.
     */
    private final ServerPlayer viewer;
    /**
     * Depot whose contracts are shown; null on the client, where data only arrives through the
     * opening buffer or sync payloads.
     */
    private final DepotRecord depot;
    private String depotName;
    private String corporationName;
    private String authorName;
    private int acceptedCount;
    private int maxOpen;
    private int bankBalanceSpurs;
    /**
     * True only when the viewer stood inside this same depot, matched by depotId, at the time of
     * the last snapshot.
     */
    private boolean submitAllowed;
    private List<Entry> availableEntries;
    private List<Entry> acceptedEntries;
    private List<ReputationEntry> reputationEntries;

    /**
     * Client-side constructor: reads the fields in exactly the order writeOpeningData writes them,
     * so a change to one needs the same change to the other or every later field is misread.
     */
    public DepotInterfaceMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenus.DEPOT_INTERFACE.get(), containerId);
        this.interfacePos = buffer.readBlockPos();
        this.viewer = null;
        this.depot = null;
        this.depotName = buffer.readUtf(80);
        this.corporationName = buffer.readUtf(80);
        this.authorName = buffer.readUtf(80);
        this.acceptedCount = buffer.readVarInt();
        this.maxOpen = buffer.readVarInt();
        this.bankBalanceSpurs = buffer.readVarInt();
        this.submitAllowed = buffer.readBoolean();
        // The count comes off the wire, so it is clamped before it sizes the list and the loop.
        int availableCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<Entry> readAvailableEntries = new ArrayList<>(availableCount);
        for (int index = 0; index < availableCount; index++) {
            readAvailableEntries.add(Entry.read(buffer));
        }
        // List.copyOf gives unmodifiable lists, so the getters can hand them out directly.
        this.availableEntries = List.copyOf(readAvailableEntries);
        int acceptedCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<Entry> readAcceptedEntries = new ArrayList<>(acceptedCount);
        for (int index = 0; index < acceptedCount; index++) {
            readAcceptedEntries.add(Entry.read(buffer));
        }
        this.acceptedEntries = List.copyOf(readAcceptedEntries);
        int reputationCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
        List<ReputationEntry> readReputationEntries = new ArrayList<>(reputationCount);
        for (int index = 0; index < reputationCount; index++) {
            readReputationEntries.add(ReputationEntry.read(buffer));
        }
        this.reputationEntries = List.copyOf(readReputationEntries);
    }

    /**
     * Server-side constructor: fills every field from a fresh snapshot right away, so the getters
     * hold real values before the first periodic sync.
     */
    public DepotInterfaceMenu(int containerId, Inventory inventory, BlockPos interfacePos, DepotRecord depot) {
        super(ModMenus.DEPOT_INTERFACE.get(), containerId);
        this.interfacePos = interfacePos;
        this.viewer = inventory.player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        this.depot = depot;
        applySnapshot(snapshot(inventory.player, interfacePos, depot, containerId));
    }

    /**
     * Writes the opening buffer for the client constructor; the lookups mirror snapshot, so the
     * first screen matches what later syncs send.
     */
    public static void writeOpeningData(RegistryFriendlyByteBuf buffer, BlockPos interfacePos, DepotRecord depot, Player player) {
        KnownCorporation corporation = CorporationManager.get(player.getServer(), depot.corpId()).orElse(KnownCorporation.fallback(depot.corpId()));
        // Contracts are split into AVAILABLE and ACCEPTED lists; contracts in any other state are
        // not sent.
        List<DepotContract> contracts = DepotContractManager.contractsForDepot(player.getServer(), depot, player.getUUID());
        List<Entry> availableEntries = contracts.stream()
            .filter(contract -> contract.state() == ContractState.AVAILABLE)
            .map(contract -> Entry.from(contract, DepotContractManager.currentGameTime(player.getServer())))
            .toList();
        List<Entry> acceptedEntries = contracts.stream()
            .filter(contract -> contract.state() == ContractState.ACCEPTED)
            .map(contract -> Entry.from(contract, DepotContractManager.currentGameTime(player.getServer())))
            .toList();
        buffer.writeBlockPos(interfacePos);
        buffer.writeUtf(depot.name(), 80);
        buffer.writeUtf(corporation.displayName(), 80);
        buffer.writeUtf(authorName(player, interfacePos), 80);
        buffer.writeVarInt(DepotContractManager.acceptedContractCountForCorp(player.getServer(), depot, player.getUUID()));
        buffer.writeVarInt(DepotContractManager.maxOpenContracts(player.getServer(), depot, player.getUUID()));
        // Balance is 0 when the player is not a ServerPlayer.
        buffer.writeVarInt(player instanceof ServerPlayer serverPlayer ? NumismaticsPaymentHelper.getPlayerBalanceSpurs(serverPlayer) : 0);
        // Looks up the depot covering the player's own block position in the player's current
        // dimension and compares its id with this depot's; standing outside any depot gives false.
        buffer.writeBoolean(DepotManager.getDepotAtBlockPos(player.getServer(), player.level().dimension(), player.blockPosition())
            .map(currentDepot -> currentDepot.depotId().equals(depot.depotId()))
            .orElse(false));
        // Each list is prefixed by its capped length and followed by that many entries, so the
        // count and the entries written always agree.
        buffer.writeVarInt(Math.min(availableEntries.size(), MAX_ENTRIES));
        for (int index = 0; index < availableEntries.size() && index < MAX_ENTRIES; index++) {
            availableEntries.get(index).write(buffer);
        }
        buffer.writeVarInt(Math.min(acceptedEntries.size(), MAX_ENTRIES));
        for (int index = 0; index < acceptedEntries.size() && index < MAX_ENTRIES; index++) {
            acceptedEntries.get(index).write(buffer);
        }
        List<ReputationEntry> reputationEntries = reputationEntries(player);
        buffer.writeVarInt(Math.min(reputationEntries.size(), MAX_ENTRIES));
        for (int index = 0; index < reputationEntries.size() && index < MAX_ENTRIES; index++) {
            reputationEntries.get(index).write(buffer);
        }
    }

    /**
     * Every known corporation, sorted by display name ignoring case (so "alpha" comes before
     * "Beta"), paired with the player's current reputation for it.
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
     * Builds the same view as writeOpeningData, but as a payload object that also carries
     * containerId; the lists are not capped to MAX_ENTRIES here.
     */
    private static DepotInterfaceSyncPayload snapshot(Player player, BlockPos interfacePos, DepotRecord depot, int containerId) {
        KnownCorporation corporation = CorporationManager.get(player.getServer(), depot.corpId())
            .orElse(KnownCorporation.fallback(depot.corpId()));
        List<DepotContract> contracts = DepotContractManager.contractsForDepot(player.getServer(), depot, player.getUUID());
        List<Entry> availableEntries = contracts.stream()
            .filter(contract -> contract.state() == ContractState.AVAILABLE)
            .map(contract -> Entry.from(contract, DepotContractManager.currentGameTime(player.getServer())))
            .toList();
        List<Entry> acceptedEntries = contracts.stream()
            .filter(contract -> contract.state() == ContractState.ACCEPTED)
            .map(contract -> Entry.from(contract, DepotContractManager.currentGameTime(player.getServer())))
            .toList();
        return new DepotInterfaceSyncPayload(
            containerId,
            interfacePos,
            depot.name(),
            corporation.displayName(),
            authorName(player, interfacePos),
            DepotContractManager.acceptedContractCountForCorp(player.getServer(), depot, player.getUUID()),
            DepotContractManager.maxOpenContracts(player.getServer(), depot, player.getUUID()),
            player instanceof ServerPlayer serverPlayer ? NumismaticsPaymentHelper.getPlayerBalanceSpurs(serverPlayer) : 0,
            DepotManager.getDepotAtBlockPos(player.getServer(), player.level().dimension(), player.blockPosition())
                .map(currentDepot -> currentDepot.depotId().equals(depot.depotId()))
                .orElse(false),
            availableEntries,
            acceptedEntries,
            reputationEntries(player)
        );
    }

    /**
     * Replaces every displayed field at once, keeping unmodifiable copies of the three lists.
     */
    private void applySnapshot(DepotInterfaceSyncPayload payload) {
        this.depotName = payload.depotName();
        this.corporationName = payload.corporationName();
        this.authorName = payload.authorName();
        this.acceptedCount = payload.acceptedCount();
        this.maxOpen = payload.maxOpen();
        this.bankBalanceSpurs = payload.bankBalanceSpurs();
        this.submitAllowed = payload.submitAllowed();
        this.availableEntries = List.copyOf(payload.availableEntries());
        this.acceptedEntries = List.copyOf(payload.acceptedEntries());
        this.reputationEntries = List.copyOf(payload.reputationEntries());
    }

    /**
     * Applies a payload received from the server, replacing all displayed values.
     */
    public void updateFromSync(DepotInterfaceSyncPayload payload) {
        applySnapshot(payload);
    }

    /**
     * Server-only refresh that returns early on the client or without a viewer. Otherwise it
     * rebuilds the snapshot and applies it to this server copy first, so both sides hold the same
     * values, then sends it.
     */
    public void syncToViewer() {
        if (viewer == null || depot == null) {
            return;
        }
        DepotInterfaceSyncPayload payload = snapshot(viewer, interfacePos, depot, containerId);
        applySnapshot(payload);
        PacketDistributor.sendToPlayer(viewer, payload);
    }

    public BlockPos interfacePos() {
        return interfacePos;
    }

    public String depotName() {
        return depotName;
    }

    public String corporationName() {
        return corporationName;
    }

    public String authorName() {
        // A null or blank stored name is shown as "Unknown", matching the default used when the
        // name is read from the block entity.
        return authorName == null || authorName.isBlank() ? "Unknown" : authorName;
    }

    public int openCount() {
        return acceptedCount;
    }

    public int acceptedCount() {
        return acceptedCount;
    }

    public int maxOpen() {
        return maxOpen;
    }

    public int bankBalanceSpurs() {
        return bankBalanceSpurs;
    }

    public boolean submitAllowed() {
        return submitAllowed;
    }

    public List<Entry> entries() {
        return availableEntries;
    }

    public List<Entry> availableEntries() {
        return availableEntries;
    }

    public List<Entry> acceptedEntries() {
        return acceptedEntries;
    }

    public List<ReputationEntry> reputationEntries() {
        return reputationEntries;
    }

    /**
     * Reads the placing player's name from the DepotInterfaceBlockEntity at interfacePos; any
     * other block entity, no block entity, or a blank name gives "Unknown".
     */
    private static String authorName(Player player, BlockPos interfacePos) {
        if (player.level().getBlockEntity(interfacePos) instanceof DepotInterfaceBlockEntity depotInterface) {
            String placedBy = depotInterface.placedBy();
            return placedBy.isBlank() ? "Unknown" : placedBy;
        }
        return "Unknown";
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu adds no slots, so a shift-click transfer never moves anything.
        return ItemStack.EMPTY;
    }

    /**
     * Runs the normal change broadcast first, then resyncs only on the server, when the viewer's
     * tickCount is a multiple of SYNC_INTERVAL_TICKS.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null || depot == null) {
            return;
        }
        if (viewer.tickCount % SYNC_INTERVAL_TICKS == 0) {
            syncToViewer();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the player is within 8 blocks (squared distance 64) of the block centre. For
        // a block at (10, 64, 10) the centre is (10.5, 64.5, 10.5), so a player at x 18.5 with the
        // same y and z keeps the menu and one at x 18.6 does not.
        return player.distanceToSqr(interfacePos.getX() + 0.5D, interfacePos.getY() + 0.5D, interfacePos.getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Reputation row for one corporation, sent with the field order used by read and write.
     */
    public record ReputationEntry(
        ResourceLocation corpId,
        String displayName,
        String primaryColor,
        String secondaryColor,
        int reputation
    ) {
        /**
         * Reads fields in the order write puts them; the string limits (80 for the name, 24 for
         * each colour) must match write, since readUtf and writeUtf reject longer strings.
         */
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
     * Network view of one contract, built from a DepotContract on the server and rebuilt from the
     * buffer on the client.
     */
    public record Entry(
        UUID contractId,
        ContractKind kind,
        ResourceLocation itemId,
        String title,
        String shortDescription,
        String longDescription,
        int requestedCount,
        int deliveredCount,
        int rewardEstimate,
        int reputationEstimate,
        int priceSpurs,
        int sizeRating,
        int complexityRating,
        int mapScale,
        String placementLabel,
        int durationTicks,
        long timeRemainingTicks,
        ContractState state
    ) {
        static Entry from(DepotContract contract, long gameTime) {
            return new Entry(
                contract.contractId(),
                contract.kind(),
                contract.itemId(),
                contract.title(),
                contract.shortDescription(),
                contract.longDescription(),
                contract.requestedCount(),
                contract.deliveredCount(),
                contract.rewardEstimate(),
                contract.reputationEstimate(),
                contract.priceSpurs(),
                contract.sizeRating(),
                contract.complexityRating(),
                contract.mapScale(),
                contract.placementLabel(),
                contract.durationTicks(),
                0L,
                contract.state()
            );
        }

        /**
         * Enums travel as their constant names and are restored with valueOf. Renaming a
         * ContractKind or ContractState constant therefore breaks reading, and an unknown name
         * throws IllegalArgumentException.
         */
        public static Entry read(RegistryFriendlyByteBuf buffer) {
            return new Entry(
                buffer.readUUID(),
                ContractKind.valueOf(buffer.readUtf(40)),
                buffer.readResourceLocation(),
                buffer.readUtf(120),
                buffer.readUtf(240),
                buffer.readUtf(1024),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(24),
                buffer.readVarInt(),
                buffer.readVarLong(),
                ContractState.valueOf(buffer.readUtf(20))
            );
        }

        /**
         * Writes in the order read consumes, with each writeUtf limit equal to the matching
         * readUtf limit; for example, a long description over 1024 characters cannot be written.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(contractId);
            buffer.writeUtf(kind.name(), 40);
            buffer.writeResourceLocation(itemId);
            buffer.writeUtf(title, 120);
            buffer.writeUtf(shortDescription, 240);
            buffer.writeUtf(longDescription, 1024);
            buffer.writeVarInt(requestedCount);
            buffer.writeVarInt(deliveredCount);
            buffer.writeVarInt(rewardEstimate);
            buffer.writeVarInt(reputationEstimate);
            buffer.writeVarInt(priceSpurs);
            buffer.writeVarInt(sizeRating);
            buffer.writeVarInt(complexityRating);
            buffer.writeVarInt(mapScale);
            buffer.writeUtf(placementLabel, 24);
            buffer.writeVarInt(durationTicks);
            buffer.writeVarLong(timeRemainingTicks);
            buffer.writeUtf(state.name(), 20);
        }
    }
}
