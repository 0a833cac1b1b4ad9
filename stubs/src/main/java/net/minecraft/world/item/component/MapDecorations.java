// Stand-in for Minecraft's net.minecraft.world.item.component.MapDecorations (markers kept on a map item).
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;

public record MapDecorations(Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(Map.of());

    public MapDecorations withDecoration(String id, Entry entry) {
        Map<String, Entry> next = new LinkedHashMap<>(decorations);
        next.put(id, entry);
        return new MapDecorations(Map.copyOf(next));
    }

    /**
     * save and load belong only to this stub, because Minecraft's MapDecorations has neither
     * method and stores the component through a codec.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        decorations.forEach((id, entry) -> {
            CompoundTag saved = new CompoundTag();
            saved.putString("type", entry.type().unwrapKey().map(key -> key.location().toString()).orElse(""));
            saved.putDouble("x", entry.x());
            saved.putDouble("z", entry.z());
            saved.putFloat("rotation", entry.rotation());
            tag.put(id, saved);
        });
        return tag;
    }

    public static MapDecorations load(CompoundTag tag) {
        Map<String, Entry> decorations = new LinkedHashMap<>();
        for (String id : tag.getAllKeys()) {
            CompoundTag saved = tag.getCompound(id);
            Holder<MapDecorationType> type = MapDecorationTypes.byId(ResourceLocation.parse(saved.getString("type")));
            decorations.put(id, new Entry(type, saved.getDouble("x"), saved.getDouble("z"), saved.getFloat("rotation")));
        }
        return new MapDecorations(Map.copyOf(decorations));
    }

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
