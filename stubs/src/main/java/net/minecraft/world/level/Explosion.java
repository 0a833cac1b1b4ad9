// Stand-in for Minecraft's net.minecraft.world.level.Explosion: the blocks within the radius that are to be blown up.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Vec3 center, float radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    /** Collects every non-air block whose centre is within the radius and whose blast resistance the radius beats. */
    public void explode() {
        int reach = (int) Math.ceil(radius);
        BlockPos centerPos = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(centerPos.offset(-reach, -reach, -reach), centerPos.offset(reach, reach, reach))) {
            var state = level.getBlockState(pos);
            if (!state.isAir() && state.getFluidState().isEmpty() && Vec3.atCenterOf(pos).distanceTo(center) <= radius
                    && state.getBlock().getExplosionResistance() < radius * 4.0F) {
                toBlow.add(pos);
            }
        }
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /** Removes the blocks left in the list. */
    public void finalizeExplosion() {
        toBlow.forEach(pos -> level.removeBlock(pos, false));
    }
}
