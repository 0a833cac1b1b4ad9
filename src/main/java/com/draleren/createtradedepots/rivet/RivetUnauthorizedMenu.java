/*
 * Slotless container menu that carries only a flag saying whether salvage is claimable. The buffer
 * constructor reads that flag as a single boolean, so the sender must write exactly one boolean.
 * Shift-clicking never moves anything, and stillValid always returns true, so the menu is never
 * closed by a validity check.
 */
package com.draleren.createtradedepots.rivet;

import com.draleren.createtradedepots.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class RivetUnauthorizedMenu extends AbstractContainerMenu {
    private final boolean claimableSalvage;

    public RivetUnauthorizedMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readBoolean());
    }

    public RivetUnauthorizedMenu(int containerId, Inventory inventory, boolean claimableSalvage) {
        super(ModMenus.RIVET_UNAUTHORIZED.get(), containerId);
        this.claimableSalvage = claimableSalvage;
    }

    public boolean claimableSalvage() {
        return claimableSalvage;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
