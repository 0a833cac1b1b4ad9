// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: the vanilla biome tags the mod reads.
package net.minecraft.tags;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    /**
     * The members are fixed here; in the game, data packs fill a tag's members.
     */
    public static final TagKey<Biome> IS_OCEAN = TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_ocean"))
            .bind(List.of("deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean", "frozen_ocean",
                    "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean"));

    private BiomeTags() {
    }
}
