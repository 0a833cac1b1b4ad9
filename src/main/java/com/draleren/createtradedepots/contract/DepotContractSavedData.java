/*
 * Stores a world's trade depot contracts as Minecraft saved data. It also keeps a short per-player
 * history of completed contracts and the last day each depot, or each depot and player pair, had
 * its available offers refreshed. Every mutator changes the in-memory maps and calls setDirty so
 * the level storage writes the data again. save flattens each map into NBT lists, and load
 * rebuilds them while skipping malformed entries. On load, contracts still stored as completed are
 * moved into history, and a once-per-day cleanup discards all available offers and refresh
 * markers.
 */
package com.draleren.createtradedepots.contract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

public final class DepotContractSavedData extends SavedData {
    static final String DATA_NAME = "create_trade_depots_contracts";
    /**
     * Pairs the empty constructor with load, so the level's data storage can create fresh data or
     * read it back under DATA_NAME.
     */
    static final Factory<DepotContractSavedData> FACTORY = new Factory<>(DepotContractSavedData::new, DepotContractSavedData::load);
    /**
     * Per-player cap on history records; addCompletedHistory trims the oldest records beyond five.
     */
    private static final int COMPLETED_HISTORY_LIMIT = 5;

    /**
     * Keyed by contract id; LinkedHashMap keeps insertion order, so all(), forDepot and save list
     * contracts in the order they were first added.
     */
    private final Map<UUID, DepotContract> contracts = new LinkedHashMap<>();
    private final Map<UUID, List<CompletedContractHistory>> completedHistoryByPlayer = new LinkedHashMap<>();
    private final Map<UUID, Long> lastAvailableRefreshDayByDepot = new LinkedHashMap<>();
    /**
     * Keys are "depotId:playerId" strings built by refreshKey; save splits them back into two
     * UUIDs.
     */
    private final Map<String, Long> lastAvailableRefreshDayByDepotPlayer = new LinkedHashMap<>();
    /**
     * Long.MIN_VALUE means no cleanup has run, so the first call to
     * cleanupAvailableContractsForDay with any real day goes ahead.
     */
    private long lastAvailableCleanupDay = Long.MIN_VALUE;

    public List<DepotContract> all() {
        // Returns an immutable snapshot, so callers can iterate while contracts are added or
        // removed later.
        return List.copyOf(contracts.values());
    }

    public Optional<DepotContract> get(UUID contractId) {
        return Optional.ofNullable(contracts.get(contractId));
    }

    public DepotContract put(DepotContract contract) {
        // A contract whose id is already stored replaces the old value in place, keeping its
        // original position in iteration order.
        contracts.put(contract.contractId(), contract);
        setDirty();
        return contract;
    }

