// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (a mod's config values with
// defaults, comments and checks, loaded from a TOML file by the loader).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.Toml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NeoForge splits a dotted path into nested [tables] and has push and pop for sections. Here a
 * path is one flat key, written quoted when it holds a dot.
 */
public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public boolean load(Map<String, Object> fileValues) {
        boolean rewrite = fileValues == null;
        Set<String> keys = new HashSet<>();
        for (ConfigValue<?> value : values) {
            keys.add(value.path);
            Object raw = fileValues == null ? null : fileValues.get(value.path);
            if (fileValues != null && raw == null) {
                LOGGER.warn("Config value {} is missing; using the default {}", value.path, Toml.format(value.defaultValue));
            }
            if (!value.load(raw)) {
                rewrite = true;
            }
        }
        if (fileValues != null) {
            for (String key : fileValues.keySet()) {
                if (!keys.contains(key)) {
                    LOGGER.warn("Config key {} is not known; it is removed", key);
                    rewrite = true;
                }
            }
        }
        return rewrite;
    }

    @Override
    public String toToml() {
        StringBuilder out = new StringBuilder();
        for (ConfigValue<?> value : values) {
            if (!out.isEmpty()) {
                out.append('\n');
            }
            for (String comment : value.comment) {
                for (String line : comment.split("\n", -1)) {
                    out.append('#').append(line).append('\n');
                }
            }
            Object current = value.loaded ? value.value : value.defaultValue;
            out.append(Toml.key(value.path)).append(" = ").append(Toml.format(current)).append('\n');
        }
        return out.toString();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /** The comment lines of the next define. */
        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path, defaultValue, takeComment(null),
                    value -> validator.test(value) ? (T) value : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment(null),
                    value -> value instanceof Boolean flag ? flag : null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, takeComment(min + " ~ " + max),
                    value -> value instanceof Integer number && number >= min && number <= max ? number : null));
        }

        /**
         * A list, possibly empty, whose every element passes elementValidator. newElementSupplier
         * gives the element a config screen would add; the file loading does not use it.
         */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                        Supplier<T> newElementSupplier,
                                                                        Predicate<Object> elementValidator) {
            // One element that fails elementValidator sends the whole list back to its default
            // here, where NeoForge keeps the valid elements.
            return add(new ConfigValue<>(path, defaultValue, takeComment(null),
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator)
                            ? (List<? extends T>) List.copyOf(list) : null));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> takeComment(String range) {
            List<String> lines = new ArrayList<>(comment);
            if (range != null) {
                lines.add("Range: " + range);
            }
            comment = List.of();
            return lines;
        }

        private <V extends ConfigValue<?>> V add(V added) {
            ConfigValue<?> value = added;
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + value.path + " is defined twice");
                }
            }
            if (value.reader.apply(value.defaultValue) == null) {
                throw new IllegalArgumentException("Default of config value " + value.path + " is not valid");
            }
            values.add(value);
            return added;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final List<String> comment;
        /** The file value as a T, or null when it is not valid. */
        private final Function<Object, T> reader;
        private T value;
        private boolean loaded;

        ConfigValue(String path, T defaultValue, List<String> comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
        }

        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value " + path + " before its config is loaded");
            }
            return value;
        }

        /** Takes the file value (null when missing); answers false when the default had to be used. */
        private boolean load(Object raw) {
            T read = raw == null || raw instanceof Toml.Unparsed ? null : reader.apply(raw);
            if (raw != null && read == null) {
                String shown = raw instanceof Toml.Unparsed unparsed ? unparsed.text() : Toml.format(raw);
                LOGGER.warn("Config value {} = {} is not valid; using the default {}", path, shown, Toml.format(defaultValue));
            }
            value = read != null ? read : defaultValue;
            loaded = true;
            return read != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, Boolean defaultValue, List<String> comment, Function<Object, Boolean> reader) {
            super(path, defaultValue, comment, reader);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, Integer defaultValue, List<String> comment, Function<Object, Integer> reader) {
            super(path, defaultValue, comment, reader);
        }
    }
}
