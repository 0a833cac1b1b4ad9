// Stand-in for NeoForge's net.neoforged.neoforge.event.level.PistonEvent.Pre (a piston is about to move blocks).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;
    /**
     * This stub has no getPistonMoveType, unlike NeoForge; the move type only reaches
     * getStructureHelper.
     */
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    public PistonStructureResolver getStructureHelper() {
        return getLevel() instanceof Level level ? new PistonStructureResolver(level, getPos(), direction, moveType.isExtend) : null;
    }

    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
