// Stand-in for Minecraft's net.minecraft.core.Direction (the six block faces).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public static Direction from2DDataValue(int value) {
        // Negative values wrap with floorMod here, so -1 gives EAST (data 3), whereas the game
        // takes the absolute remainder and gives WEST (data 1).
        int index = Math.floorMod(value, 4);
        return Arrays.stream(values()).filter(direction -> direction.data2d == index).findFirst().orElseThrow();
    }

    public float toYRot() {
        return (data2d & 3) * 90.0F;
    }

    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5));
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Direction byName(String name) {
        return Arrays.stream(values()).filter(direction -> direction.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    public enum Axis {
        X, Y, Z
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && Arrays.asList(faces).contains(direction);
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }

        public java.util.stream.Stream<Direction> stream() {
            return Arrays.stream(faces);
        }
    }
}
