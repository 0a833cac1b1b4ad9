/*
 * Loads the game from a clean directory through Minecraft's client Main.loadGame, then checks the
 * result. The mod's deferred holders must resolve to the same objects that the built-in registries
 * return for their ids. The test also checks the creative tab's icon and exact item order, the
 * network payload registration, and that the default config, schematic and build-world files were
 * written.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.registry.ModCreativeTabs;
import com.draleren.createtradedepots.registry.ModMenus;
import com.draleren.createtradedepots.registry.ModSounds;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/**
 * The loader constructs the mod on a real mod bus and posts the registry events: the deferred
 * holders bind, and the mod's default files are written.
 */
class ModLoadingTest {
    @Test
    void loadingRegistersTheModsContentAndWritesItsDefaults() {
        // Cleaning first means the file checks can only pass on files written by this load.
        TestGame.clean();
        Main.loadGame(TestGame.GAME_DIR, false);

        assertEquals("create_trade_depots:depot_interface", BuiltInRegistries.BLOCK.getKey(ModBlocks.DEPOT_INTERFACE.get()).toString());
        assertSame(ModBlocks.RIVET.get(), ModBlocks.RIVET_ITEM.get().getBlock());
        assertEquals("create_trade_depots:depot_printing", BuiltInRegistries.MENU.getKey(ModMenus.DEPOT_PRINTING.get()).toString());
        assertSame(ModBlocks.RIVET_BLOCK_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse("create_trade_depots:rivet")));
        assertSame(ModSounds.BANK_DEPOSIT.get(), BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse("create_trade_depots:bank_deposit")));
        assertSame(ModBlocks.RIVET_ITEM.get(), ModCreativeTabs.TRADE_DEPOTS.get().getIconItem().getItem());
        // List equality requires exactly these three items in this order.
        assertEquals(List.of(ModBlocks.DEPOT_INTERFACE_ITEM.get(), ModBlocks.RIVET_ITEM.get(), ModBlocks.DEPOT_SURVEY_MAP_ITEM.get()),
                ModCreativeTabs.TRADE_DEPOTS.get().getDisplayItems().stream().map(ItemStack::getItem).toList());
        assertTrue(PayloadRegistrar.REGISTRATIONS.containsKey(ResourceLocation.parse("create_trade_depots:depot_interface_sync")));

        // Common and client configs, a ships schematic, a build-world tile and the corporation
        // defaults must all exist after loading.
        for (String file : List.of("config/create_trade_depots-common.toml", "config/create_trade_depots-client.toml",
                "config/create_trade_depots/schematics/ships/FFS.json", "config/create_trade_depots/build_world/chunktile.nbt",
                "defaultconfigs/create_trade_depots/corporations.toml")) {
            assertTrue(Files.exists(TestGame.GAME_DIR.resolve(file)), file);
        }
    }
}
