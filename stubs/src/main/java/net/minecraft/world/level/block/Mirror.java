// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirroring a block facing the direction amounts to. */
    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        boolean flips = (this == FRONT_BACK && axis == Direction.Axis.X) || (this == LEFT_RIGHT && axis == Direction.Axis.Z);
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        return getRotation(direction) == Rotation.CLOCKWISE_180 ? direction.getOpposite() : direction;
    }
}
