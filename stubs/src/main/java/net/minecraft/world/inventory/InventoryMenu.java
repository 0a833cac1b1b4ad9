// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own menu, open whenever no other is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            addSlot(new Slot(inventory, slot, 8 + (slot % 9) * 18, slot < 9 ? 142 : 84 + (slot / 9 - 1) * 18));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing here, while Minecraft's version moves stacks between inventory
        // sections.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
