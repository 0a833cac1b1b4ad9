/*
 * Static entry points that send every reputation read and write to a single ReputationSavedData
 * kept in the overworld's data storage. Because of that, all dimensions share the same values.
 * Reads and writes both create a default zero record for an unseen player and corporation pair.
 */
package com.draleren.createtradedepots.reputation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ReputationManager {
    private ReputationManager() {
    }

    /**
     * For an unseen pair this inserts a zero record into the map without marking the data dirty.
     * That record is written to disk only when some other change triggers a save.
     */
    public static PlayerCorpReputation get(MinecraftServer server, UUID playerId, ResourceLocation corpId) {
        return data(server).getOrCreate(playerId, corpId);
    }

    public static int getRep(MinecraftServer server, UUID playerId, ResourceLocation corpId) {
        return get(server, playerId, corpId).currentRep();
    }

    public static int getMaxRepEver(MinecraftServer server, UUID playerId, ResourceLocation corpId) {
        return get(server, playerId, corpId).maxRepEver();
    }

    /**
     * Writes return the updated record, so callers can use the new values without a second lookup.
     */
    public static PlayerCorpReputation addRep(MinecraftServer server, UUID playerId, ResourceLocation corpId, int amount) {
        return data(server).addRep(playerId, corpId, amount);
    }

    public static PlayerCorpReputation completeContract(MinecraftServer server, UUID playerId, ResourceLocation corpId, int repReward) {
        return data(server).completeContract(playerId, corpId, repReward);
    }

    public static PlayerCorpReputation failContract(MinecraftServer server, UUID playerId, ResourceLocation corpId, int repPenalty) {
        return data(server).failContract(playerId, corpId, repPenalty);
    }

    /**
     * Looks up the saved data by DATA_NAME on every call. computeIfAbsent loads it through FACTORY
     * the first time and reuses the cached instance after that. If the server has no overworld,
     * this throws instead of returning.
     */
    private static ReputationSavedData data(MinecraftServer server) {
        ServerLevel overworld = Optional.ofNullable(server.overworld())
                .orElseThrow(() -> new IllegalStateException("Overworld is not available for reputation storage."));
        return overworld.getDataStorage()
                .computeIfAbsent(ReputationSavedData.FACTORY, ReputationSavedData.DATA_NAME);
    }
}
