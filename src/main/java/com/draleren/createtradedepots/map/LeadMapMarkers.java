/*
 * Places and removes named red-X markers on a map item and on its saved map data, keyed by a
 * marker id. Adding writes the marker both onto the stack's decorations component and into the
 * data. Removing clears both, plus any banner entry at a given position. Each change marks the
 * data dirty so it is saved.
 */
package com.draleren.createtradedepots.map;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class LeadMapMarkers {
    private LeadMapMarkers() {
    }

    public static void addTargetMarker(ItemStack stack, MapItemSavedData data, LevelAccessor level, BlockPos pos,
            String name, String markerId) {
        Holder<MapDecorationType> decoration = MapDecorationTypes.RED_X;
        Component label = Component.literal(name);
        // Records the target on the stack itself so the marker travels with the item, then adds
        // the live decoration to the data.
        MapItemSavedData.addTargetDecoration(stack, pos, markerId, decoration);
        // The 0.5 offsets put the marker at the block's center, 180 is the rotation given to the
        // decoration, and the supplied name becomes its label.
        data.addDecoration(
                decoration,
                level,
                markerId,
                pos.getX() + 0.5D,
                pos.getZ() + 0.5D,
                180.0D,
                label);
        data.setDirty();
    }

    public static void removeTargetMarker(ItemStack stack, MapItemSavedData data, String markerId,
            BlockPos legacyBannerPos) {
        MapDecorations decorations = stack.getOrDefault(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY);
        if (decorations.decorations().containsKey(markerId)) {
            // The stack's decorations are rebuilt without the id. An empty result is stored as the
            // shared EMPTY value rather than as a new empty instance.
            Map<String, MapDecorations.Entry> next = new LinkedHashMap<>(decorations.decorations());
            next.remove(markerId);
            stack.set(DataComponents.MAP_DECORATIONS, next.isEmpty() ? MapDecorations.EMPTY
                    : new MapDecorations(Map.copyOf(next)));
        }
        data.removeDecoration(markerId);
        // Runs even when the stack held no such id, so older banner-based markers at that position
        // are cleared as well.
        removeLegacyBannerMarker(data, legacyBannerPos);
        data.setDirty();
    }

    public static void removeFallbackDecoration(MapItemSavedData data, String fallbackId) {
        data.removeDecoration(fallbackId);
        data.setDirty();
    }

    private static void removeLegacyBannerMarker(MapItemSavedData data, BlockPos pos) {
        data.getBanners().removeIf((banner) -> banner.pos().equals(pos));
        // The banner decoration id is built from the position; for example, a banner at 10, 64, -3
        // is removed under banner-10,64,-3.
        data.removeDecoration("banner-" + pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }
}
