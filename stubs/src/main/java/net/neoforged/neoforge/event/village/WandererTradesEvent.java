// Stand-in for NeoForge's net.neoforged.neoforge.event.village.WandererTradesEvent (the wandering trader's trade pools).
package net.neoforged.neoforge.event.village;

import java.util.List;

import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.bus.api.Event;

public class WandererTradesEvent extends Event {
    /**
     * This stub has no getGenericTrades, unlike NeoForge, so this list cannot be read.
     */
    private final List<VillagerTrades.ItemListing> genericTrades;
    private final List<VillagerTrades.ItemListing> rareTrades;

    public WandererTradesEvent(List<VillagerTrades.ItemListing> genericTrades, List<VillagerTrades.ItemListing> rareTrades) {
        this.genericTrades = genericTrades;
        this.rareTrades = rareTrades;
    }

    public List<VillagerTrades.ItemListing> getRareTrades() {
        return rareTrades;
    }
}
