// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (the static game registries).
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.Fluid;
import com.mojang.serialization.MapCodec;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR = new Registry<>(Registries.CHUNK_GENERATOR, null);
    /** Biomes are a data registry in the game; the stand-in keeps them here. */
    public static final Registry<Biome> BIOME = new Registry<>(Registries.BIOME, null);

    private BuiltInRegistries() {
    }

    /**
     * HolderLookup.Provider.registry searches only this list, where the game keeps a root registry
     * of registries; a key whose registry is not listed here, such as Registries.LOOT_TABLE, gives
     * an empty result.
     */
    public static List<Registry<?>> all() {
        return List.of(BLOCK, ITEM, FLUID, ENTITY_TYPE, BLOCK_ENTITY_TYPE, MENU, SOUND_EVENT, CREATIVE_MODE_TAB, CHUNK_GENERATOR, BIOME);
    }
}
