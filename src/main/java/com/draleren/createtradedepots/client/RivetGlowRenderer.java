/*
 * Draws one full-bright screen texture on the rivet block, tilted rather than flat. The four
 * corners start on a flat plane at y = 13.28 pixels, spanning x 3 to 13 and z 4 to 12. They are
 * turned -22.5 degrees about the X axis around the pivot (8, 9, 8) and scaled to block units.
 * GlowPanelRenderer then turns them to the block's FACING and draws them.
 */
package com.draleren.createtradedepots.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.draleren.createtradedepots.rivet.RivetBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public final class RivetGlowRenderer implements BlockEntityRenderer<RivetBlockEntity> {
    private static final ResourceLocation SCREEN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_trade_depots",
            "textures/block/rivet_screen.png"
    );

    /**
     * The context is not used; only the provider's constructor signature is needed.
     */
    public RivetGlowRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            RivetBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // With this tilt, the edge at z = 12 (the bottom corners) moves to about y 14.49 and z
        // 10.06 pixels, and the edge at z = 4 to about y 11.42 and z 2.67, so the screen slopes
        // down toward the lower z side.
        float tilt = -22.5F;
        float centerX = 8.0F;
        float centerY = 9.0F;
        float centerZ = 8.0F;

        // The screen quad is tilted around the pivot, then rendered fully lit.
        GlowPanelRenderer.renderQuad(
                blockEntity,
                poseStack,
                bufferSource,
                SCREEN_TEXTURE,
                GlowPanelRenderer.rotatedAroundX(3.0F, 13.28F, 12.0F, centerX, centerY, centerZ, tilt),
                GlowPanelRenderer.rotatedAroundX(13.0F, 13.28F, 12.0F, centerX, centerY, centerZ, tilt),
                GlowPanelRenderer.rotatedAroundX(13.0F, 13.28F, 4.0F, centerX, centerY, centerZ, tilt),
                GlowPanelRenderer.rotatedAroundX(3.0F, 13.28F, 4.0F, centerX, centerY, centerZ, tilt)
        );
    }
}
