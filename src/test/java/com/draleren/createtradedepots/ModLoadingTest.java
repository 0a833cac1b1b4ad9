package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.registry.ModMenus;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

/**
 * The loader constructs the mod on a real mod bus and posts the registry events: the deferred
 * holders bind to the registered entries.
 */
class ModLoadingTest {
    @Test
    void registryEventsBindTheModsHolders() {
        Main.loadGame(Path.of("").toAbsolutePath(), false);

        assertEquals("create_trade_depots:depot_interface", BuiltInRegistries.BLOCK.getKey(ModBlocks.DEPOT_INTERFACE.get()).toString());
        assertSame(ModBlocks.RIVET.get(), ModBlocks.RIVET_ITEM.get().getBlock());
        assertEquals("create_trade_depots:depot_printing", BuiltInRegistries.MENU.getKey(ModMenus.DEPOT_PRINTING.get()).toString());
    }
}
