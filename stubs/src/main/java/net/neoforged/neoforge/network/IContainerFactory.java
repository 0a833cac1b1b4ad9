// Stand-in for NeoForge's net.neoforged.neoforge.network.IContainerFactory (a menu factory given the opening data).
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> {
    T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);
}
