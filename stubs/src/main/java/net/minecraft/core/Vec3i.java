// Stand-in for Minecraft's net.minecraft.core.Vec3i (an integer 3-vector).
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    /**
     * Final here, so no vector can ever change; Minecraft's Vec3i has protected setters that its
     * mutable subclasses use.
     */
    protected final int x;
    protected final int y;
    protected final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX();
        double dy = y - other.getY();
        double dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i vec && vec.getX() == x && vec.getY() == y && vec.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.getY()) {
            return Integer.compare(y, other.getY());
        }
        return z != other.getZ() ? Integer.compare(z, other.getZ()) : Integer.compare(x, other.getX());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
