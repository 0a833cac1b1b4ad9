// Stand-in for Sable's sub-level pose (dev.ryanhcode.sable.companion.math): where a sub-level's plot sits in the world.
// No physics: the pose is fixed when the sub-level is made, a turn about the vertical axis and a move.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public class Pose3d {
    private final Vec3 position;
    private final Vec3 rotationPoint;
    private final double yawDegrees;

    /**
     * @param position      the world point the rotation point lands on
     * @param rotationPoint the point of the plot (plot coordinates) the sub-level turns about
     * @param yawDegrees    the turn about the vertical axis, clockwise seen from above (as Minecraft's rotations)
     */
    public Pose3d(Vec3 position, Vec3 rotationPoint, double yawDegrees) {
        this.position = position;
        this.rotationPoint = rotationPoint;
        this.yawDegrees = yawDegrees;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 rotationPoint() {
        return rotationPoint;
    }

    public double yawDegrees() {
        return yawDegrees;
    }

    /** Maps a point of the plot into the world: turned about the rotation point, then moved to the position. */
    public Vec3 transformPosition(Vec3 plotPosition) {
        double radians = Math.toRadians(yawDegrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = plotPosition.x - rotationPoint.x;
        double dy = plotPosition.y - rotationPoint.y;
        double dz = plotPosition.z - rotationPoint.z;
        return new Vec3(position.x + dx * cos - dz * sin, position.y + dy, position.z + dx * sin + dz * cos);
    }

    /** The world box holding a box of the plot once turned and moved. */
    public BoundingBox3d transformBox(BoundingBox3dc plotBox) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (double x : new double[]{plotBox.minX(), plotBox.maxX()}) {
            for (double z : new double[]{plotBox.minZ(), plotBox.maxZ()}) {
                Vec3 corner = transformPosition(new Vec3(x, plotBox.minY(), z));
                minX = Math.min(minX, corner.x);
                maxX = Math.max(maxX, corner.x);
                minZ = Math.min(minZ, corner.z);
                maxZ = Math.max(maxZ, corner.z);
            }
        }
        double dy = position.y - rotationPoint.y;
        return new BoundingBox3d(minX, plotBox.minY() + dy, minZ, maxX, plotBox.maxY() + dy, maxZ);
    }

    @Override
    public String toString() {
        return "Pose3d[" + position + ", yaw " + yawDegrees + " about " + rotationPoint + "]";
    }
}
