package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * A slotless menu shown while paperwork prints. ContractPaperworkManager opens it and closes it
 * when the job is done.
 */
public final class DepotPrintingMenu extends AbstractContainerMenu {
    /**
     * The menu is opened without extra data, so the client buffer carries nothing and is not read.
     */
    public DepotPrintingMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory);
    }

    public DepotPrintingMenu(int containerId, Inventory inventory) {
        super(ModMenus.DEPOT_PRINTING.get(), containerId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The paperwork manager closes it, so it never closes on its own.
        return true;
    }
}
