// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationTypes: the marker icons in use.
package net.minecraft.world.level.saveddata.maps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MapDecorationTypes {
    private static final ResourceKey<Registry<MapDecorationType>> REGISTRY = ResourceKey.createRegistryKey(
            ResourceLocation.withDefaultNamespace("map_decoration_type"));
    private static final Map<ResourceLocation, Holder<MapDecorationType>> BY_ID = new LinkedHashMap<>();
    public static final Holder<MapDecorationType> RED_X = register("red_x");

    private MapDecorationTypes() {
    }

    private static Holder<MapDecorationType> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Holder<MapDecorationType> holder = new Holder.Reference<>(ResourceKey.create(REGISTRY, id), new MapDecorationType(id));
        BY_ID.put(id, holder);
        return holder;
    }

    public static Holder<MapDecorationType> byId(ResourceLocation id) {
        // Only red_x is registered in this stub, so any other id, the other Minecraft icons
        // included, falls back to red_x.
        return Optional.ofNullable(BY_ID.get(id)).orElse(RED_X);
    }
}
