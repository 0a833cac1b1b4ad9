// Stand-in for Minecraft's net.minecraft.core.Holder (a value, with its registry key when it has one).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(TagKey<T> tag) {
        return tag.contains(this);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A holder bound to a registry entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the stored value without checking that it is bound; the game's Reference throws
         * when its value is not yet bound.
         */
        @Override
        public T value() {
            return value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
