// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderers (the registered
// renderer providers per block entity type).
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** One renderer per registered type, made from its provider. */
    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createEntityRenderers(BlockEntityRendererProvider.Context context) {
        // This returns a mutable map in registration order, whereas the game builds and returns an
        // immutable map.
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (RuntimeException exception) {
                throw new IllegalStateException("Failed to create renderer for " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type), exception);
            }
        });
        return renderers;
    }
}
