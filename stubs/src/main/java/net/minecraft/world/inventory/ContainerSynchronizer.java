// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerSynchronizer (sends a server menu's changes to its client).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);
}
