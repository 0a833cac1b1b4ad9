// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition (whether a pool applies).
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

public interface LootItemCondition {
    boolean test(RandomSource random);

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
