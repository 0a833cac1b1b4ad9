// Stand-in for Numismatics' dev.ithundxr.createnumismatics.Numismatics (the mod's entry point: its bank and coin items).
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.Coin;
import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Numismatics {
    public static final String MOD_ID = "numismatics";
    public static final GlobalBankManager BANK = new GlobalBankManager();

    private Numismatics() {
    }

    /** Registers a coin item per coin ("numismatics:spur" ...); called from the game's bootstrap. */
    public static void registerStandIns() {
        for (Coin coin : Coin.values()) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, coin.getName(1)), new Item(new Item.Properties()));
        }
    }
}
