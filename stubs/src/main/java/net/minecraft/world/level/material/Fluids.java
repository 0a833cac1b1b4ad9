// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    /**
     * Unlike Minecraft, this stub registers only empty, water and lava, with no flowing variants.
     */
    public static final Fluid EMPTY = register("empty", new Fluid(() -> Blocks.AIR.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(() -> Blocks.WATER.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Blocks.LAVA.defaultBlockState()));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, "minecraft:" + name, fluid);
    }
}
