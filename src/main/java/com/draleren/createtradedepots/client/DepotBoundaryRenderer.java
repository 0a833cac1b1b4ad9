/*
 * Each frame, once translucent blocks are drawn, outlines the chunk areas of the depots held in
 * ClientDepotBoundaryCache as see-through wireframe walls. render keeps only depots in the
 * player's dimension that lie within MAX_RENDER_DISTANCE blocks horizontally of the camera, and
 * picks an alpha from that distance. renderDepotBoundary then draws only the outer sides of the
 * selected chunks, and renderPerimeterEdge, renderBand and renderLine turn each side into line
 * vertices. All depots share one lines buffer, which render flushes once at the end.
 */
package com.draleren.createtradedepots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.draleren.createtradedepots.network.ClientDepotBoundaryCache;
import com.draleren.createtradedepots.network.DepotBoundaryPayload;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "create_trade_depots", value = Dist.CLIENT)
public final class DepotBoundaryRenderer {
    /**
     * Horizontal distance in blocks from the camera to a depot's nearest selected chunk; depots
     * farther than this are skipped, and it is also where the alpha fade ends.
     */
    private static final double MAX_RENDER_DISTANCE = 224.0D;

    private DepotBoundaryRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage in every frame, so without this check the boundaries
        // would be drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no world or player, as on the title screen, there is nothing to place the lines
        // against.
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // One lines buffer is shared by every depot drawn this frame and is only flushed by the
        // endBatch call at the end.
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());

        poseStack.pushPose();
        // Depot coordinates are absolute world positions, so moving by the negated camera position
        // places them relative to the camera; pushPose and popPose keep the shift from leaking
        // into later rendering.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        for (DepotBoundaryPayload.Entry depot : ClientDepotBoundaryCache.depots()) {
            if (!depot.dimension().equals(minecraft.level.dimension())) {
                continue;
            }

            // The distance ignores Y, so a depot far above or below the camera still shows if it
            // is close horizontally.
            double distance = distanceToBoundary(camera.x, camera.z, depot);
            if (distance > MAX_RENDER_DISTANCE) {
                continue;
            }

            renderDepotBoundary(poseStack, lines, depot, alphaForDistance(distance));
        }

        poseStack.popPose();
        // Draws everything gathered for all depots in one batch.
        buffers.endBatch(RenderType.lines());
    }

    /**
     * The secondary colour is 0.15 more opaque than the primary, capped at 0.95; for example alpha
     * 0.9 gives 0.95 and alpha 0.2 gives 0.35.
     */
    private static void renderDepotBoundary(PoseStack poseStack, VertexConsumer lines, DepotBoundaryPayload.Entry depot, float alpha) {
        float[] primary = color(depot.primaryRgb(), alpha);
        float[] secondary = color(depot.secondaryRgb(), Math.min(0.95F, alpha + 0.15F));
        double minY = depot.baseY();
        double maxY = depot.maxY();

        // Keys of the form "x,z" let each neighbour check below be a set lookup, and a chunk
        // listed twice becomes one key.
        Set<String> selected = new HashSet<>();
        for (DepotBoundaryPayload.ChunkTile chunk : depot.selectedChunks()) {
            selected.add(chunkKey(chunk.x(), chunk.z()));
        }

        for (DepotBoundaryPayload.ChunkTile chunk : depot.selectedChunks()) {
            // Shifting left by 4 multiplies by 16 to get the chunk's first block; for example
            // chunk -2 covers blocks -32 up to -16.
            double minX = chunk.x() << 4;
            double minZ = chunk.z() << 4;
            double maxX = minX + 16.0D;
            double maxZ = minZ + 16.0D;

            // A side is drawn only if the chunk on that side (north z-1, east x+1, south z+1, west
            // x-1) is not selected, so sides shared by two selected chunks vanish and only the
            // outer outline is left; the four sets of endpoints run around the chunk in one
            // direction.
            if (!selected.contains(chunkKey(chunk.x(), chunk.z() - 1))) {
                renderPerimeterEdge(poseStack, lines, minX, minZ, maxX, minZ, minY, maxY, primary, secondary);
            }
            if (!selected.contains(chunkKey(chunk.x() + 1, chunk.z()))) {
                renderPerimeterEdge(poseStack, lines, maxX, minZ, maxX, maxZ, minY, maxY, primary, secondary);
            }
            if (!selected.contains(chunkKey(chunk.x(), chunk.z() + 1))) {
                renderPerimeterEdge(poseStack, lines, maxX, maxZ, minX, maxZ, minY, maxY, primary, secondary);
            }
            if (!selected.contains(chunkKey(chunk.x() - 1, chunk.z()))) {
                renderPerimeterEdge(poseStack, lines, minX, maxZ, minX, minZ, minY, maxY, primary, secondary);
            }
        }
    }

    /**
     * Draws one vertical wall panel: bottom and top lines at minY and maxY, a vertical post at
     * each end, then horizontal bands 8, 24 and 40 blocks above the base in secondary, primary and
     * secondary colour; neighbouring sides each draw the corner post they share.
     */
    private static void renderPerimeterEdge(PoseStack poseStack, VertexConsumer lines, double startX, double startZ, double endX, double endZ, double minY, double maxY, float[] primary, float[] secondary) {
        renderLine(poseStack, lines, startX, minY, startZ, endX, minY, endZ, primary);
        renderLine(poseStack, lines, startX, maxY, startZ, endX, maxY, endZ, primary);
        renderLine(poseStack, lines, startX, minY, startZ, startX, maxY, startZ, primary);
        renderLine(poseStack, lines, endX, minY, endZ, endX, maxY, endZ, primary);

        renderBand(poseStack, lines, startX, startZ, endX, endZ, minY + 8.0D, minY, maxY, secondary);
        renderBand(poseStack, lines, startX, startZ, endX, endZ, minY + 24.0D, minY, maxY, primary);
        renderBand(poseStack, lines, startX, startZ, endX, endZ, minY + 40.0D, minY, maxY, secondary);
    }

    private static void renderBand(PoseStack poseStack, VertexConsumer lines, double startX, double startZ, double endX, double endZ, double y, double minY, double maxY, float[] color) {
        // Bands outside the wall's height are dropped, and so is a band within 0.01 of the top,
        // where it would sit on the top line; for example with base 64 and max 96 the bands at 72
        // and 88 are drawn and the one at 104 is skipped.
        if (y < minY || y + 0.01D > maxY) {
            return;
        }
        renderLine(poseStack, lines, startX, y, startZ, endX, y, endZ, color);
    }

    private static void renderLine(PoseStack poseStack, VertexConsumer lines, double startX, double startY, double startZ, double endX, double endY, double endZ, float[] color) {
        PoseStack.Pose pose = poseStack.last();
        // The lines shader reads the normal as the line's direction.
        float length = (float) Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY) + (endZ - startZ) * (endZ - startZ));
        // The normal is the unit direction from start to end; a 16-block side from (0, y, 0) to
        // (16, y, 0) gives (1, 0, 0).
        float normalX = (float) (endX - startX) / length;
        float normalY = (float) (endY - startY) / length;
        float normalZ = (float) (endZ - startZ) / length;
        lines.addVertex(pose, (float) startX, (float) startY, (float) startZ)
                .setColor(color[0], color[1], color[2], color[3])
                .setNormal(pose, normalX, normalY, normalZ);
        lines.addVertex(pose, (float) endX, (float) endY, (float) endZ)
                .setColor(color[0], color[1], color[2], color[3])
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * For example chunk (3, -1) becomes "3,-1"; the comma keeps pairs such as (1, 23) and (12, 3)
     * apart.
     */
    private static String chunkKey(int x, int z) {
        return x + "," + z;
    }

    /**
     * Unpacks 0xRRGGBB into 0 to 1 floats, ignoring bits above the red byte; 0xFF8000 gives about
     * (1.0, 0.502, 0.0) plus the given alpha.
     */
    private static float[] color(int rgb, float alpha) {
        return new float[] {
                ((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F,
                alpha
        };
    }

    /**
     * Within 24 blocks the alpha is a fixed 0.9. Beyond that it falls linearly from 0.75 at 24
     * blocks toward 0 at 224, but never below 0.2; at 124 blocks, fade = 1 - 100 / 200 = 0.5, so
     * alpha = 0.375. The alpha drops from 0.9 to 0.75 as soon as the distance passes 24.
     */
    private static float alphaForDistance(double distance) {
        if (distance <= 24.0D) {
            return 0.9F;
        }

        double fade = 1.0D - ((distance - 24.0D) / (MAX_RENDER_DISTANCE - 24.0D));
        return (float) Math.max(0.2D, Math.min(0.75D, fade * 0.75D));
    }

    /**
     * For each chunk, measures the horizontal distance from the point to the nearest spot on its
     * 16 by 16 square (0 when inside), then takes the smallest. A depot with no chunks gets
     * Double.MAX_VALUE and so is never drawn. For example, x = 40 against chunk 0 (blocks 0 to 16)
     * gives dx = 24.
     */
    private static double distanceToBoundary(double x, double z, DepotBoundaryPayload.Entry depot) {
        return depot.selectedChunks().stream()
                .mapToDouble(chunk -> {
                    double minX = chunk.x() << 4;
                    double minZ = chunk.z() << 4;
                    double dx = x < minX ? minX - x : Math.max(0.0D, x - (minX + 16.0D));
                    double dz = z < minZ ? minZ - z : Math.max(0.0D, z - (minZ + 16.0D));
                    return Math.sqrt(dx * dx + dz * dz);
                })
                .min()
                .orElse(Double.MAX_VALUE);
    }
}
