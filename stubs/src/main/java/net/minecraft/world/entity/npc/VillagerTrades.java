// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerTrades: a trade a merchant can offer.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTrades {
    private VillagerTrades() {
    }

    public interface ItemListing {
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
