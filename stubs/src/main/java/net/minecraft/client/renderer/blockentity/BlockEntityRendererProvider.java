// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (makes a
// block entity renderer from the renderer context).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** The models, fonts and dispatchers a renderer may keep; the mod's renderers keep none of them. */
    class Context {
    }
}
