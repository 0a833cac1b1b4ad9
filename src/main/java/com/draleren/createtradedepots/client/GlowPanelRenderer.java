/*
 * Shared helpers for block entity renderers that draw a full-bright textured quad on a block that
 * faces a horizontal direction. renderQuad takes four corners given for a north-facing block in
 * block units (0 to 1), turns each with orient according to the block's FACING, and writes them to
 * an eyes render type at full brightness. rotatedAroundX builds tilted corners from pixel
 * coordinates for renderQuad to use. The block state must have HorizontalDirectionalBlock.FACING,
 * since renderQuad reads it without checking.
 */
package com.draleren.createtradedepots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3f;

/**
 * Abstract with a private constructor, so it is never instantiated and only its static helpers are
 * used.
 */
abstract class GlowPanelRenderer {
    private GlowPanelRenderer() {
    }

    static void renderQuad(BlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, Vector3f bottomLeft, Vector3f bottomRight, Vector3f topRight, Vector3f topLeft) {
        Direction facing = blockEntity.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // The eyes render type draws the texture without world lighting or shading.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.eyes(texture));
        PoseStack.Pose pose = poseStack.last();

        // The first four vertices go around the quad one way and the next four the other way, so
        // the panel shows from both sides whatever face culling is in force; v is 1 at the bottom
        // corners and 0 at the top, which keeps the texture upright.
        vertex(consumer, pose, orient(bottomLeft, facing), 0.0F, 1.0F);
        vertex(consumer, pose, orient(bottomRight, facing), 1.0F, 1.0F);
        vertex(consumer, pose, orient(topRight, facing), 1.0F, 0.0F);
        vertex(consumer, pose, orient(topLeft, facing), 0.0F, 0.0F);

        vertex(consumer, pose, orient(topLeft, facing), 0.0F, 0.0F);
        vertex(consumer, pose, orient(topRight, facing), 1.0F, 0.0F);
        vertex(consumer, pose, orient(bottomRight, facing), 1.0F, 1.0F);
        vertex(consumer, pose, orient(bottomLeft, facing), 0.0F, 1.0F);
    }

    /**
     * Rotates the point's (y, z) about the pivot by the given degrees around the X axis, then
     * divides every coordinate by 16 to turn pixels into block units; x only gets the division.
     * With 0 degrees, (3, 13.28, 12) becomes (0.1875, 0.83, 0.75).
     */
    static Vector3f rotatedAroundX(float x, float y, float z, float pivotX, float pivotY, float pivotZ, float degrees) {
        double radians = Math.toRadians(degrees);
        float localY = y - pivotY;
        float localZ = z - pivotZ;
        float rotatedY = (float) (localY * Math.cos(radians) - localZ * Math.sin(radians));
        float rotatedZ = (float) (localY * Math.sin(radians) + localZ * Math.cos(radians));
        return new Vector3f((x - pivotX + pivotX) / 16.0F, (rotatedY + pivotY) / 16.0F, (rotatedZ + pivotZ) / 16.0F);
    }

    /**
     * Turns a north-facing point about the block's vertical centre line; NORTH and any other
     * direction return the very same vector. For example EAST maps (0.125, 0.5, -0.01) to (1.01,
     * 0.5, 0.125), just outside the east face.
     */
    private static Vector3f orient(Vector3f point, Direction facing) {
        float x = point.x();
        float y = point.y();
        float z = point.z();
        return switch (facing) {
            case EAST -> new Vector3f(1.0F - z, y, x);
            case SOUTH -> new Vector3f(1.0F - x, y, 1.0F - z);
            case WEST -> new Vector3f(z, y, 1.0F - x);
            default -> point;
        };
    }

    /**
     * Every vertex is plain white with no overlay, full-bright light and a fixed upward normal, so
     * only the texture decides how it looks.
     */
    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, Vector3f point, float u, float v) {
        consumer.addVertex(pose, point.x(), point.y(), point.z())
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
