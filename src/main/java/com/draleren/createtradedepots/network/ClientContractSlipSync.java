/*
 * Applies a contract slip sync to the client's open menu. It does so only when a player exists,
 * the open menu is a ContractSlipMenu and its container id matches the payload, so data meant for
 * a closed or replaced screen is dropped.
 */
package com.draleren.createtradedepots.network;

import com.draleren.createtradedepots.contract.ContractSlipMenu;

import net.minecraft.client.Minecraft;

public final class ClientContractSlipSync {
    private ClientContractSlipSync() {
    }

    public static void handle(ContractSlipSyncPayload payload) {
        if (Minecraft.getInstance().player == null
                || !(Minecraft.getInstance().player.containerMenu instanceof ContractSlipMenu menu)) {
            return;
        }

        if (menu.containerId != payload.containerId()) {
            return;
        }

        menu.updateFromSync(payload.data());
    }
}