    public boolean remove(UUID contractId) {
        // Only an actual removal marks the data dirty, so removing an unknown id triggers no save.
        boolean removed = contracts.remove(contractId) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    public List<DepotContract> forDepot(UUID depotId) {
        return contracts.values().stream()
                .filter(contract -> contract.depotId().equals(depotId))
                .toList();
    }

    /**
     * Removes every trace of one depot and returns how many entries went: its live contracts, its
     * history records, its depot refresh day and each per-player refresh day. For example, two
     * contracts, one history record, a depot marker and three player markers give 7.
     */
    public int removeDepotReferences(UUID depotId) {
        int removed = 0;
        int beforeContracts = contracts.size();
        contracts.values().removeIf(contract -> contract.depotId().equals(depotId));
        removed += beforeContracts - contracts.size();
        for (List<CompletedContractHistory> histories : completedHistoryByPlayer.values()) {
            int beforeHistory = histories.size();
            histories.removeIf(history -> history.depotId().equals(depotId));
            removed += beforeHistory - histories.size();
        }
        // Players whose history became empty are dropped, so completedHistory falls back to an
        // empty list for them.
        completedHistoryByPlayer.values().removeIf(List::isEmpty);
        if (lastAvailableRefreshDayByDepot.remove(depotId) != null) {
            removed++;
        }
        int beforePlayerRefresh = lastAvailableRefreshDayByDepotPlayer.size();
        // The "depotId:" prefix selects exactly this depot's keys, because refreshKey puts the
        // depot id first and UUID strings contain no colon.
        lastAvailableRefreshDayByDepotPlayer.keySet().removeIf(key -> key.startsWith(depotId + ":"));
        removed += beforePlayerRefresh - lastAvailableRefreshDayByDepotPlayer.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Copies the list so callers cannot change stored history; unknown players get an empty list.
     */
    public List<CompletedContractHistory> completedHistory(UUID playerId) {
        return List.copyOf(completedHistoryByPlayer.getOrDefault(playerId, List.of()));
    }

    public void recordCompletedContract(DepotContract contract, long completedDay) {
        // A contract with no owner has nobody to credit, so it leaves no history record.
        if (contract.ownerPlayerId() == null) {
            return;
        }
        // The contract's reward and reputation estimates become the recorded amounts; completing
        // the same contract id again replaces its earlier record.
        addCompletedHistory(new CompletedContractHistory(
                contract.ownerPlayerId(),
                contract.contractId(),
                contract.depotId(),
                contract.corpId(),
                contract.itemId(),
                contract.requestedCount(),
                contract.sizeRating(),
                contract.complexityRating(),
                contract.rewardEstimate(),
                contract.reputationEstimate(),
                completedDay));
        setDirty();
    }

    public long lastAvailableRefreshDay(UUID depotId) {
        // Long.MIN_VALUE marks a depot that was never refreshed and compares below any real day.
        return lastAvailableRefreshDayByDepot.getOrDefault(depotId, Long.MIN_VALUE);
    }

    public long lastAvailableRefreshDay(UUID depotId, UUID playerId) {
        return lastAvailableRefreshDayByDepotPlayer.getOrDefault(refreshKey(depotId, playerId), Long.MIN_VALUE);
    }

    /**
     * Runs at most once per day value: a call with the same or an earlier day returns false and
     * changes nothing. Otherwise it deletes every AVAILABLE contract and clears all refresh
     * markers, so both lastAvailableRefreshDay lookups report Long.MIN_VALUE again, then records
     * the day. The result says only whether a contract was removed, and the data is marked dirty
     * either way.
     */
    public boolean cleanupAvailableContractsForDay(long currentDay) {
        if (lastAvailableCleanupDay >= currentDay) {
            return false;
        }
        boolean removed = contracts.values().removeIf(contract -> contract.state() == ContractState.AVAILABLE);
        lastAvailableRefreshDayByDepot.clear();
        lastAvailableRefreshDayByDepotPlayer.clear();
        lastAvailableCleanupDay = currentDay;
        setDirty();
        return removed;
    }

    /**
     * Drops all of this depot's contracts in every state, then inserts the new ones; the returned
     * list is an immutable copy of the input.
     */
    public List<DepotContract> replaceDepotContracts(UUID depotId, List<DepotContract> nextContracts) {
        contracts.values().removeIf(contract -> contract.depotId().equals(depotId));
        for (DepotContract contract : nextContracts) {
            contracts.put(contract.contractId(), contract);
        }
        setDirty();
        return List.copyOf(nextContracts);
    }

    /**
     * Unlike replaceDepotContracts, this replaces only the depot's AVAILABLE contracts, so
     * contracts in other states survive. The refresh day is recorded for the depot as a whole.
     */
    public List<DepotContract> replaceAvailableDepotContracts(UUID depotId, List<DepotContract> nextContracts, long refreshDay) {
        contracts.values().removeIf(contract ->
                contract.depotId().equals(depotId) && contract.state() == ContractState.AVAILABLE);
        for (DepotContract contract : nextContracts) {
            contracts.put(contract.contractId(), contract);
        }
        lastAvailableRefreshDayByDepot.put(depotId, refreshDay);
        setDirty();
        return List.copyOf(nextContracts);
    }

    public List<DepotContract> replaceAvailableDepotContracts(
            UUID depotId,
            UUID playerId,
            List<DepotContract> nextContracts,
            long refreshDay) {
        // Removes only the available offers owned by this player; offers with another owner or no
        // owner stay, since playerId.equals(null) is false.
        contracts.values().removeIf(contract ->
                contract.depotId().equals(depotId)
                        && contract.state() == ContractState.AVAILABLE
                        && playerId.equals(contract.ownerPlayerId()));
        for (DepotContract contract : nextContracts) {
            contracts.put(contract.contractId(), contract);
        }
        lastAvailableRefreshDayByDepotPlayer.put(refreshKey(depotId, playerId), refreshDay);
        setDirty();
        return List.copyOf(nextContracts);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (DepotContract contract : contracts.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("contract_id", contract.contractId());
            entry.putString("kind", contract.kind().name());
            entry.putUUID("depot_id", contract.depotId());
            entry.putString("corp_id", contract.corpId().toString());
            entry.putString("theme", contract.theme());
            entry.putString("item_id", contract.itemId().toString());
            entry.putString("title", contract.title());
            entry.putString("short_description", contract.shortDescription());
            entry.putString("long_description", contract.longDescription());
            entry.putInt("requested_count", contract.requestedCount());
            entry.putInt("delivered_count", contract.deliveredCount());
            entry.putInt("size_rating", contract.sizeRating());
            entry.putInt("complexity_rating", contract.complexityRating());
            entry.putInt("reward_estimate", contract.rewardEstimate());
            entry.putInt("reputation_estimate", contract.reputationEstimate());
            entry.putInt("price_spurs", contract.priceSpurs());
            entry.putLong("expires_at_game_time", contract.expiresAtGameTime());
            if (contract.targetDimension() != null) {
                entry.putString("target_dimension", contract.targetDimension().toString());
            }
            entry.putInt("target_x", contract.targetX());
            entry.putInt("target_y", contract.targetY());
            entry.putInt("target_z", contract.targetZ());
            entry.putInt("map_scale", contract.mapScale());
            entry.putString("placement_label", contract.placementLabel());
            entry.putInt("duration_ticks", contract.durationTicks());
            entry.putInt("rotation_degrees", contract.rotationDegrees());
            entry.putString("salvage_file", contract.salvageFile());
            entry.putString("state", contract.state().name());
            if (contract.ownerPlayerId() != null) {
                entry.putUUID("owner_player_id", contract.ownerPlayerId());
            }
            entries.add(entry);
        }
        tag.put("contracts", entries);

        ListTag completedHistoryEntries = new ListTag();
        for (List<CompletedContractHistory> histories : completedHistoryByPlayer.values()) {
            for (CompletedContractHistory history : histories) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("player_id", history.playerId());
                entry.putUUID("contract_id", history.contractId());
                entry.putUUID("depot_id", history.depotId());
                entry.putString("corp_id", history.corpId().toString());
                entry.putString("item_id", history.itemId().toString());
                entry.putInt("requested_count", history.requestedCount());
                entry.putInt("size_rating", history.sizeRating());
                entry.putInt("complexity_rating", history.complexityRating());
                entry.putInt("reward_amount", history.rewardAmount());
                entry.putInt("reputation_amount", history.reputationAmount());
                entry.putLong("completed_day", history.completedDay());
                completedHistoryEntries.add(entry);
            }
        }
        tag.put("completed_contract_history", completedHistoryEntries);

        ListTag refreshEntries = new ListTag();
        for (Map.Entry<UUID, Long> refreshEntry : lastAvailableRefreshDayByDepot.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("depot_id", refreshEntry.getKey());
            entry.putLong("day", refreshEntry.getValue());
            refreshEntries.add(entry);
        }
        tag.put("available_refresh_days", refreshEntries);

        ListTag playerRefreshEntries = new ListTag();
        for (Map.Entry<String, Long> refreshEntry : lastAvailableRefreshDayByDepotPlayer.entrySet()) {
            // A limit of 2 splits at the first colon only; a key that does not give two valid
            // UUIDs is skipped instead of failing the whole save.
            String[] parts = refreshEntry.getKey().split(":", 2);
            if (parts.length != 2) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            try {
                entry.putUUID("depot_id", UUID.fromString(parts[0]));
                entry.putUUID("player_id", UUID.fromString(parts[1]));
                entry.putLong("day", refreshEntry.getValue());
                playerRefreshEntries.add(entry);
            } catch (IllegalArgumentException ignored) {
            }
        }
        tag.put("player_available_refresh_days", playerRefreshEntries);
        tag.putLong("last_available_cleanup_day", lastAvailableCleanupDay);
        return tag;
    }

    /**
     * getList yields an empty list when a key is absent or has another type, so a save without one
     * of these lists still loads with that map empty.
     */
    private static DepotContractSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DepotContractSavedData data = new DepotContractSavedData();
        // Without this key the field stays Long.MIN_VALUE, so the next cleanup check runs.
        if (tag.contains("last_available_cleanup_day", Tag.TAG_LONG)) {
            data.lastAvailableCleanupDay = tag.getLong("last_available_cleanup_day");
        }
        ListTag entries = tag.getList("contracts", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            try {
                // An entry that throws while being read, for example because of a malformed
                // resource location, is skipped. The delivered count is clamped to zero or more, a
                // missing expiry reads as Long.MIN_VALUE, and unknown kind or state names fall
                // back through parseKind and parseState.
                DepotContract contract = new DepotContract(
                        entry.getUUID("contract_id"),
                        parseKind(entry.getString("kind")),
                        entry.getUUID("depot_id"),
                        ResourceLocation.parse(entry.getString("corp_id")),
                        entry.getString("theme"),
                        ResourceLocation.parse(entry.getString("item_id")),
                        entry.getString("title"),
                        entry.getString("short_description"),
                        entry.getString("long_description"),
                        entry.getInt("requested_count"),
                        Math.max(0, entry.getInt("delivered_count")),
                        entry.getInt("size_rating"),
                        entry.getInt("complexity_rating"),
                        entry.getInt("reward_estimate"),
                        entry.getInt("reputation_estimate"),
                        entry.getInt("price_spurs"),
                        entry.contains("expires_at_game_time", Tag.TAG_LONG)
                                ? entry.getLong("expires_at_game_time")
                                : Long.MIN_VALUE,
                        entry.contains("target_dimension", Tag.TAG_STRING)
                                ? ResourceLocation.parse(entry.getString("target_dimension"))
                                : null,
                        entry.getInt("target_x"),
                        entry.getInt("target_y"),
                        entry.getInt("target_z"),
                        entry.getInt("map_scale"),
                        entry.getString("placement_label"),
                        entry.getInt("duration_ticks"),
                        entry.getInt("rotation_degrees"),
                        entry.getString("salvage_file"),
                        parseState(entry.getString("state")),
                        entry.hasUUID("owner_player_id") ? entry.getUUID("owner_player_id") : null
                );
                data.contracts.put(contract.contractId(), contract);
            } catch (RuntimeException ignored) {
            }
        }
        // Runs before saved history is read, so converted records enter first. A saved record with
        // the same contract id then replaces its converted record, and once a player has more than
        // five records the earliest added are trimmed.
        data.compactLoadedCompletedContracts();
        ListTag completedHistoryEntries = tag.getList("completed_contract_history", Tag.TAG_COMPOUND);
        for (int i = 0; i < completedHistoryEntries.size(); i++) {
            CompoundTag entry = completedHistoryEntries.getCompound(i);
            try {
                // Each numeric history field is clamped to zero or more, and an entry that throws
                // while being read is skipped.
                data.addCompletedHistory(new CompletedContractHistory(
                        entry.getUUID("player_id"),
                        entry.getUUID("contract_id"),
                        entry.getUUID("depot_id"),
                        ResourceLocation.parse(entry.getString("corp_id")),
                        ResourceLocation.parse(entry.getString("item_id")),
                        Math.max(0, entry.getInt("requested_count")),
                        Math.max(0, entry.getInt("size_rating")),
                        Math.max(0, entry.getInt("complexity_rating")),
                        Math.max(0, entry.getInt("reward_amount")),
                        Math.max(0, entry.getInt("reputation_amount")),
                        entry.getLong("completed_day")));
            } catch (RuntimeException ignored) {
            }
        }
        ListTag refreshEntries = tag.getList("available_refresh_days", Tag.TAG_COMPOUND);
        for (int i = 0; i < refreshEntries.size(); i++) {
            CompoundTag entry = refreshEntries.getCompound(i);
            // A marker lacking a depot UUID or a long day value is ignored.
            if (!entry.hasUUID("depot_id") || !entry.contains("day", Tag.TAG_LONG)) {
                continue;
            }
            data.lastAvailableRefreshDayByDepot.put(entry.getUUID("depot_id"), entry.getLong("day"));
        }
        ListTag playerRefreshEntries = tag.getList("player_available_refresh_days", Tag.TAG_COMPOUND);
        for (int i = 0; i < playerRefreshEntries.size(); i++) {
            CompoundTag entry = playerRefreshEntries.getCompound(i);
            if (!entry.hasUUID("depot_id") || !entry.hasUUID("player_id") || !entry.contains("day", Tag.TAG_LONG)) {
                continue;
            }
            data.lastAvailableRefreshDayByDepotPlayer.put(
                    refreshKey(entry.getUUID("depot_id"), entry.getUUID("player_id")),
                    entry.getLong("day"));
        }
        return data;
    }

