/*
 * Links each menu type registered by the mod to its screen class on the client. The game then
 * opens the matching screen whenever the server opens one of these menus.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = CreateTradeDepots.MOD_ID, value = Dist.CLIENT)
public final class ClientMenuScreens {
    private ClientMenuScreens() {
    }

    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // Each factory passes the synced menu, player inventory and title straight into the screen
        // constructor. RIVET and RIVET_UNAUTHORIZED are separate menu types, so each gets its own
        // screen.
        event.register(
                ModMenus.DEPOT_INTERFACE.get(),
                (menu, inventory, title) -> new DepotInterfaceScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.DEPOT_PRINTING.get(),
                (menu, inventory, title) -> new DepotPrintingScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.CONTRACT_SLIP.get(),
                (menu, inventory, title) -> new ContractSlipScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.RIVET.get(),
                (menu, inventory, title) -> new RivetScreen(menu, inventory, title)
        );
        event.register(
                ModMenus.RIVET_UNAUTHORIZED.get(),
                (menu, inventory, title) -> new RivetUnauthorizedScreen(menu, inventory, title)
        );
    }
}
