/*
 * When a wandering trader dies and the entity behind the damage source is a player, this adds one
 * survey map item to its drops at the trader's position. The item is renamed "Merchant's Ledger
 * Page" and given one line of lore, but it is still the survey map item, so using it runs the
 * normal survey map logic. Deaths with no causing entity, or a non-player one, add nothing.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.registry.ModBlocks;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class DepotSurveyMerchantDropHandler {
    private DepotSurveyMerchantDropHandler() {
    }

    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof WanderingTrader trader)) {
            return;
        }

        // The source's entity is the one responsible for the damage, such as the shooter of an
        // arrow, and a null value fails the instanceof check.
        if (!killedByPlayer(event.getSource().getEntity())) {
            return;
        }

        ItemStack lead = new ItemStack(ModBlocks.DEPOT_SURVEY_MAP_ITEM.get());
        lead.set(DataComponents.CUSTOM_NAME, Component.literal("Merchant's Ledger Page"));
        lead.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("A torn page from a ledger that seems to point to a trade opportunity.")
        )));
        // The new entity is added to the drops list instead of being spawned directly, so it is
        // handled along with the trader's other drops.
        event.getDrops().add(new ItemEntity(trader.level(), trader.getX(), trader.getY(), trader.getZ(), lead));
    }

    private static boolean killedByPlayer(Entity attacker) {
        return attacker instanceof Player;
    }
}
