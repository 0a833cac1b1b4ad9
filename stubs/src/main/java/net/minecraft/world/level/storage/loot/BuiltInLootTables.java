// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: the vanilla tables the mod edits.
package net.minecraft.world.level.storage.loot;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> SPAWN_BONUS_CHEST = key("chests/spawn_bonus_chest");
    public static final ResourceKey<LootTable> VILLAGE_CARTOGRAPHER = key("chests/village/village_cartographer");

    private BuiltInLootTables() {
    }

    /**
     * Lists two keys; the game's all() is a set of every built-in table.
     */
    public static List<ResourceKey<LootTable>> all() {
        return List.of(SPAWN_BONUS_CHEST, VILLAGE_CARTOGRAPHER);
    }

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.withDefaultNamespace(path));
    }
}
