// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: the biome the flat world uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains");

    private Biomes() {
    }

    private static ResourceKey<Biome> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Also registers an empty Biome; Minecraft's Biomes only creates the key.
        Registry.register(BuiltInRegistries.BIOME, id, new Biome());
        return ResourceKey.create(Registries.BIOME, id);
    }
}
