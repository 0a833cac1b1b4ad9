// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (a registry name plus an id).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/**
 * There are no isFor or cast methods here, which the game's ResourceKey has.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryKey.location + " / " + location,
                ignored -> new ResourceKey<>(registryKey.location, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        ResourceLocation root = ResourceLocation.withDefaultNamespace("root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + location, ignored -> new ResourceKey<>(root, location));
    }

    public ResourceLocation location() {
        return location;
    }

    public ResourceLocation registry() {
        return registryName;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
