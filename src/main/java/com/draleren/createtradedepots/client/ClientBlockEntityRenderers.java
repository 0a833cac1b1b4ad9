/*
 * Binds glow renderers on the client only, to the depot interface and rivet block entity types,
 * during the renderer registration event.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.registry.ModBlocks;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = CreateTradeDepots.MOD_ID, value = Dist.CLIENT)
public final class ClientBlockEntityRenderers {
    private ClientBlockEntityRenderers() {
    }

    @SubscribeEvent
    public static void registerBlockEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // A constructor reference works as the renderer provider, and the game calls it with the
        // renderer context.
        event.registerBlockEntityRenderer(ModBlocks.DEPOT_INTERFACE_BLOCK_ENTITY.get(), DepotGlowRenderer::new);
        event.registerBlockEntityRenderer(ModBlocks.RIVET_BLOCK_ENTITY.get(), RivetGlowRenderer::new);
    }
}