    /**
     * Moves contracts stored in the COMPLETED state into history, with completion day
     * Long.MIN_VALUE because the real day is not stored on the contract. Completed contracts with
     * no owner are deleted without a record. setDirty makes the storage write the data back in
     * this compacted form.
     */
    private void compactLoadedCompletedContracts() {
        List<DepotContract> completedContracts = contracts.values().stream()
                .filter(contract -> contract.state() == ContractState.COMPLETED)
                .filter(contract -> contract.ownerPlayerId() != null)
                .toList();
        for (DepotContract contract : completedContracts) {
            addCompletedHistory(new CompletedContractHistory(
                    contract.ownerPlayerId(),
                    contract.contractId(),
                    contract.depotId(),
                    contract.corpId(),
                    contract.itemId(),
                    contract.requestedCount(),
                    contract.sizeRating(),
                    contract.complexityRating(),
                    contract.rewardEstimate(),
                    contract.reputationEstimate(),
                    Long.MIN_VALUE));
        }
        if (contracts.values().removeIf(contract -> contract.state() == ContractState.COMPLETED)) {
            setDirty();
        }
    }

    /**
     * Keeps at most one record per contract id and appends the new record at the end, so the list
     * runs from oldest to newest and trimming removes index 0. With records A to E, adding C again
     * gives A, B, D, E, C, while adding F gives B, C, D, E, F.
     */
    private void addCompletedHistory(CompletedContractHistory history) {
        List<CompletedContractHistory> histories = completedHistoryByPlayer.computeIfAbsent(
                history.playerId(),
                ignored -> new ArrayList<>());
        histories.removeIf(existing -> existing.contractId().equals(history.contractId()));
        histories.add(history);
        while (histories.size() > COMPLETED_HISTORY_LIMIT) {
            histories.remove(0);
        }
    }

    private static String refreshKey(UUID depotId, UUID playerId) {
        // UUID strings hold only hex digits and hyphens, so the single colon separates the two ids
        // unambiguously.
        return depotId + ":" + playerId;
    }

    /**
     * An unknown or empty name falls back to AVAILABLE, so the contract still loads.
     */
    private static ContractState parseState(String value) {
        try {
            return ContractState.valueOf(value);
        } catch (RuntimeException ignored) {
            return ContractState.AVAILABLE;
        }
    }

    /**
     * An unknown or empty name falls back to ITEM_FULFILLMENT.
     */
    private static ContractKind parseKind(String value) {
        try {
            return ContractKind.valueOf(value);
        } catch (RuntimeException ignored) {
            return ContractKind.ITEM_FULFILLMENT;
        }
    }
}
