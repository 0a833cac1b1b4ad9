/*
 * Builds a reproducible list of offers for a depot. It gathers item definitions from the
 * corporation's theme tables, drops those too complex for the rating cap, and seeds one Random
 * from the world seed, depot, corporation, salt and optional player. That Random then drives an
 * optional salvage lead, the shuffle, and each contract's size, quantity and placement. The same
 * inputs always give the same choices and numbers, but each item contract still gets a fresh
 * random UUID. The shorter overloads default to no salt, no player, three contracts and no rating
 * cap.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.depot.DepotRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class DepotContractGenerator {
    /**
     * Default contract count used by the two shortest overloads.
     */
    private static final int CONTRACTS_PER_DEPOT = 3;
    /**
     * Currency paid per requested item before the size, complexity and config percentages are
     * applied.
     */
    private static final int BASE_REWARD_PER_ITEM = 6;

    private DepotContractGenerator() {
    }

    public static List<DepotContract> generate(DepotRecord depot, KnownCorporation corporation, long worldSeed) {
        return generate(depot, corporation, worldSeed, 0L, null, CONTRACTS_PER_DEPOT);
    }

    public static List<DepotContract> generate(DepotRecord depot, KnownCorporation corporation, long worldSeed, long rerollSalt) {
        return generate(depot, corporation, worldSeed, rerollSalt, null, CONTRACTS_PER_DEPOT);
    }

    public static List<DepotContract> generate(
            DepotRecord depot,
            KnownCorporation corporation,
            long worldSeed,
            long rerollSalt,
            UUID playerId,
            int contractCount
    ) {
        // Integer.MAX_VALUE means no rating cap: the complexity filter keeps every definition and
        // sizeRating allows sizes up to 3.
        return generate(depot, corporation, worldSeed, rerollSalt, playerId, contractCount, Integer.MAX_VALUE);
    }

    public static List<DepotContract> generate(
            DepotRecord depot,
            KnownCorporation corporation,
            long worldSeed,
            long rerollSalt,
            UUID playerId,
            int contractCount,
            int maxRatingSum
    ) {
        List<ItemContractDefinition> definitions = new ArrayList<>();
        for (String theme : corporation.contractThemes()) {
            definitions.addAll(ItemContractTableManager.loadDefinitions(theme));
        }

        // Loads the salvage table only when the themes produced nothing and salvage was not
        // already one of them, so that table is never loaded twice.
        if (definitions.isEmpty() && !corporation.contractThemes().contains("salvage")) {
            definitions.addAll(ItemContractTableManager.loadDefinitions("salvage"));
        }
        // A contract's rating sum is its size plus its complexity, and size is at least 1. Any
        // definition whose complexity plus 1 exceeds the cap is therefore dropped; with a cap of
        // 3, complexity 2 stays and complexity 3 goes.
        definitions.removeIf(candidate -> candidate.complexityRating() + 1 > maxRatingSum);

        // Every draw below comes from this one Random in a fixed order: the salvage offer, the
        // shuffle, each contract's size and count, and finally the lead's insertion index.
        // Reordering these steps changes the results for the same seed.
        Random random = new Random(seedFor(depot, corporation.corpId(), worldSeed, rerollSalt, playerId));
        // A salvage lead is only offered to a specific player and only when at least one contract
        // is requested.
        DepotContract salvageLead = playerId == null || contractCount <= 0
                ? null
                : SalvageWreckManager.createOffer(depot, corporation.corpId(), playerId, random);

        // With no usable definitions, the result is just the lead or an empty list, whatever
        // contractCount says.
        if (definitions.isEmpty()) {
            return salvageLead == null ? List.of() : List.of(salvageLead);
        }

        // The lead takes one slot, so a count of 3 yields at most 2 item contracts plus the lead.
        int itemContractCount = salvageLead == null ? contractCount : Math.max(0, contractCount - 1);
        Collections.shuffle(definitions, random);

        List<DepotContract> contracts = new ArrayList<>();
        // Capped at the number of definitions, so each shuffled definition is used at most once.
        int count = Math.min(Math.max(0, itemContractCount), definitions.size());
        for (int i = 0; i < count; i++) {
            ItemContractDefinition definition = definitions.get(i);
            int sizeRating = sizeRating(definition.complexityRating(), maxRatingSum, random);
            int requestedCount = requestedCount(sizeRating, random);
            int reward = reward(requestedCount, sizeRating, definition.complexityRating());
            // The reputation estimate equals the rating sum; for example, size 2 with complexity 3
            // gives 5.
            int reputation = sizeRating + definition.complexityRating();

            contracts.add(new DepotContract(
                    UUID.randomUUID(),
                    depot.depotId(),
                    corporation.corpId(),
                    definition.theme(),
                    definition.itemId(),
                    requestedCount,
                    0,
                    sizeRating,
                    definition.complexityRating(),
                    reward,
                    reputation,
                    ContractState.AVAILABLE,
                    playerId
            ));
        }
        if (salvageLead != null) {
            // The lead goes in at a random index from 0 to size, so it can land first, last or
            // anywhere between.
            contracts.add(random.nextInt(contracts.size() + 1), salvageLead);
        }
        return List.copyOf(contracts);
    }

    /**
     * Picks a size with weights of 70, 25 and 5 for sizes 1, 2 and 3, up to a maximum. Under a
     * cap, the maximum is the cap minus the complexity, clamped to 1..3; cap 3 with complexity 2
     * always gives size 1. With all three sizes allowed, rolls 0–69 give 1, 70–94 give 2 and 95–99
     * give 3.
     */
    private static int sizeRating(int complexityRating, int maxRatingSum, Random random) {
        int maxSizeRating = maxRatingSum == Integer.MAX_VALUE
                ? 3
                : Math.max(1, Math.min(3, maxRatingSum - complexityRating));
        // Index 0 is padding so that each array index equals its rating.
        int[] weights = { 0, 70, 25, 5 };
        int totalWeight = 0;
        for (int rating = 1; rating <= maxSizeRating; rating++) {
            totalWeight += weights[rating];
        }
        int roll = random.nextInt(totalWeight);
        for (int rating = 1; rating <= maxSizeRating; rating++) {
            roll -= weights[rating];
            if (roll < 0) {
                return rating;
            }
        }
        // With positive weights the loop always returns first; this line only satisfies the
        // compiler.
        return 1;
    }

    /**
     * Size 1 asks for 1–16 items, size 2 for 17–64 and size 3 for 65–320.
     */
    private static int requestedCount(int sizeRating, Random random) {
        return switch (sizeRating) {
            case 1 -> 1 + random.nextInt(16);
            case 2 -> 17 + random.nextInt(48);
            case 3 -> 65 + random.nextInt(256);
            default -> 1;
        };
    }

    /**
     * Uses integer math throughout. For example, 20 items at size 2 and complexity 3: 120 × 100 ×
     * 145 / 10000 = 174. That is then scaled by the config percent and floored at 1.
     */
    private static int reward(int requestedCount, int sizeRating, int complexityRating) {
        int baseReward = requestedCount * BASE_REWARD_PER_ITEM;
        int adjustedReward = baseReward * sizeRewardPercent(sizeRating) * complexityRewardPercent(complexityRating) / 10000;
        return Math.max(1, adjustedReward * TradeDepotsConfig.ITEM_FULFILLMENT_REWARD_PERCENT.get() / 100);
    }

    private static int sizeRewardPercent(int sizeRating) {
        return switch (sizeRating) {
            case 1 -> 135;
            case 2 -> 100;
            case 3 -> 78;
            default -> 100;
        };
    }

    private static int complexityRewardPercent(int complexityRating) {
        return switch (complexityRating) {
            case 1 -> 70;
            case 2 -> 100;
            case 3 -> 145;
            default -> 100;
        };
    }

    /**
     * Combines the inputs with a multiply-by-31 hash, and overflow simply wraps. A null player
     * skips the last two steps, so shared offers seed differently from per-player ones.
     */
    private static long seedFor(DepotRecord depot, ResourceLocation corpId, long worldSeed, long rerollSalt, UUID playerId) {
        long seed = worldSeed;
        seed = seed * 31L + depot.depotId().getMostSignificantBits();
        seed = seed * 31L + depot.depotId().getLeastSignificantBits();
        seed = seed * 31L + corpId.hashCode();
        seed = seed * 31L + rerollSalt;
        if (playerId != null) {
            seed = seed * 31L + playerId.getMostSignificantBits();
            seed = seed * 31L + playerId.getLeastSignificantBits();
        }
        return seed;
    }
}
