// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named tag, holding the ids bound to it.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new HashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Binds ids (plain ids, as a tag file lists them) to the tag. */
    public TagKey<T> bind(List<String> ids) {
        Set<ResourceLocation> members = MEMBERS.computeIfAbsent(this, ignored -> new HashSet<>());
        ids.forEach(id -> members.add(ResourceLocation.parse(id)));
        return this;
    }

    public static Set<ResourceLocation> members(TagKey<?> tag) {
        return MEMBERS.getOrDefault(tag, Set.of());
    }

    public boolean contains(Holder<T> holder) {
        Set<ResourceLocation> members = MEMBERS.get(this);
        return members != null && holder.unwrapKey().map(key -> members.contains(key.location())).orElse(false);
    }
}
