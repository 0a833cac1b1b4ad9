/*
 * Holds every reputation record keyed by player and corporation, writes them to NBT as a list of
 * compounds, and reads them back with checks. Each mutation builds a new record through
 * PlayerCorpReputation, puts it back in the map and marks the data dirty so the next world save
 * writes it. Loading skips malformed entries and clamps every stored number to be non-negative.
 */
package com.draleren.createtradedepots.reputation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

public final class ReputationSavedData extends SavedData {
    /**
     * Serves both as the name of the stored data file and as the lookup key that ReputationManager
     * uses.
     */
    static final String DATA_NAME = "create_trade_depots_reputation";

    /**
     * Pairs the no-argument constructor, used for new worlds, with load, used for existing saves.
     */
    static final Factory<ReputationSavedData> FACTORY = new Factory<>(
            ReputationSavedData::new,
            ReputationSavedData::load);

    /**
     * Key is a record, so lookups compare the player and corporation ids by value rather than by
     * instance.
     */
    private final Map<Key, PlayerCorpReputation> reputations = new HashMap<>();

    /**
     * computeIfAbsent stores the default record but does not call setDirty.
     */
    public PlayerCorpReputation getOrCreate(UUID playerId, ResourceLocation corpId) {
        Key key = new Key(playerId, corpId);
        return this.reputations.computeIfAbsent(
                key,
                ignored -> new PlayerCorpReputation(playerId, corpId, 0, 0, 0, 0));
    }

    /**
     * Records are immutable, so the updated record must be put back in the map or the change is
     * lost. setDirty is what gets it saved.
     */
    public PlayerCorpReputation addRep(UUID playerId, ResourceLocation corpId, int amount) {
        Key key = new Key(playerId, corpId);
        PlayerCorpReputation updated = this.getOrCreate(playerId, corpId).addRep(amount);
        this.reputations.put(key, updated);
        this.setDirty();
        return updated;
    }

    public PlayerCorpReputation completeContract(UUID playerId, ResourceLocation corpId, int repReward) {
        Key key = new Key(playerId, corpId);
        PlayerCorpReputation updated = this.getOrCreate(playerId, corpId).completeContract(repReward);
        this.reputations.put(key, updated);
        this.setDirty();
        return updated;
    }

    public PlayerCorpReputation failContract(UUID playerId, ResourceLocation corpId, int repPenalty) {
        Key key = new Key(playerId, corpId);
        PlayerCorpReputation updated = this.getOrCreate(playerId, corpId).failContract(repPenalty);
        this.reputations.put(key, updated);
        this.setDirty();
        return updated;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (PlayerCorpReputation reputation : this.reputations.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player_uuid", reputation.playerId());
            entry.putString("corp_id", reputation.corpId().toString());
            entry.putInt("current_rep", reputation.currentRep());
            entry.putInt("max_rep_ever", reputation.maxRepEver());
            entry.putInt("completed_contracts", reputation.completedContracts());
            entry.putInt("failed_contracts", reputation.failedContracts());
            entries.add(entry);
        }
        tag.put("reputations", entries);
        return tag;
    }

    private static ReputationSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ReputationSavedData data = new ReputationSavedData();
        // A missing or differently typed list reads back as empty.
        ListTag entries = tag.getList("reputations", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // Entries without a player UUID or a string corp id are dropped.
            if (!entry.hasUUID("player_uuid") || !entry.contains("corp_id", Tag.TAG_STRING)) {
                continue;
            }

            UUID playerId = entry.getUUID("player_uuid");
            ResourceLocation corpId;
            // ResourceLocation.parse throws on malformed ids. Such an entry is skipped so the rest
            // of the list still loads.
            try {
                corpId = ResourceLocation.parse(entry.getString("corp_id"));
            } catch (RuntimeException ignored) {
                continue;
            }

            // Missing ints read as 0, and negative ones clamp to 0, so a stored current_rep of -4
            // loads as 0. maxRepEver is not checked against currentRep.
            PlayerCorpReputation reputation = new PlayerCorpReputation(
                    playerId,
                    corpId,
                    Math.max(0, entry.getInt("current_rep")),
                    Math.max(0, entry.getInt("max_rep_ever")),
                    Math.max(0, entry.getInt("completed_contracts")),
                    Math.max(0, entry.getInt("failed_contracts")));
            // If two entries share the same player and corporation, the later one in the list
            // replaces the earlier one.
            data.reputations.put(new Key(playerId, corpId), reputation);
        }
        return data;
    }

    /**
     * Composite map key pairing a player with a corporation.
     */
    private record Key(UUID playerId, ResourceLocation corpId) {
    }
}
