// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's clicks, run on the client menu
// and sent to the server's menu.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu clientMenu = player.containerMenu;
        if (clientMenu.containerId != containerId) {
            return;
        }
        clientMenu.clicked(slotId, mouseButton, clickType, player);
        ServerPlayer serverPlayer = ((net.minecraft.client.player.LocalPlayer) player).serverPlayer();
        AbstractContainerMenu serverMenu = serverPlayer.containerMenu;
        // The server menu is clicked right here in this call, whereas the game sends a click
        // packet for the server to handle.
        if (serverMenu.containerId == containerId && serverMenu.stillValid(serverPlayer)) {
            serverMenu.clicked(slotId, mouseButton, clickType, serverPlayer);
            serverMenu.broadcastChanges();
        }
    }
}
