/*
 * Registers five menu types in the mod namespace, each built with IMenuTypeExtension.create. That
 * form lets the client-side constructor read an extra network buffer that the server writes when
 * it opens the menu. The rivet gets two separate menu types, so each can have its own screen
 * binding.
 */
package com.draleren.createtradedepots.registry;

import com.draleren.createtradedepots.contract.ContractSlipMenu;
import com.draleren.createtradedepots.depot.DepotInterfaceMenu;
import com.draleren.createtradedepots.depot.DepotPrintingMenu;
import com.draleren.createtradedepots.rivet.RivetMenu;
import com.draleren.createtradedepots.rivet.RivetUnauthorizedMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, "create_trade_depots");

    private ModMenus() {
    }

    /**
     * IMenuTypeExtension.create expects a factory taking a container id, the player inventory and
     * the buffer. Each menu class referenced here must therefore have a constructor of that shape
     * that reads what the opening side wrote.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DepotInterfaceMenu>> DEPOT_INTERFACE =
            MENU_TYPES.register(
                    "depot_interface",
                    () -> IMenuTypeExtension.create(DepotInterfaceMenu::new));

    /**
     * Printing is its own menu type with a distinct id, even though it belongs to the depot like
     * the interface menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<DepotPrintingMenu>> DEPOT_PRINTING =
            MENU_TYPES.register(
                    "depot_printing",
                    () -> IMenuTypeExtension.create(DepotPrintingMenu::new));

    /**
     * The contract slip menu is keyed to the contract package, separate from the depot menus.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ContractSlipMenu>> CONTRACT_SLIP =
            MENU_TYPES.register(
                    "contract_slip",
                    () -> IMenuTypeExtension.create(ContractSlipMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<RivetMenu>> RIVET =
            MENU_TYPES.register(
                    "rivet",
                    () -> IMenuTypeExtension.create(RivetMenu::new));

    /**
     * The unauthorized rivet menu is registered as a distinct type from RIVET, so the two can open
     * different screens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RivetUnauthorizedMenu>> RIVET_UNAUTHORIZED =
            MENU_TYPES.register(
                    "rivet_unauthorized",
                    () -> IMenuTypeExtension.create(RivetUnauthorizedMenu::new));

    /**
     * Must be called with the mod bus, or none of the menu handles resolve.
     */
    public static void register(IEventBus modBus) {
        MENU_TYPES.register(modBus);
    }
}
