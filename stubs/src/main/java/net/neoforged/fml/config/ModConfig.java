// Stand-in for FML's net.neoforged.fml.config.ModConfig (a config a mod registered: type, spec, file name).
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;

/**
 * FML's class also keeps the container itself; here only its mod id is kept, inside the file name.
 */
public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
