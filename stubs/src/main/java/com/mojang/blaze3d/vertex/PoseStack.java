// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack (a stack of model transforms).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Only translate, scale, push and pop are here, while Minecraft's PoseStack can also rotate
 * through mulPose and reset the top pose through setIdentity.
 */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        poses.getLast().pose.translate((float) x, (float) y, (float) z);
    }

    /** The normal matrix takes the inverse scale, so normals keep their direction. */
    public void scale(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
            return;
        }
        pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void pushPose() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
