// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer (receives vertex data; here it is counted).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int packedOverlay);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);

    /** The position is transformed by the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** The normal is turned by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}
