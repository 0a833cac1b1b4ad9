/*
 * Adds one rare offer to the wandering trader pool: a single survey map for 24 emeralds, usable
 * once per offer, granting 10 experience, with a price multiplier of 0.2.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.registry.ModBlocks;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.BasicItemListing;
import net.neoforged.neoforge.event.village.WandererTradesEvent;

public final class DepotSurveyMerchantTrades {
    private static final int SURVEY_MAP_EMERALD_COST = 24;
    /**
     * With one use, each trader's offer is used up after a single purchase.
     */
    private static final int SURVEY_MAP_MAX_TRADES = 1;
    private static final int SURVEY_MAP_XP = 10;
    private static final float SURVEY_MAP_PRICE_MULTIPLIER = 0.2f;

    private DepotSurveyMerchantTrades() {
    }

    public static void onWandererTrades(WandererTradesEvent event) {
        event.getRareTrades().add(new BasicItemListing(
                SURVEY_MAP_EMERALD_COST,
                new ItemStack(ModBlocks.DEPOT_SURVEY_MAP_ITEM.get()),
                SURVEY_MAP_MAX_TRADES,
                SURVEY_MAP_XP,
                SURVEY_MAP_PRICE_MULTIPLIER
        ));
    }
}
