// Stand-in for Minecraft's net.minecraft.tags.FluidTags: the vanilla fluid tags the mod reads.
package net.minecraft.tags;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace("water"))
            .bind(List.of("water", "flowing_water"));

    private FluidTags() {
    }
}
