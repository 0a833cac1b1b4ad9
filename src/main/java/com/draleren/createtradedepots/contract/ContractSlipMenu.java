/*
 * Menu behind the contract slip screen, holding a Data snapshot of one contract instead of
 * inventory slots. On the server it is built from a DepotContract and the viewing player. On the
 * client it is rebuilt from the opening buffer, which writeOpeningData fills with the same
 * snapshot. While it is open, the server side recomputes the snapshot every 20 ticks of the viewer
 * and sends it as a ContractSlipSyncPayload; updateFromSync replaces the held snapshot with a
 * synced one.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.network.ContractSlipSyncPayload;
import com.draleren.createtradedepots.registry.ModMenus;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ContractSlipMenu extends AbstractContainerMenu {
    /**
     * Resend period, checked against the viewer's tickCount.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;
    /**
     * Null in the client-side menu, which turns syncToViewer and the periodic resend into no-ops
     * there.
     */
    private final Player viewer;
    private Data data;

    /**
     * Client-side constructor: the buffer must hold exactly what Data.write wrote, in the same
     * order.
     */
    public ContractSlipMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenus.CONTRACT_SLIP.get(), containerId);
        this.viewer = null;
        this.data = Data.read(buffer);
    }

    public ContractSlipMenu(int containerId, Inventory inventory, DepotContract contract) {
        super(ModMenus.CONTRACT_SLIP.get(), containerId);
        this.viewer = inventory.player;
        this.data = dataFor(inventory.player, contract);
    }

    /**
     * Computes the same snapshot that the server menu builds, so both sides open with matching
     * data.
     */
    public static void writeOpeningData(RegistryFriendlyByteBuf buffer, Player player, DepotContract contract) {
        dataFor(player, contract).write(buffer);
    }

    private static Data dataFor(Player player, DepotContract contract) {
        // A contract whose depot is no longer known shows as Unknown Depot, and an unknown
        // corporation uses KnownCorporation.fallback.
        Optional<DepotRecord> depot = DepotManager.get(player.getServer(), contract.depotId());
        String depotName = depot.map(DepotRecord::name).orElse("Unknown Depot");
        KnownCorporation corporation = CorporationManager.get(player.getServer(), contract.corpId())
                .orElse(KnownCorporation.fallback(contract.corpId()));
        // True only when the player's block position lies in a depot and that depot is the
        // contract's own; this becomes submitAllowed.
        boolean inDepotBounds = DepotManager.getDepotAtBlockPos(player.getServer(), player.level().dimension(), player.blockPosition())
                .map(currentDepot -> currentDepot.depotId().equals(contract.depotId()))
                .orElse(false);
        // An item id that resolves to air is shown with the paper item's name. The forfeit penalty
        // is the reputation estimate but at least 1, e.g. 0 gives 1 and 5 gives 5.
        return new Data(
                contract.contractId(),
                corporation.displayName(),
                depotName,
                contract.itemId(),
                new ItemStack(BuiltInRegistries.ITEM.get(contract.itemId()) == Items.AIR ? Items.PAPER : BuiltInRegistries.ITEM.get(contract.itemId())).getHoverName().getString(),
                contract.requestedCount(),
                contract.deliveredCount(),
                contract.rewardEstimate(),
                contract.reputationEstimate(),
                Math.max(1, contract.reputationEstimate()),
                contract.state(),
                inDepotBounds);
    }

    public Data data() {
        return data;
    }

    /**
     * Replaces the whole snapshot; nothing is merged.
     */
    public void updateFromSync(Data data) {
        this.data = data;
    }

    /**
     * Server side only: recomputes the snapshot from the live contract and player, then sends it
     * tagged with containerId so the client can match it to this menu.
     */
    public void syncToViewer(DepotContract contract) {
        if (viewer instanceof ServerPlayer player) {
            this.data = dataFor(player, contract);
            PacketDistributor.sendToPlayer(player, new ContractSlipSyncPayload(containerId, this.data));
        }
    }

    /**
     * There are no slots, so shift-clicking moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Besides the normal broadcast, every 20 player ticks the contract is looked up again and
     * resent; if it no longer exists, nothing is sent and the last snapshot stays.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer instanceof ServerPlayer player && player.tickCount % SYNC_INTERVAL_TICKS == 0) {
            DepotContractManager.get(player.getServer(), data.contractId()).ifPresent(this::syncToViewer);
        }
    }

    /**
     * Always valid, so the screen stays open however far the player moves; submitAllowed is what
     * follows the player's position.
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Snapshot sent over the network; forfeitPenalty and submitAllowed are derived in dataFor, not
     * copied from the contract.
     */
    public record Data(
            UUID contractId,
            String corporationName,
            String depotName,
            ResourceLocation itemId,
            String itemDisplayName,
            int requestedCount,
            int deliveredCount,
            int rewardEstimate,
            int reputationEstimate,
            int forfeitPenalty,
            ContractState state,
            boolean submitAllowed
    ) {
        /**
         * Clamped at 0 so over-delivery never shows a negative count, e.g. 64 requested and 70
         * delivered gives 0.
         */
        public int remainingCount() {
            return Math.max(0, requestedCount - deliveredCount);
        }

        /**
         * Field order and string limits, 80 for text and 20 for the state, must match write. The
         * state travels as its enum name, so valueOf throws on a name this side does not know.
         */
        public static Data read(RegistryFriendlyByteBuf buffer) {
            return new Data(
                    buffer.readUUID(),
                    buffer.readUtf(80),
                    buffer.readUtf(80),
                    buffer.readResourceLocation(),
                    buffer.readUtf(80),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    ContractState.valueOf(buffer.readUtf(20)),
                    buffer.readBoolean());
        }

        /**
         * Writes in the order read expects; a string longer than its limit fails to encode.
         */
        public void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(contractId);
            buffer.writeUtf(corporationName, 80);
            buffer.writeUtf(depotName, 80);
            buffer.writeResourceLocation(itemId);
            buffer.writeUtf(itemDisplayName, 80);
            buffer.writeVarInt(requestedCount);
            buffer.writeVarInt(deliveredCount);
            buffer.writeVarInt(rewardEstimate);
            buffer.writeVarInt(reputationEstimate);
            buffer.writeVarInt(forfeitPenalty);
            buffer.writeUtf(state.name(), 20);
            buffer.writeBoolean(submitAllowed);
        }
    }
}
