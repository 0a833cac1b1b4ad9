/*
 * Builds and recognises salvage lead maps: filled maps centred on a contract's search area, marked
 * with a salvage location and tagged with the contract's UUID in custom data. create renders a
 * biome preview, adds the marker, and writes the name and lore from the contract. contractId reads
 * the UUID back from a stack, and removeFromInventory uses it to empty each matching map a player
 * holds.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.integration.numismatics.NumismaticsPaymentHelper;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class SalvageLeadMaps {
    /**
     * Custom-data key for the contract UUID; create writes it and contractId reads it, so the two
     * must agree.
     */
    private static final String CONTRACT_ID = "create_trade_depots_salvage_contract_id";
    private static final String SALVAGE_LOCATION_MARKER_ID = "create_trade_depots:salvage_location";

    private SalvageLeadMaps() {
    }

    public static ItemStack create(
        ServerLevel level,
        DepotContract contract,
        BlockPos mapCenter,
        String corporationName
    ) {
        // The two true flags turn on position tracking and unlimited tracking for the new map, and
        // the contract's mapScale is cast to the byte scale the map expects.
        ItemStack map = MapItem.create(
            level,
            mapCenter.getX(),
            mapCenter.getZ(),
            (byte) contract.mapScale(),
            true,
            true
        );
        // Fills the map with a biome-colour preview at once, so it shows terrain before anyone
        // explores the area.
        MapItem.renderBiomePreviewMap(level, map);
        addNamedMarker(level, map, mapCenter, "Salvage Location");

        CompoundTag tag = new CompoundTag();
        tag.putUUID(CONTRACT_ID, contract.contractId());
        map.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        map.set(DataComponents.ITEM_NAME, Component.literal("Lead: Salvage - " + safeTitle(contract)));
        map.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal(sizeLabel(contract.sizeRating()) + " " + contract.placementLabel() + " salvage lead"),
            Component.literal("Source: " + corporationName),
            Component.literal("Search map scale: " + contract.mapScale()),
            Component.literal("Cost: " + NumismaticsPaymentHelper.formatAmount(contract.priceSpurs()))
        )));
        return map;
    }

    private static void addNamedMarker(ServerLevel level, ItemStack map, BlockPos mapCenter, String name) {
        MapItemSavedData data = MapItem.getSavedData(map, level);
        // Saved data can be null; then no marker is added, but the map is still named, tagged and
        // returned.
        if (data != null) {
            // The marker uses the map data's own centre, which vanilla aligns to the grid of the
            // map's scale, so it can sit away from mapCenter's x and z; only the y comes from
            // mapCenter.
            LeadMapMarkers.addTargetMarker(
                map,
                data,
                level,
                new BlockPos(data.centerX, mapCenter.getY(), data.centerZ),
                name,
                SALVAGE_LOCATION_MARKER_ID
            );
        }
    }

    public static Optional<UUID> contractId(ItemStack stack) {
        if (!stack.is(Items.FILLED_MAP)) {
            return Optional.empty();
        }
        // Stacks without custom data read as an empty tag, so they simply have no contract id.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(CONTRACT_ID) ? Optional.of(tag.getUUID(CONTRACT_ID)) : Optional.empty();
    }

    public static void removeFromInventory(ServerPlayer player, UUID contractId) {
        // Every slot of the player's inventory is checked, and every copy of this contract's map
        // is emptied, not just the first.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (contractId(stack).filter(contractId::equals).isPresent()) {
                // A count of zero makes the stack empty, which clears it from the slot.
                stack.setCount(0);
            }
        }
        player.getInventory().setChanged();
    }

    private static String safeTitle(DepotContract contract) {
        return contract.title() == null || contract.title().isBlank() ? "Salvage Lead" : contract.title();
    }

    private static String sizeLabel(int size) {
        // Clamps to 1..3 first, so 0 or below reads as Small and 4 or above as Large.
        return switch (Math.max(1, Math.min(3, size))) {
            case 1 -> "Small";
            case 2 -> "Medium";
            default -> "Large";
        };
    }
}
