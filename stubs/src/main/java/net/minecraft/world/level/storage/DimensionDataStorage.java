// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data kept as gzip NBT files under data/.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            T data = factory.deserializer().apply(root.getCompound("data"), RegistryAccess.BUILT_IN);
            cache.put(name, data);
            return data;
        } catch (IOException exception) {
            // Throws on a file that cannot be read, where the game's storage logs the error and
            // returns null.
            throw new UncheckedIOException("Could not load saved data " + file, exception);
        }
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty entry to data/<name>.dat. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            // Saves only the "data" compound; the game also writes the current data version beside
            // it.
            root.put("data", data.save(new CompoundTag(), RegistryAccess.BUILT_IN));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, dataFolder.resolve(name + ".dat"));
                data.setDirty(false);
            } catch (IOException exception) {
                throw new UncheckedIOException("Could not save data " + name, exception);
            }
        });
    }
}
