// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item components the mod reads and writes.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));
    /**
     * Names are saved as the plain text of getString and loaded back as literals, so styling is
     * lost; the game stores name components as JSON text.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            text -> StringTag.valueOf(text.getString()), tag -> Component.literal(tag.getAsString()));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            text -> StringTag.valueOf(text.getString()), tag -> Component.literal(tag.getAsString()));
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponents::saveLore, DataComponents::loadLore);
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = register("map_decorations",
            MapDecorations::save, tag -> MapDecorations.load((CompoundTag) tag));
    public static final DataComponentType<MapId> MAP_ID = register("map_id", id -> IntTag.valueOf(id.id()),
            tag -> new MapId(((IntTag) tag).getAsInt()));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> save, Function<Tag, T> load) {
        DataComponentType<T> type = new DataComponentType<>(name, save, load);
        BY_NAME.put("minecraft:" + name, type);
        return type;
    }

    /**
     * Each lore line keeps only its plain text, unlike the game, which stores each line as a JSON
     * text component.
     */
    private static Tag saveLore(ItemLore lore) {
        ListTag list = new ListTag();
        lore.lines().forEach(line -> list.add(StringTag.valueOf(line.getString())));
        return list;
    }

    private static ItemLore loadLore(Tag tag) {
        ListTag list = (ListTag) tag;
        List<Component> lines = new java.util.ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            lines.add(Component.literal(list.getString(index)));
        }
        return new ItemLore(lines);
    }

    /** Saves a component map as a compound keyed by component id. */
    public static CompoundTag save(Map<DataComponentType<?>, Object> components) {
        CompoundTag tag = new CompoundTag();
        components.forEach((type, value) -> tag.put(type.toString(), type.save(value)));
        return tag;
    }

    /** Loads what {@link #save} wrote; unknown component ids are skipped. */
    public static Map<DataComponentType<?>, Object> load(CompoundTag tag) {
        Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        for (String key : tag.getAllKeys()) {
            DataComponentType<?> type = BY_NAME.get(key);
            if (type != null) {
                components.put(type, type.load(tag.get(key)));
            }
        }
        return components;
    }
}
