// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * Unlike Minecraft, this accepts an empty list or duplicate value names without throwing.
     */
    protected EnumProperty(String name, Class<T> valueClass, List<T> values) {
        super(name, valueClass);
        this.values = List.copyOf(values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        return value.getSerializedName();
    }
}
