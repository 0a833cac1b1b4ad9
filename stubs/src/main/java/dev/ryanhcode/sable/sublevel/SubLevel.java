// Stand-in for Sable's dev.ryanhcode.sable.sublevel.SubLevel: a body of blocks kept in its own plot of the level,
// shown in the world where its pose puts it. No physics: the pose stays as placed.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

public class SubLevel {
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d pose;

    public SubLevel(UUID uniqueId, LevelPlot plot, Pose3d pose) {
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.pose = pose;
        plot.setSubLevel(this);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** The world box the sub-level's blocks take up. */
    public BoundingBox3d worldBounds() {
        return pose.transformBox(plot.getBlockBounds());
    }

    @Override
    public String toString() {
        return "SubLevel[" + uniqueId + ", plot " + plot.getIndex() + "]";
    }
}
