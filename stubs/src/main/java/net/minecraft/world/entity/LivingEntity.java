// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity that can die and drop loot.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** Dies: the drops are collected, offered to LivingDropsEvent, and spawned unless it is cancelled. */
    public void die(DamageSource source) {
        if (isRemoved()) {
            return;
        }
        Collection<ItemEntity> drops = new ArrayList<>();
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, source.getEntity() != null));
        if (!event.isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
        discard();
    }
}
