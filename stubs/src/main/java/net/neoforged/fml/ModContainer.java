// Stand-in for FML's net.neoforged.fml.ModContainer (a loaded mod: its info, its event bus, its configs).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

public class ModContainer {
    private final ModInfo modInfo;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    ModContainer(ModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public ModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus, for events that implement IModBusEvent. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Keeps the spec; ModLoader.loadConfigs loads it from config/<modid>-<type>.toml. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, this);
        for (ModConfig other : configs) {
            if (other.getFileName().equals(config.getFileName())) {
                throw new IllegalArgumentException("Config file " + config.getFileName() + " is already registered");
            }
        }
        configs.add(config);
    }

    List<ModConfig> getConfigs() {
        return configs;
    }
}
