/*
 * Using this item on the server picks a random depot in the player's dimension that the player has
 * not discovered, consumes one item unless the player is in creative mode, and drops a filled map
 * at the player's feet. The map is tagged with the depot's id and marked only at the map's own
 * centre. addDiscoveredMarkerToMaps, given a player and a depot, visits each filled map in the
 * inventory that covers the depot's centre. It removes the survey marker from the survey map for
 * that depot and adds a named marker at the depot's real centre. Marker drawing and removal go
 * through LeadMapMarkers.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.map.LeadMapMarkers;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class DepotSurveyMapItem extends Item {
    /**
     * At scale 3, mapContains treats the map as 64 * 8 = 512 blocks either side of its centre,
     * 1024 blocks across.
     */
    private static final byte MAP_SCALE = 3;
    /**
     * Custom-data key holding the depot UUID; isSurveyMapFor reads it back to tell which survey
     * map belongs to which depot.
     */
    private static final String SURVEY_DEPOT_ID = "create_trade_depots_survey_depot_id";
    /**
     * The same id is passed when the marker is removed, so the two must stay equal.
     */
    private static final String SURVEY_LOCATION_MARKER_ID = "create_trade_depots:survey_location";

    public DepotSurveyMapItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client reports success without doing anything; the choice of depot and all changes
        // happen only on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }

        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.pass(stack);
        }

        Optional<DepotRecord> target = randomUndiscoveredDepot(serverLevel, serverPlayer);
        if (target.isEmpty()) {
            serverPlayer.sendSystemMessage(Component.literal("No undiscovered depots remain in this dimension."));
            // Failing here leaves the stack unconsumed, so the player keeps the item.
            return InteractionResultHolder.fail(stack);
        }

        // Creative players keep the item; everyone else loses exactly one from the stack.
        if (!serverPlayer.getAbilities().instabuild) {
            stack.shrink(1);
        }
        ItemStack map = createMap(serverLevel, target.get());
        dropSurveyMapAtFeet(serverPlayer, map);
        serverLevel.playSound(null, serverPlayer.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.0f);
        return InteractionResultHolder.success(stack);
    }

    public static boolean hasUndiscoveredDepot(ServerLevel level, ServerPlayer player) {
        return !undiscoveredDepots(level, player).isEmpty();
    }

    private static Optional<DepotRecord> randomUndiscoveredDepot(ServerLevel level, ServerPlayer player) {
        List<DepotRecord> depots = undiscoveredDepots(level, player);
        if (depots.isEmpty()) {
            return Optional.empty();
        }
        // The depot is picked uniformly using the player's random source.
        return Optional.of(depots.get(player.getRandom().nextInt(depots.size())));
    }

    private static List<DepotRecord> undiscoveredDepots(ServerLevel level, ServerPlayer player) {
        // Every depot is scanned on each call and its state is not checked, so only dimension and
        // the player's discovered set decide eligibility.
        return DepotManager.all(level.getServer()).stream()
                .filter(depot -> depot.dimension().equals(level.dimension()))
                .filter(depot -> !depot.discoveredByPlayers().contains(player.getUUID()))
                .toList();
    }

    private static ItemStack createMap(ServerLevel level, DepotRecord depot) {
        BlockPos target = depot.centerPos();
        // Vanilla map creation snaps the map centre to the scale's grid, so the map's centre
        // generally differs from the depot's centre.
        ItemStack map = MapItem.create(level, target.getX(), target.getZ(), MAP_SCALE, true, true);
        // Fills the map with a biome colour preview instead of leaving it blank until explored.
        MapItem.renderBiomePreviewMap(level, map);

        CompoundTag tag = new CompoundTag();
        tag.putUUID(SURVEY_DEPOT_ID, depot.depotId());
        map.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The marker goes at the map's snapped centre at the depot's height, so it points only to
        // the area and not to the exact depot position.
        addNamedMarker(level, map, SURVEY_LOCATION_MARKER_ID, new BlockPos(mapCenterX(level, map), target.getY(), mapCenterZ(level, map)), "Survey Location");
        map.set(DataComponents.ITEM_NAME, Component.literal("Depot Survey Map"));
        return map;
    }

    private static void dropSurveyMapAtFeet(ServerPlayer player, ItemStack map) {
        if (map == null || map.isEmpty()) {
            player.sendSystemMessage(Component.literal("No depot survey map could be prepared."));
            return;
        }

        player.drop(map, false);
    }

    public static void addDiscoveredMarkerToMaps(ServerPlayer player, DepotRecord depot) {
        // Every slot of the player's inventory is checked, not just the hotbar.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(Items.FILLED_MAP)) {
                continue;
            }

            MapItemSavedData data = MapItem.getSavedData(stack, player.level());
            // Maps without saved data, maps of another dimension and maps whose area does not
            // include the depot's centre are left alone.
            if (data == null || !data.dimension.equals(depot.dimension()) || !mapContains(data, depot.centerPos())) {
                continue;
            }

            // Only the survey map tagged with this depot loses its survey marker; survey maps for
            // other depots keep theirs.
            if (isSurveyMapFor(stack, depot.depotId())) {
                // surveyMarkerPos rebuilds the position createMap used, the map centre at the
                // depot's Y, so the removal matches the marker that was added.
                LeadMapMarkers.removeTargetMarker(stack, data, SURVEY_LOCATION_MARKER_ID, surveyMarkerPos(data, depot));
            }
            // Any fallback decoration stored under the depot's marker id is cleared before the
            // named marker is added again under that id.
            LeadMapMarkers.removeFallbackDecoration(data, markerId(depot));
            addNamedMarker(player.serverLevel(), stack, markerId(depot), depot.centerPos(), depot.name());
        }
    }

    private static void addNamedMarker(ServerLevel level, ItemStack map, String markerId, BlockPos pos, String name) {
        MapItemSavedData data = MapItem.getSavedData(map, level);
        if (data != null) {
            LeadMapMarkers.addTargetMarker(map, data, level, pos, name, markerId);
        }
    }

    private static boolean isSurveyMapFor(ItemStack stack, UUID depotId) {
        // Maps with no custom data fall back to an empty tag, so they simply fail the hasUUID
        // check.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(SURVEY_DEPOT_ID) && depotId.equals(tag.getUUID(SURVEY_DEPOT_ID));
    }

    private static int mapCenterX(ServerLevel level, ItemStack map) {
        MapItemSavedData data = MapItem.getSavedData(map, level);
        // Falls back to 0 when the map has no saved data.
        return data == null ? 0 : data.centerX;
    }

    private static int mapCenterZ(ServerLevel level, ItemStack map) {
        MapItemSavedData data = MapItem.getSavedData(map, level);
        return data == null ? 0 : data.centerZ;
    }

    private static boolean mapContains(MapItemSavedData data, BlockPos pos) {
        // For example, scale 3 gives halfSize 512, so with centre X 0 the accepted X range is -512
        // up to but not including 512.
        int halfSize = 64 * (1 << data.scale);
        return pos.getX() >= data.centerX - halfSize
                && pos.getX() < data.centerX + halfSize
                && pos.getZ() >= data.centerZ - halfSize
                && pos.getZ() < data.centerZ + halfSize;
    }

    private static BlockPos surveyMarkerPos(MapItemSavedData data, DepotRecord depot) {
        return new BlockPos(data.centerX, depot.centerPos().getY(), data.centerZ);
    }

    private static String markerId(DepotRecord depot) {
        // Combines "depot-" with the depot UUID, giving one marker id per depot.
        return "depot-" + depot.depotId();
    }
}
