// Stand-in for NeoForge's net.neoforged.neoforge.common.BasicItemListing (a fixed trade: emeralds for a stack).
package net.neoforged.neoforge.common;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * NeoForge's class can also ask a second price item; here every trade costs emeralds only.
 */
public class BasicItemListing implements VillagerTrades.ItemListing {
    private final ItemStack price;
    private final ItemStack forSale;
    private final int maxTrades;
    private final int xp;
    private final float priceMult;

    public BasicItemListing(int emeralds, ItemStack forSale, int maxTrades, int xp, float priceMult) {
        this.price = new ItemStack(Items.EMERALD, emeralds);
        this.forSale = forSale;
        this.maxTrades = maxTrades;
        this.xp = xp;
        this.priceMult = priceMult;
    }

    @Override
    public MerchantOffer getOffer(Entity trader, RandomSource random) {
        return new MerchantOffer(price.copy(), forSale.copy(), maxTrades, xp, priceMult);
    }
}
