/*
 * Acts as a static front for contract data stored once in the overworld's saved data, which every
 * call fetches or creates. Several read paths first purge available offers according to the
 * current in-game day, which is day time divided by 24000. A player's offers are regenerated
 * lazily when that player queries a depot, with the day as seed salt, so repeated queries within
 * one day show the same list. The accepted-contract limit comes from reputation with the depot's
 * corporation: rank is 1 plus one per 50 reputation, multiplied by a configured number per rank.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotRecord;
import com.draleren.createtradedepots.depot.DepotState;
import com.draleren.createtradedepots.reputation.ReputationManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DepotContractManager {
    private DepotContractManager() {
    }

    /**
     * Makes sure the default item contract tables and the salvage files exist.
     */
    public static void ensureDefaultsAvailable() {
        ItemContractTableFiles.ensureDefaultTablesAvailable();
        SalvageWreckManager.ensureFilesAvailable();
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // Contracts refresh lazily when players/UI requests them.
    }

    /**
     * Purges first so that offers stale for today are not returned.
     */
    public static List<DepotContract> all(MinecraftServer server) {
        cleanupAvailableContractsIfNeeded(server);
        return data(server).all();
    }

    public static List<CompletedContractHistory> completedHistory(MinecraftServer server, UUID playerId) {
        return data(server).completedHistory(playerId);
    }

    public static Optional<DepotContract> get(MinecraftServer server, UUID contractId) {
        return data(server).get(contractId);
    }

    public static DepotContract save(MinecraftServer server, DepotContract contract) {
        return data(server).put(contract);
    }

    /**
     * Replaces this player's available offers at the depot and stamps them with the current day.
     */
    public static List<DepotContract> replacePlayerAvailableContractsForDepot(MinecraftServer server, DepotRecord depot, UUID playerId, List<DepotContract> contracts) {
        cleanupAvailableContractsIfNeeded(server);
        return data(server).replaceAvailableDepotContracts(depot.depotId(), playerId, contracts, currentMinecraftDay(server));
    }

    public static boolean remove(MinecraftServer server, UUID contractId) {
        return data(server).remove(contractId);
    }

    public static int removeDepotReferences(MinecraftServer server, UUID depotId) {
        return data(server).removeDepotReferences(depotId);
    }

    public static void recordCompletedContract(MinecraftServer server, DepotContract contract) {
        data(server).recordCompletedContract(contract, currentMinecraftDay(server));
    }

    public static List<DepotContract> contractsForDepot(MinecraftServer server, DepotRecord depot) {
        cleanupAvailableContractsIfNeeded(server);
        return data(server).forDepot(depot.depotId());
    }

    /**
     * Runs in order: purge, regenerate this player's offers if they are due, then filter. Only
     * contracts owned by this player are returned, in any stored state, so shared contracts with a
     * null owner are left out.
     */
    public static List<DepotContract> contractsForDepot(MinecraftServer server, DepotRecord depot, UUID playerId) {
        cleanupAvailableContractsIfNeeded(server);
        refreshPlayerAvailableContractsIfNeeded(server, depot, playerId);
        return data(server).forDepot(depot.depotId()).stream()
                .filter(contract -> playerId.equals(contract.ownerPlayerId()))
                .toList();
    }

    public static int maxOpenContracts(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return maxAcceptedContracts(server, depot, playerId);
    }

    /**
     * For example, reputation 120 gives rank 3, and with 2 contracts configured per rank the limit
     * is 6.
     */
    public static int maxAcceptedContracts(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return contractRank(server, depot, playerId) * TradeDepotsConfig.ACCEPTED_ITEM_CONTRACTS_PER_RANK.get();
    }

    /**
     * Depends only on config; the depot and the player do not affect the result.
     */
    public static int maxAvailableContracts(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return TradeDepotsConfig.AVAILABLE_ITEM_CONTRACTS_PER_DEPOT.get();
    }

    public static int contractRank(MinecraftServer server, DepotRecord depot, UUID playerId) {
        int reputation = ReputationManager.getRep(server, playerId, depot.corpId());
        // Integer division truncates, so 49 gives rank 1 and 50 gives rank 2. Negative reputation
        // such as -120 would compute -1, which the max raises back to 1.
        return Math.max(1, 1 + (reputation / 50));
    }

    /**
     * Counts only this depot, including both AVAILABLE and ACCEPTED contracts.
     */
    public static int openContractCount(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return (int) data(server).forDepot(depot.depotId()).stream()
                .filter(contract -> playerId.equals(contract.ownerPlayerId()))
                .filter(contract -> contract.state() == ContractState.AVAILABLE || contract.state() == ContractState.ACCEPTED)
                .count();
    }

    /**
     * Counts across all depots of the same corporation, and only accepted item-fulfillment
     * contracts, so salvage leads do not count toward the limit.
     */
    public static int acceptedContractCountForCorp(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return (int) data(server).all().stream()
                .filter(contract -> depot.corpId().equals(contract.corpId()))
                .filter(contract -> playerId.equals(contract.ownerPlayerId()))
                .filter(contract -> contract.state() == ContractState.ACCEPTED)
                .filter(DepotContract::isItemFulfillment)
                .count();
    }

    /**
     * Uses strict less-than, so acceptance is refused once the count reaches the limit.
     */
    public static boolean canAcceptContract(MinecraftServer server, DepotRecord depot, UUID playerId) {
        return acceptedContractCountForCorp(server, depot, playerId) < maxAcceptedContracts(server, depot, playerId);
    }

    public static List<DepotContract> rerollContractsForDepot(MinecraftServer server, DepotRecord depot) {
        // The nanoTime salt gives a different list on each call. It uses the shared overload: no
        // player, three contracts and no rating cap.
        return generateContractsForDepot(server, depot, System.nanoTime());
    }

    private static List<DepotContract> generateInitialContractsForDepot(MinecraftServer server, DepotRecord depot) {
        return generateContractsForDepot(server, depot, currentMinecraftDay(server));
    }

    /**
     * A PLANNED depot gets an empty list, and its stored contracts are left untouched. An
     * unregistered corporation falls back to KnownCorporation.fallback.
     */
    private static List<DepotContract> generateContractsForDepot(MinecraftServer server, DepotRecord depot, long rerollSalt) {
        if (depot.state() == DepotState.PLANNED) {
            return List.of();
        }

        KnownCorporation corporation = CorporationManager.get(server, depot.corpId())
                .orElse(KnownCorporation.fallback(depot.corpId()));
        long seed = server.overworld().getSeed();
        List<DepotContract> generated = DepotContractGenerator.generate(depot, corporation, seed, rerollSalt);
        return data(server).replaceAvailableDepotContracts(depot.depotId(), generated, currentMinecraftDay(server));
    }

    /**
     * Regenerates the shared offers at most once per day, because the stored refresh day is
     * compared with today.
     */
    private static void refreshAvailableContractsIfNeeded(MinecraftServer server, DepotRecord depot) {
        if (depot.state() == DepotState.PLANNED) {
            return;
        }
        cleanupAvailableContractsIfNeeded(server);
        DepotContractSavedData data = data(server);
        long currentDay = currentMinecraftDay(server);
        if (data.lastAvailableRefreshDay(depot.depotId()) >= currentDay) {
            return;
        }
        generateContractsForDepot(server, depot, currentDay);
    }

    private static void refreshPlayerAvailableContractsIfNeeded(MinecraftServer server, DepotRecord depot, UUID playerId) {
        if (depot.state() == DepotState.PLANNED) {
            return;
        }
        cleanupAvailableContractsIfNeeded(server);
        DepotContractSavedData data = data(server);
        long currentDay = currentMinecraftDay(server);
        int slotsToShow = maxAvailableContracts(server, depot, playerId);
        // Already refreshed today: regeneration is skipped unless the player holds more available
        // offers than the configured slots. Having fewer, for example after accepting some, does
        // not trigger a refill the same day.
        if (data.lastAvailableRefreshDay(depot.depotId(), playerId) >= currentDay) {
            int currentAvailable = (int) data.forDepot(depot.depotId()).stream()
                    .filter(contract -> playerId.equals(contract.ownerPlayerId()))
                    .filter(contract -> contract.state() == ContractState.AVAILABLE)
                    .count();
            if (currentAvailable <= slotsToShow) {
                return;
            }
        }
        // Also reached on the player's first query of a new day.
        generatePlayerContractsForDepot(server, depot, playerId, currentDay, slotsToShow);
    }

    /**
     * A planned depot or a zero count clears this player's available offers and still stamps
     * refreshDay.
     */
    private static List<DepotContract> generatePlayerContractsForDepot(MinecraftServer server, DepotRecord depot, UUID playerId, long refreshDay, int contractCount) {
        if (depot.state() == DepotState.PLANNED || contractCount <= 0) {
            return data(server).replaceAvailableDepotContracts(depot.depotId(), playerId, List.of(), refreshDay);
        }

        KnownCorporation corporation = CorporationManager.get(server, depot.corpId())
                .orElse(KnownCorporation.fallback(depot.corpId()));
        long seed = server.overworld().getSeed();
        // The cap is rank plus 1. Rank 1 gives a cap of 2, which allows only complexity 1 at size
        // 1.
        int maxRatingSum = contractRank(server, depot, playerId) + 1;
        // The refresh day is the salt, so the same day, player and depot always produce the same
        // offers.
        List<DepotContract> generated = DepotContractGenerator.generate(depot, corporation, seed, refreshDay, playerId, contractCount, maxRatingSum);
        return data(server).replaceAvailableDepotContracts(depot.depotId(), playerId, generated, refreshDay);
    }

    private static long currentMinecraftDay(MinecraftServer server) {
        // 24000 ticks make one day, and negative day time is clamped to day 0.
        return Math.max(0L, server.overworld().getDayTime() / 24000L);
    }

    /**
     * Only purges stale offers; no contracts are generated here.
     */
    public static void ensureContractsForExistingDepots(MinecraftServer server) {
        cleanupAvailableContractsIfNeeded(server);
    }

    public static void cleanupAvailableContractsIfNeeded(MinecraftServer server) {
        data(server).cleanupAvailableContractsForDay(currentMinecraftDay(server));
    }

    public static long currentGameTime(MinecraftServer server) {
        return Math.max(0L, server.overworld().getGameTime());
    }

    private static DepotContractSavedData data(MinecraftServer server) {
        // Kept in the overworld's storage, so every dimension shares one dataset.
        return server.overworld().getDataStorage().computeIfAbsent(DepotContractSavedData.FACTORY, DepotContractSavedData.DATA_NAME);
    }
}
