// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools of items, read from a loot table file.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    private final List<LootPool> pools = new ArrayList<>();

    /** NeoForge's hook: adds a pool to a table while it loads. */
    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        pools.forEach(pool -> pool.addRandomItems(items, random));
        return items;
    }

    /** Reads pools with constant rolls and item entries, which is all the stand-in's loot files hold. */
    public static LootTable fromJson(JsonObject json) {
        LootTable table = new LootTable();
        if (json.has("pools")) {
            for (JsonElement poolElement : json.getAsJsonArray("pools")) {
                JsonObject poolJson = poolElement.getAsJsonObject();
                LootPool.Builder pool = LootPool.lootPool()
                        .setRolls(ConstantValue.exactly(poolJson.has("rolls") ? poolJson.get("rolls").getAsFloat() : 1.0F));
                for (JsonElement entryElement : poolJson.getAsJsonArray("entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    if ("minecraft:item".equals(entry.get("type").getAsString())) {
                        pool.add(LootItem.lootTableItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()))));
                    }
                }
                table.addPool(pool.build());
            }
        }
        return table;
    }
}
