// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent (mod bus renderer events).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Renderer providers per block entity type, kept by BlockEntityRenderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        /**
         * NeoForge's event also registers entity renderers; here only block entity renderers can
         * be registered.
         */
        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType, BlockEntityRendererProvider<T> blockEntityRendererProvider) {
            BlockEntityRenderers.register(blockEntityType, blockEntityRendererProvider);
        }
    }
}
