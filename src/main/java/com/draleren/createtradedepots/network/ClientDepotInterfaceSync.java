/*
 * Forwards a depot interface sync to the client's open DepotInterfaceMenu. It acts only when both
 * the container id and the interface position match the payload, so a packet for another screen or
 * block is ignored.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.depot.DepotInterfaceMenu;

import net.minecraft.client.Minecraft;

public final class ClientDepotInterfaceSync {
    private ClientDepotInterfaceSync() {
    }

    public static void handle(DepotInterfaceSyncPayload payload) {
        if (Minecraft.getInstance().player == null
                || !(Minecraft.getInstance().player.containerMenu instanceof DepotInterfaceMenu menu)) {
            return;
        }

        if (menu.containerId == payload.containerId() && menu.interfacePos().equals(payload.interfacePos())) {
            menu.updateFromSync(payload);
        }
    }
}
