// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (a fluid type, with its block).
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Supplier<BlockState> legacyBlock;
    /**
     * This stub gives each fluid a single state, while Minecraft's flowing fluids have a state for
     * each amount and falling value.
     */
    private final FluidState defaultState = new FluidState(this);

    public Fluid(Supplier<BlockState> legacyBlock) {
        this.legacyBlock = legacyBlock;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    BlockState legacyBlock() {
        return legacyBlock.get();
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.FLUID.getKey(this) + "}";
    }
}
