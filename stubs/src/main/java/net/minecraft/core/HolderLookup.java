// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the registry access handed to save and load code.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        @SuppressWarnings("unchecked")
        default <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> key) {
            return BuiltInRegistries.all().stream().filter(registry -> registry.key().equals(key))
                    .map(registry -> (Registry<T>) registry).findFirst();
        }
    }
}
