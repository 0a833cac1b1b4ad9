// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: the line of blocks a piston moves or breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /** Walks from the face: solid blocks are pushed, the first replaceable one breaks; false past 12 blocks or at an immovable one. */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                return true;
            }
            // Minecraft settles this check and the break case below from each block's push
            // reaction and a longer list of immovable blocks, and also drags in blocks stuck to
            // slime or honey; this stub walks one straight line.
            if (state.is(Blocks.OBSIDIAN) || state.is(Blocks.BEDROCK) || state.hasBlockEntity()) {
                return false;
            }
            if (state.canBeReplaced()) {
                toDestroy.add(pos);
                return true;
            }
            if (toPush.size() >= MAX_PUSH_DEPTH) {
                return false;
            }
            toPush.add(pos);
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }

    public Direction getPushDirection() {
        return pushDirection;
    }
}
