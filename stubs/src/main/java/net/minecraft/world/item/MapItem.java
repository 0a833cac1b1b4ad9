// Stand-in for Minecraft's net.minecraft.world.item.MapItem (filled maps and their saved data).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    /** Map colour ids for the biome preview: water for ocean biomes, grass otherwise. */
    private static final byte WATER_COLOR = 48;
    private static final byte GRASS_COLOR = 4;

    public MapItem(Properties properties) {
        super(properties);
    }

    /**
     * Ignores trackingPosition and unlimitedTracking, which Minecraft stores in the new map data.
     */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapId id = level.getFreeMapId();
        level.setMapData(id, MapItemSavedData.createFresh(x, z, scale, level.dimension()));
        stack.set(DataComponents.MAP_ID, id);
        return stack;
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        return id == null ? null : level.getMapData(id);
    }

    /** Colours every map pixel from the biome under it, as an explorer map's preview does. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
        MapItemSavedData data = getSavedData(stack, level);
        if (data == null || level.dimension() != data.dimension) {
            return;
        }
        int pixels = 1 << data.scale;
        for (int mapX = 0; mapX < 128; mapX++) {
            for (int mapZ = 0; mapZ < 128; mapZ++) {
                BlockPos pos = new BlockPos((data.centerX / pixels - 64 + mapX) * pixels, 0, (data.centerZ / pixels - 64 + mapZ) * pixels);
                data.setColor(mapX, mapZ, level.getBiome(pos).is(BiomeTags.IS_OCEAN) ? WATER_COLOR : GRASS_COLOR);
            }
        }
    }
}
