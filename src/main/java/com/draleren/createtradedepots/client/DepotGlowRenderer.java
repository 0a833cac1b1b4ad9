/*
 * Draws two full-bright textured panels, a screen and a small light, on the front of the depot
 * interface block. Corners are given as block-local fractions for a block facing north, at z =
 * -0.01 just outside the north face, and GlowPanelRenderer turns them to match the block's FACING.
 */
package com.draleren.createtradedepots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.draleren.createtradedepots.depot.DepotInterfaceBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public final class DepotGlowRenderer implements BlockEntityRenderer<DepotInterfaceBlockEntity> {
    private static final ResourceLocation SCREEN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_trade_depots",
            "textures/block/depot_screen.png"
    );
    private static final ResourceLocation LIGHT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_trade_depots",
            "textures/block/depot_light.png"
    );

    /**
     * The context is not used; the constructor only has to match the signature that block entity
     * renderer providers call.
     */
    public DepotGlowRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(DepotInterfaceBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The screen spans 2 to 14 pixels across and 8 to 14.5 pixels up the face; the small
        // offset to z = -0.01 keeps it in front of the block face, so the two surfaces don't
        // flicker against each other.
        GlowPanelRenderer.renderQuad(
                blockEntity,
                poseStack,
                bufferSource,
                SCREEN_TEXTURE,
                new Vector3f(0.125F, 0.5F, -0.01F),
                new Vector3f(0.875F, 0.5F, -0.01F),
                new Vector3f(0.875F, 0.90625F, -0.01F),
                new Vector3f(0.125F, 0.90625F, -0.01F)
        );

        // The light spans 10.25 to 14 pixels across and 2.75 to 5.75 pixels up the face, in the
        // lower right of the same face as the screen.
        GlowPanelRenderer.renderQuad(
                blockEntity,
                poseStack,
                bufferSource,
                LIGHT_TEXTURE,
                new Vector3f(0.640625F, 0.171875F, -0.01F),
                new Vector3f(0.875F, 0.171875F, -0.01F),
                new Vector3f(0.875F, 0.359375F, -0.01F),
                new Vector3f(0.640625F, 0.359375F, -0.01F)
        );
    }
}
