// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: a map's area, colours and markers.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
    public final int centerX;
    public final int centerZ;
    public final ResourceKey<Level> dimension;
    public final byte scale;
    public byte[] colors = new byte[128 * 128];
    private final Map<String, MapDecoration> decorations = new LinkedHashMap<>();
    private final List<MapBanner> banners = new ArrayList<>();

    public MapItemSavedData(int centerX, int centerZ, byte scale, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.dimension = dimension;
    }

    /** A map of the given scale covering the position: centred on the grid cell the game would pick. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cellX = (int) Math.floor((x + 64.0) / size);
        int cellZ = (int) Math.floor((z + 64.0) / size);
        return new MapItemSavedData(cellX * size + size / 2 - 64, cellZ * size + size / 2 - 64, scale, dimension);
    }

    public static SavedData.Factory<MapItemSavedData> factory() {
        return new SavedData.Factory<>(() -> {
            throw new IllegalStateException("Should never create an empty map saved data");
        }, MapItemSavedData::load);
    }

    /** Adds a marker to the map item itself, as explorer maps carry them. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String id, Holder<MapDecorationType> type) {
        MapDecorations.Entry entry = new MapDecorations.Entry(type, pos.getX(), pos.getZ(), 180.0F);
        stack.set(DataComponents.MAP_DECORATIONS, stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY)
                .withDecoration(id, entry));
    }

    public void addDecoration(Holder<MapDecorationType> type, LevelAccessor level, String id, double x, double z,
                              double rotation, Component name) {
        // Unlike Minecraft, this stub ignores the level argument, and a marker off the map is
        // kept, with its coordinates clamped to -128..127, rather than dropped.
        int pixels = 1 << scale;
        float mapX = (float) (x - centerX) / pixels;
        float mapZ = (float) (z - centerZ) / pixels;
        byte clampedX = (byte) Math.clamp((int) (mapX * 2.0F + 0.5), -128, 127);
        byte clampedZ = (byte) Math.clamp((int) (mapZ * 2.0F + 0.5), -128, 127);
        byte rot = (byte) ((int) ((rotation + (rotation < 0.0 ? -8.0 : 8.0)) * 16.0 / 360.0) & 15);
        decorations.put(id, new MapDecoration(type, clampedX, clampedZ, rot, name));
        setDirty();
    }

    public void removeDecoration(String id) {
        if (decorations.remove(id) != null) {
            setDirty();
        }
    }

    public Iterable<MapDecoration> getDecorations() {
        return decorations.values();
    }

    public Collection<MapBanner> getBanners() {
        // Nothing in this stub adds banners, so this list stays empty, unlike Minecraft, where
        // toggling a banner fills it.
        return banners;
    }

    public void setColor(int x, int z, byte color) {
        colors[x + z * 128] = color;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("dimension", dimension.location().toString());
        tag.putInt("xCenter", centerX);
        tag.putInt("zCenter", centerZ);
        tag.putByte("scale", scale);
        tag.putByteArray("colors", colors);
        // Minecraft saves banners, frames and tracking and lock flags here, not these markers;
        // this stub writes each decoration under decorations and none of the others.
        CompoundTag saved = new CompoundTag();
        decorations.forEach((id, decoration) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("type", decoration.type().unwrapKey().map(key -> key.location().toString()).orElse(""));
            entry.putByte("x", decoration.x());
            entry.putByte("z", decoration.y());
            entry.putByte("rot", decoration.rot());
            if (decoration.name() != null) {
                entry.putString("name", decoration.name().getString());
            }
            saved.put(id, entry);
        });
        tag.put("decorations", saved);
        return tag;
    }

    public static MapItemSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        MapItemSavedData data = new MapItemSavedData(tag.getInt("xCenter"), tag.getInt("zCenter"), tag.getByte("scale"),
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))));
        byte[] colors = tag.getByteArray("colors");
        if (colors.length == data.colors.length) {
            data.colors = colors;
        }
        CompoundTag saved = tag.getCompound("decorations");
        for (String id : saved.getAllKeys()) {
            CompoundTag entry = saved.getCompound(id);
            data.decorations.put(id, new MapDecoration(MapDecorationTypes.byId(ResourceLocation.parse(entry.getString("type"))),
                    entry.getByte("x"), entry.getByte("z"), entry.getByte("rot"),
                    entry.contains("name") ? Component.literal(entry.getString("name")) : null));
        }
        return data;
    }

    /** A marker on the map: its icon, map coordinates (-128..127), rotation (0..15) and label. */
    public record MapDecoration(Holder<MapDecorationType> type, byte x, byte y, byte rot, Component name) {
    }

    public record MapBanner(BlockPos pos) {
    }
}
