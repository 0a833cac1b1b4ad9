// Stand-in for FML's net.neoforged.fml.ModList (which mods are loaded).
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public final class ModList {
    private static ModList instance = new ModList(null, Set.of());

    private final ModContainer container;
    private final Set<String> loadedIds;

    private ModList(ModContainer container, Set<String> otherLoadedIds) {
        this.container = container;
        this.loadedIds = new HashSet<>(otherLoadedIds);
        if (container != null) {
            loadedIds.add(container.getModId());
        }
    }

    /** Before ModLoader.loadMod nothing is loaded. */
    public static ModList get() {
        return instance;
    }

    static void set(ModContainer container, Set<String> otherLoadedIds) {
        instance = new ModList(container, otherLoadedIds);
    }

    public boolean isLoaded(String modId) {
        return loadedIds.contains(modId);
    }

    /** Only the mod loaded from neoforge.mods.toml has a container; the other ids are just listed. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        if (container != null && container.getModId().equals(modId)) {
            return Optional.of(container);
        }
        return Optional.empty();
    }
}
