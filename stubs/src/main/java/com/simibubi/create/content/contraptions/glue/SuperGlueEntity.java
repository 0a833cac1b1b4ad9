// Stand-in for Create's com.simibubi.create.content.contraptions.glue.SuperGlueEntity: a glue entity in the world,
// saved and loaded like any entity (no contraptions move in the stand-in, so the glue only sits where it was put).
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SuperGlueEntity extends Entity {
    public SuperGlueEntity(EntityType<? extends SuperGlueEntity> type, Level level) {
        super(type, level);
    }
}
