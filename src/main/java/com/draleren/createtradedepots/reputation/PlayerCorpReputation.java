/*
 * Immutable reputation state for one player with one corporation, where every change returns a new
 * record. currentRep never drops below 0 through these methods, and maxRepEver only ever rises.
 */
package com.draleren.createtradedepots.reputation;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record PlayerCorpReputation(
        UUID playerId,
        ResourceLocation corpId,
        int currentRep,
        int maxRepEver,
        int completedContracts,
        int failedContracts) {

    /**
     * Clamps at zero and then lifts the peak. For example, current 5 and max 8 with amount -10
     * gives current 0 and max 8, while amount +6 gives current 11 and max 11.
     */
    public PlayerCorpReputation addRep(int amount) {
        int nextCurrentRep = Math.max(0, this.currentRep + amount);
        int nextMaxRepEver = Math.max(this.maxRepEver, nextCurrentRep);
        return new PlayerCorpReputation(
                this.playerId,
                this.corpId,
                nextCurrentRep,
                nextMaxRepEver,
                this.completedContracts,
                this.failedContracts);
    }

    /**
     * Applies the reward through addRep, so a negative reward lowers rep, and then counts one more
     * completed contract.
     */
    public PlayerCorpReputation completeContract(int repReward) {
        PlayerCorpReputation withRep = this.addRep(repReward);
        return new PlayerCorpReputation(
                withRep.playerId,
                withRep.corpId,
                withRep.currentRep,
                withRep.maxRepEver,
                withRep.completedContracts + 1,
                withRep.failedContracts);
    }

    /**
     * The penalty is clamped to at least 0 before it is negated. A penalty of -3 therefore becomes
     * addRep(0), and only the failed count rises.
     */
    public PlayerCorpReputation failContract(int repPenalty) {
        PlayerCorpReputation withRep = this.addRep(-Math.max(0, repPenalty));
        return new PlayerCorpReputation(
                withRep.playerId,
                withRep.corpId,
                withRep.currentRep,
                withRep.maxRepEver,
                withRep.completedContracts,
                withRep.failedContracts + 1);
    }
}
