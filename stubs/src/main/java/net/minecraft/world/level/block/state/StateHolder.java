// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder: one combination of property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    StateDefinition<O, ?> definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return (S) definition.lookup(Map.copyOf(changed));
    }

    /** Values as a block-state string suffix, e.g. "[facing=north]", or "" without properties. */
    public String propertiesText() {
        if (values.isEmpty()) {
            return "";
        }
        return values.entrySet().stream().map(this::entryText).sorted().collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String entryText(Map.Entry<Property<?>, Comparable<?>> entry) {
        return entry.getKey().getName() + "=" + ((Property) entry.getKey()).getName(entry.getValue());
    }
}
