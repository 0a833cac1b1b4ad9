/*
 * Routes this mod's network traffic: it registers five server-to-client sync payloads that are
 * handed to client-side handlers, and three client-to-server action payloads whose handlers run
 * the depot contract workflows on the server. Every handler defers its work through the payload
 * context's enqueueWork, and the server-bound handlers act only for a ServerPlayer. Accepting a
 * contract, submitting items, reprinting a salvage map and forfeiting all reload the contract from
 * DepotContractManager and check it against server state, then save the change and resync
 * whichever contract-related menu the player has open. Salvage leads also pass through a
 * restoration reservation, a spurs charge and an asynchronous wreck placement, with a
 * PreparedSalvage object carrying results and refund status between the paperwork callbacks.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.contract.ContractItem;
import com.draleren.createtradedepots.contract.ContractPaperworkManager;
import com.draleren.createtradedepots.contract.ContractSlipMenu;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.contract.DepotTransactionSounds;
import com.draleren.createtradedepots.contract.SalvageLeadMaps;
import com.draleren.createtradedepots.contract.SalvageWreckManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotInterfaceBlockEntity;
import com.draleren.createtradedepots.depot.DepotInterfaceMenu;
import com.draleren.createtradedepots.depot.DepotManager;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.depot.DepotSurveyMapItem;
import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.reputation.ReputationManager;
import com.draleren.createtradedepots.rivet.RivetBlockEntity;
import com.draleren.createtradedepots.rivet.RivetCargoAccess;
import com.draleren.createtradedepots.rivet.RivetMenu;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class TradeDepotsNetwork {
    /**
     * Ticks passed to ContractPaperworkManager.schedule between the first and second free salvage
     * lead of the admin concurrency test.
     */
    private static final int ADMIN_SALVAGE_TEST_DELAY_TICKS = 10;

    private TradeDepotsNetwork() {
    }

    /**
     * Must be called with the mod event bus so registerPayloads runs when NeoForge fires
     * RegisterPayloadHandlersEvent; without it none of the payloads below can be sent or received.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(TradeDepotsNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this channel version during connection negotiation, so it needs a new
        // value whenever any payload's codec or meaning changes.
        PayloadRegistrar registrar = event.registrar("create_trade_depots").versioned("2");
        // The five playToClient registrations deliver state for client-side display, and each
        // handler forwards to a Client* class instead of doing the work here.
        registrar.playToClient(DepotBoundaryPayload.TYPE, DepotBoundaryPayload.STREAM_CODEC, TradeDepotsNetwork::handleDepotBoundaries);
        registrar.playToClient(RivetCargoSyncPayload.TYPE, RivetCargoSyncPayload.STREAM_CODEC, TradeDepotsNetwork::handleRivetCargoSync);
        registrar.playToClient(RivetInfoSyncPayload.TYPE, RivetInfoSyncPayload.STREAM_CODEC, TradeDepotsNetwork::handleRivetInfoSync);
        registrar.playToClient(DepotInterfaceSyncPayload.TYPE, DepotInterfaceSyncPayload.STREAM_CODEC, TradeDepotsNetwork::handleDepotInterfaceSync);
        registrar.playToClient(ContractSlipSyncPayload.TYPE, ContractSlipSyncPayload.STREAM_CODEC, TradeDepotsNetwork::handleContractSlipSync);
        // The three playToServer registrations carry player requests, and their handlers re-check
        // the ids and positions they receive against server state before acting.
        registrar.playToServer(AcceptDepotContractPayload.TYPE, AcceptDepotContractPayload.STREAM_CODEC, TradeDepotsNetwork::handleAcceptDepotContract);
        registrar.playToServer(ContractSlipActionPayload.TYPE, ContractSlipActionPayload.STREAM_CODEC, TradeDepotsNetwork::handleContractSlipAction);
        registrar.playToServer(RivetCargoActionPayload.TYPE, RivetCargoActionPayload.STREAM_CODEC, TradeDepotsNetwork::handleRivetCargoAction);
    }

    private static void handleDepotBoundaries(DepotBoundaryPayload payload, IPayloadContext context) {
        // enqueueWork defers the update to the main thread instead of running it on the network
        // thread that decoded the payload; the other handlers below follow the same pattern.
        context.enqueueWork(() -> ClientDepotBoundaryCache.handle(payload));
    }

    private static void handleRivetCargoSync(RivetCargoSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientRivetCargoSync.handle(payload));
    }

    private static void handleRivetInfoSync(RivetInfoSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientRivetInfoSync.handle(payload));
    }

    private static void handleDepotInterfaceSync(DepotInterfaceSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientDepotInterfaceSync.handle(payload));
    }

    private static void handleContractSlipSync(ContractSlipSyncPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientContractSlipSync.handle(payload));
    }

    private static void handleRivetCargoAction(RivetCargoActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The action applies only when the player's currently open menu is the RivetMenu the
            // client named, matched by container id and rivet position. A packet sent for a menu
            // that has since closed or changed is dropped without a message.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof RivetMenu menu)
                    || menu.containerId != payload.containerId()
                    || !menu.rivetPos().equals(payload.rivetPos())) {
                return;
            }
            menu.handleCargoAction(player, payload);
        });
    }

    private static void handleAcceptDepotContract(AcceptDepotContractPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Server-bound handlers ignore any context whose player is not a ServerPlayer.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // Looks up the block entity at the position the client supplied. Anything other than a
            // DepotInterfaceBlockEntity there ends the request with a chat message.
            BlockEntity blockEntity = player.level().getBlockEntity(payload.interfacePos());
            if (!(blockEntity instanceof DepotInterfaceBlockEntity depotInterface)) {
                player.sendSystemMessage(Component.literal("Depot Interface: missing interface block."));
                return;
            }
            Optional<DepotRecord> depot = depotInterface.resolveAttachedDepot(player.getServer());
            if (depot.isEmpty()) {
                player.sendSystemMessage(Component.literal("Depot Interface: no registered depot protects this block."));
                return;
            }
            // From here on the contract is re-read by id on the server, so the client's view of
            // its state is not relied on.
            Optional<DepotContract> foundContract = DepotContractManager.get(player.getServer(), payload.contractId());
            if (foundContract.isEmpty()) {
                player.sendSystemMessage(Component.literal("Depot Interface: contract is no longer available."));
                return;
            }
            DepotContract contract = foundContract.get();
            // Three conditions must all hold: the contract belongs to the depot this interface
            // resolves to, it is still AVAILABLE, and its owner is this player. Failing any of
            // them gives the same message.
            if (!contract.depotId().equals(depot.get().depotId())
                    || contract.state() != ContractState.AVAILABLE
                    || !player.getUUID().equals(contract.ownerPlayerId())) {
                player.sendSystemMessage(Component.literal("Depot Interface: contract is not available to you."));
                return;
            }
            // Salvage leads branch off before the accepted-contract limit check, so that limit is
            // not checked for them here; they are paid for in spurs instead.
            if (contract.isSalvageLead()) {
                acceptSalvageLead(player, depot.get(), contract);
                return;
            }
            // Checked now for immediate feedback, and checked again inside acceptItemFulfillment's
            // paperwork callback.
            if (!DepotContractManager.canAcceptContract(player.getServer(), depot.get(), player.getUUID())) {
                player.sendSystemMessage(Component.literal("Depot Interface: accepted contract limit reached for " + depot.get().corpId() + "."));
                return;
            }
            acceptItemFulfillment(player, depot.get(), contract);
        });
    }

    private static void acceptItemFulfillment(ServerPlayer player, DepotRecord depot, DepotContract contract) {
        // The first callback is empty and the second does the acceptance. That second callback
        // re-fetches the contract and repeats the AVAILABLE and limit checks instead of relying on
        // the checks made in the handler.
        ContractPaperworkManager.begin(player, () -> {
        }, () -> {
            Optional<DepotContract> current = DepotContractManager.get(player.getServer(), contract.contractId());
            if (current.isEmpty() || current.get().state() != ContractState.AVAILABLE) {
                return;
            }
            if (!DepotContractManager.canAcceptContract(player.getServer(), depot, player.getUUID())) {
                player.sendSystemMessage(Component.literal("Depot Interface: accepted contract limit reached for "
                        + depot.corpId() + "."));
                return;
            }
            // acceptedBy produces the accepted copy, and save returns the stored contract, which
            // the slip and the menu sync then use.
            DepotContract accepted = DepotContractManager.save(player.getServer(),
                    current.get().acceptedBy(player.getUUID()));
            ItemStack slip = ContractItem.create(accepted, depot.name());
            // A slip that does not fit in the inventory is dropped at the player rather than lost.
            if (!player.getInventory().add(slip)) {
                player.drop(slip, false);
            }
            syncOpenMenus(player, accepted);
        });
    }

    private static void acceptSalvageLead(ServerPlayer player, DepotRecord depot, DepotContract contract) {
        // The balance is checked before the reservation is taken, so a player who cannot pay never
        // holds it. The actual charge happens later, in prepareSalvageLeadAsync.
        if (NumismaticsPaymentHelper.getPlayerBalanceSpurs(player) < contract.priceSpurs()) {
            DepotTransactionSounds.playDenied(player);
            player.sendSystemMessage(Component.literal("Depot Interface: not enough spurs for this salvage lead."));
            return;
        }
        // When tryReserveRestoration returns false the request is turned away with a denial sound.
        // Once it succeeds, the reservation has to be released on every exit path below.
        if (!SalvageWreckManager.tryReserveRestoration()) {
            DepotTransactionSounds.playDenied(player);
            player.sendSystemMessage(Component.literal(
                    "Depot Interface: a salvage recovery is already being processed. Try again shortly."));
            return;
        }

        // One PreparedSalvage is shared by the three callbacks below. Preparation fills it,
        // completion reads the contract and map from it, and failure reads its charged flag to
        // decide on a refund.
        PreparedSalvage prepared = new PreparedSalvage();
        if (!ContractPaperworkManager.begin(player,
                job -> prepareSalvageLeadAsync(player, depot, contract, prepared, true, job),
                completedPlayer -> completeSalvageLead(completedPlayer, prepared),
                failure -> {
                    // The failure path refunds any charge and releases the reservation. It then
                    // looks the player up again by UUID, because getPlayer returns null once that
                    // player is offline, and in that case the message is skipped.
                    refundSalvagePayment(player, contract, prepared);
                    SalvageWreckManager.releaseRestorationReservation();
                    ServerPlayer currentPlayer = player.getServer().getPlayerList().getPlayer(player.getUUID());
                    if (currentPlayer != null) {
                        currentPlayer.sendSystemMessage(Component.literal(
                                "Depot Interface: salvage printing failed: " + message(failure)));
                    }
                })) {
            // begin returning false means the paperwork did not start, so the reservation taken
            // above is released here.
            SalvageWreckManager.releaseRestorationReservation();
        }
    }

    /**
     * Deploys one free salvage lead now and a second one after ADMIN_SALVAGE_TEST_DELAY_TICKS.
     * Returns false only when the first fails; a failed second lead only produces a chat message.
     */
    public static boolean startAdminSalvageConcurrencyTest(ServerPlayer player, DepotRecord depot) {
        if (!acceptFreeAdminSalvageLead(player, depot, "first")) {
            return false;
        }
        // The scheduled callback receives its own player reference, delayedPlayer, which is used
        // for the second lead instead of the captured one.
        ContractPaperworkManager.schedule(player, ADMIN_SALVAGE_TEST_DELAY_TICKS, delayedPlayer -> {
            if (!acceptFreeAdminSalvageLead(delayedPlayer, depot, "second")) {
                delayedPlayer.sendSystemMessage(Component.literal(
                        "Salvage test: the delayed second lead could not be deployed."));
            }
        });
        return true;
    }

    private static boolean acceptFreeAdminSalvageLead(ServerPlayer player, DepotRecord depot, String sequenceLabel) {
        // Each offer uses a fresh Random, and a null offer is reported as no reusable ship
        // definitions being available.
        DepotContract offer = SalvageWreckManager.createOffer(depot, depot.corpId(), player.getUUID(), new Random());
        if (offer == null) {
            player.sendSystemMessage(Component.literal("Salvage test: no reusable ship definitions are available."));
            return false;
        }
        // The offer is saved first, and the returned stored copy is what gets prepared and
        // completed. This path takes no restoration reservation and calls the synchronous
        // prepareSalvageLead with chargePlayer false, so no spurs move.
        DepotContract savedOffer = DepotContractManager.save(player.getServer(), offer);
        PreparedSalvage prepared = new PreparedSalvage();
        if (!prepareSalvageLead(player, depot, savedOffer, prepared, false)) {
            return false;
        }
        completeSalvageLead(player, prepared);
        player.sendSystemMessage(Component.literal("Salvage test: assigned " + sequenceLabel
                + " lead " + savedOffer.title() + "."));
        return true;
    }

    /**
     * Synchronous counterpart of prepareSalvageLeadAsync. It charges when asked and places the
     * wreck immediately. On success it leaves accepted and map set in prepared and returns true;
     * on failure it messages the player and returns false.
     */
    private static boolean prepareSalvageLead(
            ServerPlayer player,
            DepotRecord depot,
            DepotContract contract,
            PreparedSalvage prepared,
            boolean chargePlayer
    ) {
        // chargePlayer is evaluated first, so with false there is no charge at all. When the
        // charge itself fails, nothing was taken and the method stops.
        if (chargePlayer && !NumismaticsPaymentHelper.chargePlayer(player, contract.priceSpurs())) {
            DepotTransactionSounds.playDenied(player);
            player.sendSystemMessage(Component.literal(
                    "Depot Interface: could not charge spurs for this salvage lead."));
            return false;
        }
        if (chargePlayer) {
            DepotTransactionSounds.playPayment(player);
        }
        try {
            SalvageWreckManager.PlacementResult placement = SalvageWreckManager.placeAcceptedWreck(
                    player.getServer(), player.serverLevel(), depot, contract, player.getRandom());
            // The accepted contract records the player, the dimension of the player's current
            // level, the placement target coordinates, and the map scale and rotation from the
            // placement result.
            prepared.accepted = contract.acceptedSalvageBy(player.getUUID(), Long.MIN_VALUE,
                    player.serverLevel().dimension().location(), placement.target().getX(),
                    placement.target().getY(), placement.target().getZ(),
                    placement.mapScale(), placement.rotationDegrees());
            // An unknown corporation id falls back to KnownCorporation.fallback, so the map still
            // gets a display name.
            var corporation = CorporationManager
                    .get(player.getServer(), prepared.accepted.corpId())
                    .orElse(KnownCorporation.fallback(prepared.accepted.corpId()));
            prepared.map = SalvageLeadMaps.create(player.serverLevel(), prepared.accepted,
                    placement.mapCenter(), corporation.displayName());
            return true;
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            if (chargePlayer) {
                NumismaticsPaymentHelper.payPlayer(player, contract.priceSpurs());
            }
            player.sendSystemMessage(Component.literal(
                    "Depot Interface: could not deploy salvage ship: " + message(exception)));
            return false;
        }
    }

    /**
     * Asynchronous preparation used by acceptSalvageLead. It reports through job.succeed or
     * job.fail rather than a return value, and it never refunds by itself; refunds are left to the
     * paperwork failure callback, which relies on prepared.charged.
     */
    private static void prepareSalvageLeadAsync(
            ServerPlayer player,
            DepotRecord depot,
            DepotContract contract,
            PreparedSalvage prepared,
            boolean chargePlayer,
            ContractPaperworkManager.PaperworkJob job
    ) {
        // A failed charge fails the job and releases the reservation taken in acceptSalvageLead.
        // charged stays false, so the failure callback issues no refund.
        if (chargePlayer && !NumismaticsPaymentHelper.chargePlayer(player, contract.priceSpurs())) {
            DepotTransactionSounds.playDenied(player);
            job.fail(new IOException("could not charge spurs for this salvage lead"));
            SalvageWreckManager.releaseRestorationReservation();
            return;
        }
        if (chargePlayer) {
            // charged is set right after a successful charge, so any later failure, synchronous or
            // reported through the job, leads refundSalvagePayment to pay the price back.
            prepared.charged = true;
            DepotTransactionSounds.playPayment(player);
        }
        try {
            // The success callback fills prepared and calls job.succeed, and its finally block
            // releases the reservation whether or not building the contract or map threw. Errors
            // reported by placement itself go to job::fail.
            SalvageWreckManager.placeAcceptedWreckAsync(
                    player.getServer(), player.serverLevel(), depot, contract, player.getRandom(), placement -> {
                        try {
                            prepared.accepted = contract.acceptedSalvageBy(player.getUUID(), Long.MIN_VALUE,
                                    player.serverLevel().dimension().location(), placement.target().getX(),
                                    placement.target().getY(), placement.target().getZ(),
                                    placement.mapScale(), placement.rotationDegrees());
                            var corporation = CorporationManager
                                    .get(player.getServer(), prepared.accepted.corpId())
                                    .orElse(KnownCorporation.fallback(prepared.accepted.corpId()));
                            prepared.map = SalvageLeadMaps.create(player.serverLevel(), prepared.accepted,
                                    placement.mapCenter(), corporation.displayName());
                            job.succeed();
                        } catch (RuntimeException placementException) {
                            job.fail(placementException);
                        } finally {
                            SalvageWreckManager.releaseRestorationReservation();
                        }
                    }, job::fail);
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            // An exception thrown while starting placement releases the reservation and fails the
            // job.
            SalvageWreckManager.releaseRestorationReservation();
            job.fail(exception);
        }
    }

    private static void completeSalvageLead(ServerPlayer player, PreparedSalvage prepared) {
        // Returns silently unless both the accepted contract and the map were prepared. When both
        // are present, the contract is saved only now, after the wreck was placed, and then the
        // map is delivered and menus are synced.
        if (prepared.accepted == null || prepared.map == null) {
            return;
        }
        DepotContract accepted = DepotContractManager.save(player.getServer(), prepared.accepted);
        deliverSalvageLeadMap(player, prepared.map);
        player.sendSystemMessage(Component.literal("Purchased salvage lead: " + accepted.title()));
        syncOpenMenus(player, accepted);
    }

    // Filled in while a salvage lead is being prepared and read once the paperwork completes or fails.
    private static final class PreparedSalvage {
        /**
         * Accepted salvage contract built from the placement result; null until preparation gets
         * that far.
         */
        private DepotContract accepted;
        /**
         * Salvage lead map for the player; null until preparation succeeds.
         */
        private ItemStack map;
        /**
         * True once spurs were taken for this lead; only prepareSalvageLeadAsync sets it.
         */
        private boolean charged;
        /**
         * Makes sure refundSalvagePayment pays back at most once, however often the failure path
         * runs.
         */
        private boolean refundAttempted;
    }

    /**
     * Pays back only when a charge happened and no refund was tried yet. refundAttempted is set
     * before paying, so a failed payout is logged and never retried. For a 50-spur lead, the first
     * call pays 50 and later calls return at once.
     */
    private static void refundSalvagePayment(ServerPlayer player, DepotContract contract, PreparedSalvage prepared) {
        if (!prepared.charged || prepared.refundAttempted) {
            return;
        }
        prepared.refundAttempted = true;
        if (!NumismaticsPaymentHelper.payPlayer(player, contract.priceSpurs())) {
            CreateTradeDepots.LOGGER.error(
                    "Could not refund {} spurs for failed salvage lead {} to {}.",
                    contract.priceSpurs(),
                    contract.contractId(),
                    player.getUUID()
            );
        }
    }

    private static void handleContractSlipAction(ContractSlipActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // A contract id the server no longer knows also has its slips removed from the
            // player's inventory, clearing stale paperwork.
            Optional<DepotContract> foundContract = DepotContractManager.get(player.getServer(), payload.contractId());
            if (foundContract.isEmpty()) {
                player.sendSystemMessage(Component.literal("Contract no longer exists."));
                removeContractSlips(player, payload.contractId());
                return;
            }
            DepotContract contract = foundContract.get();
            // A contract with no owner, or one owned by another player, is refused before any
            // action is dispatched.
            if (contract.ownerPlayerId() == null || !player.getUUID().equals(contract.ownerPlayerId())) {
                player.sendSystemMessage(Component.literal("This contract is not assigned to you."));
                return;
            }
            // Any action other than SUBMIT and REPRINT_MAP is treated as a forfeit.
            if (payload.action() == ContractSlipActionPayload.Action.SUBMIT) {
                submitContractItems(player, contract);
            } else if (payload.action() == ContractSlipActionPayload.Action.REPRINT_MAP) {
                reprintSalvageLeadMap(player, contract);
            } else {
                forfeitContract(player, contract);
            }
        });
    }

    private static void reprintSalvageLeadMap(ServerPlayer player, DepotContract contract) {
        // Only accepted salvage leads with a recorded target dimension can be reprinted. The
        // printing itself happens in the paperwork completion callback.
        if (!contract.isSalvageLead()
                || contract.state() != ContractState.ACCEPTED
                || contract.targetDimension() == null) {
            player.sendSystemMessage(Component.literal("This salvage lead cannot be reprinted."));
            return;
        }
        // Only the contract id is passed on, so completion works from a fresh lookup.
        ContractPaperworkManager.begin(player, () -> {
        }, () -> completeSalvageLeadMapReprint(player, contract.contractId()));
    }

    private static void completeSalvageLeadMapReprint(ServerPlayer player, UUID contractId) {
        Optional<DepotContract> foundContract = DepotContractManager.get(player.getServer(), contractId);
        if (foundContract.isEmpty()) {
            return;
        }
        DepotContract contract = foundContract.get();
        // All conditions are checked again, ownership included, against the contract as it is
        // stored at completion time.
        if (!contract.isSalvageLead()
                || contract.state() != ContractState.ACCEPTED
                || !player.getUUID().equals(contract.ownerPlayerId())
                || contract.targetDimension() == null) {
            return;
        }
        // The map is drawn for the stored target dimension rather than the player's current level.
        // A dimension the server has no level for ends the reprint with a message.
        ServerLevel targetLevel = player.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, contract.targetDimension()));
        if (targetLevel == null) {
            player.sendSystemMessage(Component.literal("This salvage lead's destination dimension is unavailable."));
            return;
        }
        var corporation = CorporationManager
                .get(player.getServer(), contract.corpId())
                .orElse(KnownCorporation.fallback(contract.corpId()));
        // reprintMapCenter derives the centre from the stored contract, since no placement result
        // is available here.
        ItemStack map = SalvageLeadMaps.create(targetLevel, contract,
                SalvageWreckManager.reprintMapCenter(contract), corporation.displayName());
        deliverSalvageLeadMap(player, map);
        player.sendSystemMessage(Component.literal("Reprinted salvage lead map: " + contract.title()));
    }

    /**
     * On a full inventory the map is dropped and nothing is resynced. Otherwise the inventory
     * menu, and any different open menu, send their full state to the client so the new map
     * appears at once.
     */
    private static void deliverSalvageLeadMap(ServerPlayer player, ItemStack map) {
        if (!player.getInventory().add(map)) {
            player.drop(map, false);
            return;
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastFullState();
        if (player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastFullState();
        }
    }

    private static void submitContractItems(ServerPlayer player, DepotContract contract) {
        // Checks run in this order: contract type, player standing inside this contract's depot,
        // ACCEPTED state, and a still-registered item. Each failure sends its own message and
        // stops.
        if (!contract.isItemFulfillment()) {
            player.sendSystemMessage(Component.literal("This contract does not accept item submissions."));
            return;
        }
        // The depot is found from the player's own block position and must be the contract's
        // depot, so submitting from another depot's area is refused.
        Optional<DepotRecord> currentDepot = DepotManager.getDepotAtBlockPos(
                        player.getServer(), player.level().dimension(), player.blockPosition())
                .filter(depot -> depot.depotId().equals(contract.depotId()));
        if (currentDepot.isEmpty()) {
            player.sendSystemMessage(Component.literal("Submit is only available inside this contract's depot boundary."));
            return;
        }
        if (contract.state() != ContractState.ACCEPTED) {
            player.sendSystemMessage(Component.literal("Only accepted contracts can receive submitted items."));
            return;
        }
        // The item registry returns AIR for an unknown id, which is how an item that is no longer
        // registered is detected.
        Item item = BuiltInRegistries.ITEM.get(contract.itemId());
        if (item == Items.AIR) {
            player.sendSystemMessage(Component.literal("Contract item is no longer registered: " + contract.itemId()));
            return;
        }
        // At most remainingCount items are taken, so a submission never over-delivers. For
        // example, with 64 requested and 40 delivered, up to 24 are removed.
        int removed = removeItems(player, currentDepot.get(), item, contract.remainingCount());
        if (removed <= 0) {
            player.sendSystemMessage(Component.literal("No matching items found in inventory or owned RIVET cargo: "
                    + new ItemStack(item).getHoverName().getString()));
            return;
        }
        // The delivered count grows by the number actually removed, and the saved result decides
        // whether the contract is now COMPLETED.
        DepotContract updated = DepotContractManager.save(player.getServer(), contract.withDeliveredCount(contract.deliveredCount() + removed));
        // Slips are refreshed with the new progress only while the depot record still exists,
        // since its name is printed on them.
        DepotManager.get(player.getServer(), contract.depotId())
                .ifPresent(depot -> refreshContractSlips(player, updated, depot.name()));
        syncOpenMenus(player, updated);
        // On completion the reward is paid, with the deposit sound only if payment succeeded.
        // Reputation is then granted, a survey map may be awarded, and the contract is recorded as
        // completed. It is then removed along with its slips, and menus are synced again.
        if (updated.state() == ContractState.COMPLETED) {
            if (NumismaticsPaymentHelper.payPlayer(player, updated.rewardEstimate())) {
                DepotTransactionSounds.playRewardDeposit(player, updated.rewardEstimate());
            }
            ReputationManager.completeContract(player.getServer(), player.getUUID(), updated.corpId(), updated.reputationEstimate());
            maybeRewardSurveyMap(player);
            DepotContractManager.recordCompletedContract(player.getServer(), updated);
            DepotContractManager.remove(player.getServer(), updated.contractId());
            removeContractSlips(player, updated.contractId());
            syncOpenMenus(player, updated);
        }
    }

    private static void maybeRewardSurveyMap(ServerPlayer player) {
        // Rolls the configured percentage: nextInt(100) gives 0 to 99, and a reward needs a value
        // below chance. So 25 gives 25 of 100 outcomes, and 100 or more always rewards. Nothing is
        // rolled when chance is 0 or less or the player has no undiscovered depot left.
        int chance = TradeDepotsConfig.ITEM_FULFILLMENT_SURVEY_MAP_REWARD_CHANCE_PERCENT.get();
        if (chance <= 0
                || !DepotSurveyMapItem.hasUndiscoveredDepot(player.serverLevel(), player)
                || player.getRandom().nextInt(100) >= chance) {
            return;
        }
        ItemStack surveyMap = new ItemStack(ModBlocks.DEPOT_SURVEY_MAP_ITEM.get());
        if (!player.getInventory().add(surveyMap)) {
            player.drop(surveyMap, false);
        }
        ContractPaperworkManager.playPaperworkSound(player);
        player.sendSystemMessage(Component.literal("Bonus reward: Depot Survey Map"));
    }

    private static void forfeitContract(ServerPlayer player, DepotContract contract) {
        // Any contract except a COMPLETED one can be forfeited, and the denial sound plays for
        // every forfeit that goes ahead.
        if (contract.state() == ContractState.COMPLETED) {
            player.sendSystemMessage(Component.literal("Completed contracts cannot be forfeited."));
            return;
        }
        DepotTransactionSounds.playDenied(player);
        // Salvage leads are dropped with no reputation penalty, and their maps are removed from
        // the inventory instead of slips.
        if (contract.isSalvageLead()) {
            DepotContractManager.remove(player.getServer(), contract.contractId());
            SalvageLeadMaps.removeFromInventory(player, contract.contractId());
            syncOpenMenus(player, contract);
            return;
        }
        // The penalty is at least 1, so a contract whose reputationEstimate is 0 or negative still
        // costs 1 reputation, while 5 costs 5.
        int penalty = Math.max(1, contract.reputationEstimate());
        ReputationManager.failContract(player.getServer(), player.getUUID(), contract.corpId(), penalty);
        DepotContractManager.remove(player.getServer(), contract.contractId());
        removeContractSlips(player, contract.contractId());
        // The contract is already removed, so menus are synced with a copy that keeps each listed
        // field but has state FAILED.
        syncOpenMenus(player, new DepotContract(
                contract.contractId(),
                contract.depotId(),
                contract.corpId(),
                contract.theme(),
                contract.itemId(),
                contract.requestedCount(),
                contract.deliveredCount(),
                contract.sizeRating(),
                contract.complexityRating(),
                contract.rewardEstimate(),
                contract.reputationEstimate(),
                ContractState.FAILED,
                contract.ownerPlayerId()
        ));
    }

    /**
     * Only the menu the player currently has open is refreshed. The contract argument is used only
     * by ContractSlipMenu; the other two menus resync without it.
     */
    private static void syncOpenMenus(ServerPlayer player, DepotContract contract) {
        if (player.containerMenu instanceof DepotInterfaceMenu depotMenu) {
            depotMenu.syncToViewer();
        }
        if (player.containerMenu instanceof ContractSlipMenu slipMenu) {
            slipMenu.syncToViewer(contract);
        }
        if (player.containerMenu instanceof RivetMenu rivetMenu) {
            rivetMenu.syncInfoForViewer();
        }
    }

    /**
     * Takes up to maxCount items from three sources in turn: the player's inventory slots, then
     * the cargo of an open RivetMenu, then RIVET subgrids the player owns inside the depot. It
     * stops once enough are taken. For example, maxCount 20 with 12 in the inventory and 5
     * reachable through the open menu leaves 3 to take from owned rivets. A negative maxCount
     * counts as 0 and returns 0.
     */
    private static int removeItems(ServerPlayer player, DepotRecord depot, Item item, int maxCount) {
        int remaining = Math.max(0, maxCount);
        int removed = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty() || !stack.is(item)) {
                continue;
            }
            int removedFromStack = Math.min(remaining, stack.getCount());
            stack.shrink(removedFromStack);
            remaining -= removedFromStack;
            removed += removedFromStack;
        }
        // The inventory is marked changed only when something was taken from it.
        if (removed > 0) {
            player.getInventory().setChanged();
        }
        if (remaining <= 0) {
            return removed;
        }

        if (player.containerMenu instanceof RivetMenu rivetMenu) {
            int removedFromOpenRivet = rivetMenu.removeContractCargoItems(player, item, remaining);
            remaining -= removedFromOpenRivet;
            removed += removedFromOpenRivet;
        }
        if (remaining <= 0) {
            return removed;
        }
        // The remaining count carries over from rivet to rivet, and the loop stops as soon as
        // nothing is left.
        List<RivetBlockEntity> rivets = RivetCargoAccess.ownedSubgridRivetsInDepot(player.serverLevel(), depot, player.getUUID());
        for (RivetBlockEntity rivet : rivets) {
            if (remaining <= 0) {
                break;
            }
            int removedFromCargo = RivetCargoAccess.removeItems(rivet, item, remaining);
            remaining -= removedFromCargo;
            removed += removedFromCargo;
        }
        return removed;
    }

    private static void refreshContractSlips(ServerPlayer player, DepotContract contract, String depotName) {
        // Matches slips by item type and by the contract id stored on the stack, and refreshes
        // each matching stack in place; slips for other contracts are untouched.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                    && ContractItem.contractId(stack).filter(contract.contractId()::equals).isPresent()) {
                ContractItem.refresh(stack, contract, depotName);
            }
        }
    }

    private static void removeContractSlips(ServerPlayer player, UUID contractId) {
        // Matching slips are emptied by setting their count to 0, and the inventory is marked
        // changed even when nothing matched.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                    && ContractItem.contractId(stack).filter(contractId::equals).isPresent()) {
                stack.setCount(0);
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank, so the
     * player always sees some reason.
     */
    private static String message(Exception exception) {
        return exception.getMessage() != null && !exception.getMessage().isBlank()
                ? exception.getMessage()
                : exception.getClass().getSimpleName();
    }

}
