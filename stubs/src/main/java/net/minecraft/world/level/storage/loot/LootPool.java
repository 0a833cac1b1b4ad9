// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootPool: rolls, entries, and the conditions it applies under.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final NumberProvider rolls;
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;

    private LootPool(String name, NumberProvider rolls, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
    }

    public static Builder lootPool() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /** When every condition holds, rolls the pool: each roll takes one entry at random. */
    public void addRandomItems(List<ItemStack> output, RandomSource random) {
        // Conditions see only the random source here, where the game's conditions test a full loot
        // context.
        if (entries.isEmpty() || !conditions.stream().allMatch(condition -> condition.test(random))) {
            return;
        }
        int count = rolls.getInt(random);
        for (int roll = 0; roll < count; roll++) {
            // Every entry has the same odds here; the game picks by entry weight and quality and
            // adds luck-based bonus rolls.
            entries.get(random.nextInt(entries.size())).createItems(output, random);
        }
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(name, rolls, entries, conditions);
        }
    }
}
