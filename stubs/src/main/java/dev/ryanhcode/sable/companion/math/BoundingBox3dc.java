// Stand-in for Sable's dev.ryanhcode.sable.companion.math.BoundingBox3dc (a read-only axis-aligned box in doubles).
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    /** True when the two boxes overlap (touching faces do not count). */
    default boolean intersects(BoundingBox3dc other) {
        return minX() < other.maxX() && maxX() > other.minX()
                && minY() < other.maxY() && maxY() > other.minY()
                && minZ() < other.maxZ() && maxZ() > other.minZ();
    }
}
