// Stand-in for Minecraft's net.minecraft.core.Registry (an id-to-value table, with a default value for missing ids when it has one).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A concrete class here, where the game's Registry is an interface implemented by its mapped
 * registries.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    /**
     * This registry never freezes, so adds are accepted at any time; the game's registries throw
     * once they are frozen after bootstrap.
     */
    @SuppressWarnings("unchecked")
    public <E extends T> E add(ResourceLocation id, E value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create((ResourceKey<Registry<T>>) key, id), value);
        byId.put(id, holder);
        // A value registered under two ids replaces its reverse mapping, so getKey then gives the
        // later id; the game's registry throws on a duplicate value.
        byValue.put(value, holder);
        byIndex.add(value);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The value under the id, or the default value (null for a registry without one). */
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null) {
            return defaultId == null || !byId.containsKey(defaultId) ? null : byId.get(defaultId).value();
        }
        return holder.value();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    /** The id of the value, or the default id (null for a registry without one). */
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? defaultId : holder.key().location();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> resourceKey) {
        return getHolder(resourceKey.location());
    }

    public HolderGetter<T> asLookup() {
        return this::getHolder;
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byIndex).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
