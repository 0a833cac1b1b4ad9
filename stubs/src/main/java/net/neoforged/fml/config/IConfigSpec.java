// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (a registered config's values, as the loader sees them).
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /**
     * Takes what the config file holds (key to value, as Toml.read gives it; null when there is no file),
     * sets every value (a missing or bad one to its default) and answers true when the file must be
     * written again.
     */
    boolean load(Map<String, Object> fileValues);

    /** The config file's text for the current values. */
    String toToml();
}
