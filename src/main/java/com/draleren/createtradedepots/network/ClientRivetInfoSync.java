/*
 * Updates the open RivetMenu with the bank balance and the accepted, reputation and depot entries
 * from a rivet info sync. It does so only if a player exists, a RivetMenu is open and its
 * container id matches the payload.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.rivet.RivetMenu;

import net.minecraft.client.Minecraft;

public final class ClientRivetInfoSync {
    private ClientRivetInfoSync() {
    }

    public static void handle(RivetInfoSyncPayload payload) {
        if (Minecraft.getInstance().player == null
                || !(Minecraft.getInstance().player.containerMenu instanceof RivetMenu menu)) {
            return;
        }

        if (menu.containerId != payload.containerId()) {
            return;
        }

        menu.updateInfo(payload.bankBalanceSpurs(), payload.acceptedEntries(), payload.reputationEntries(),
                payload.depotEntries());
    }
}
