// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.builtInRegistryHolder().is(tag);
    }

    /**
     * Returns the fluid's one fixed block state, while Minecraft passes this fluid state along so
     * that the block's level matches it.
     */
    public BlockState createLegacyBlock() {
        return fluid.legacyBlock();
    }
}
