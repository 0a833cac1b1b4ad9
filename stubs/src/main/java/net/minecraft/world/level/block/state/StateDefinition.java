// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: every combination of a block's property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> combination : combinations) {
            S state = factory.apply(owner, Map.copyOf(combination));
            state.definition = this;
            states.put(Map.copyOf(combination), state);
        }
    }

    public S any() {
        return states.values().iterator().next();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    S lookup(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static final class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // A later property with the same name silently replaces an earlier one;
                // Minecraft's builder throws on a duplicate name, an invalid name or fewer than
                // two values.
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
