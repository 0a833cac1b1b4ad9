/*
 * Registers one creative tab in the mod namespace, with the rivet item as its icon and three of
 * the mod's items as contents. Like the other registries, it does nothing until register is called
 * with the mod bus.
 */
package com.draleren.createtradedepots.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "create_trade_depots");

    private ModCreativeTabs() {
    }

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TRADE_DEPOTS = CREATIVE_MODE_TABS.register(
            "trade_depots",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_trade_depots.trade_depots"))
                    .icon(() -> ModBlocks.RIVET_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items show in the order they are accepted. The contract slip item is not
                        // added here.
                        output.accept(ModBlocks.DEPOT_INTERFACE_ITEM.get());
                        output.accept(ModBlocks.RIVET_ITEM.get());
                        output.accept(ModBlocks.DEPOT_SURVEY_MAP_ITEM.get());
                    })
                    .build());

    public static void register(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(modBus);
    }
}
