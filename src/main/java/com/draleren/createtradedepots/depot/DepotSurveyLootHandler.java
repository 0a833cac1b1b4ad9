/*
 * When loot tables load, this appends a one-item pool holding the survey map to two vanilla
 * tables: the spawn bonus chest always gets it, and the village cartographer chest gets it with a
 * 25% chance. Each pool rolls exactly once and contains only the map, so a pool that runs always
 * adds one map.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.registry.ModBlocks;

import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class DepotSurveyLootHandler {
    /**
     * Each pool name carries the mod's namespace so that it stays distinct from the table's
     * existing pools.
     */
    private static final String BONUS_CHEST_POOL_NAME = "create_trade_depots:depot_survey_map_bonus_chest";
    private static final String CARTOGRAPHER_POOL_NAME = "create_trade_depots:depot_survey_map_cartographer";
    /**
     * This is a condition on the whole pool, so in roughly three of four cartographer chests the
     * pool adds nothing at all.
     */
    private static final float CARTOGRAPHER_CHEST_CHANCE = 0.25f;

    private DepotSurveyLootHandler() {
    }

    public static void onLootTableLoad(LootTableLoadEvent event) {
        if (event.getKey().equals(BuiltInLootTables.SPAWN_BONUS_CHEST)) {
            event.getTable().addPool(surveyMapPool(BONUS_CHEST_POOL_NAME).build());
            // The two table keys are different, so returning here only skips a comparison that
            // could not match.
            return;
        }

        if (event.getKey().equals(BuiltInLootTables.VILLAGE_CARTOGRAPHER)) {
            event.getTable().addPool(surveyMapPool(CARTOGRAPHER_POOL_NAME)
                    .when(LootItemRandomChanceCondition.randomChance(CARTOGRAPHER_CHEST_CHANCE))
                    .build());
        }
    }

    /**
     * Returns an unbuilt builder so the cartographer case can attach its chance condition before
     * build.
     */
    private static LootPool.Builder surveyMapPool(String name) {
        return LootPool.lootPool()
                .name(name)
                .setRolls(ConstantValue.exactly(1.0f))
                .add(LootItem.lootTableItem(ModBlocks.DEPOT_SURVEY_MAP_ITEM.get()));
    }
}
