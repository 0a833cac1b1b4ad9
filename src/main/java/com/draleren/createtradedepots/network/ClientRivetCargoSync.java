/*
 * Passes the cargo and cargo-stack entries from a rivet cargo sync to the open RivetMenu. It acts
 * only when a player exists and the container id matches; otherwise the payload is dropped.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.rivet.RivetMenu;

import net.minecraft.client.Minecraft;

public final class ClientRivetCargoSync {
    private ClientRivetCargoSync() {
    }

    public static void handle(RivetCargoSyncPayload payload) {
        if (Minecraft.getInstance().player == null
                || !(Minecraft.getInstance().player.containerMenu instanceof RivetMenu menu)) {
            return;
        }

        if (menu.containerId != payload.containerId()) {
            return;
        }

        menu.updateCargo(payload.cargoEntries(), payload.cargoStackEntries());
    }
}
