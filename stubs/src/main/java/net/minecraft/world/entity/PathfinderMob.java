// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: a plain mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class PathfinderMob extends LivingEntity {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
