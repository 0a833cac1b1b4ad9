// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed item component, with how it is saved as NBT.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/**
 * Saved through plain NBT functions here; the game's component types carry a Codec instead.
 */
public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    Tag save(Object value) {
        return save.apply((T) value);
    }

    T load(Tag tag) {
        return load.apply(tag);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
