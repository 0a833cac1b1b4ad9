/*
 * Checks that Create drills on a craft spawned inside a depot end up stalled at speed 0 with a
 * player nearby. The game starts with a 20-tick contract refresh interval so the suppression scan
 * runs soon. A 5 x 5 blueprint of planks topped by spinning drills is written, the salvage
 * distance is shrunk, and the admin salvage command spawns the craft. Drill data is read right
 * after spawning and again after 40 ticks, and the blueprint and salvage config are restored in a
 * finally block.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/**
 * The suppression scan runs once per item contract refresh interval, so this game starts with
 * that interval at 20 ticks.
 */
class SubgridProtectionTest {
    private TestGame game;

    @Test
    void createToolsOnASubLevelInsideADepotAreStoppedNearAPlayer() throws Exception {
        // The extra config line only takes effect when this is the JVM's first start, since fresh
        // writes the common config just then.
        game = TestGame.fresh(false, "item_contract_refresh_interval_ticks = 20\n");
        game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2");
        Path blueprint = TestGame.GAME_DIR.resolve("config/create_trade_depots/schematics/ships/FFS.excraft");
        Path salvage = TestGame.GAME_DIR.resolve("config/create_trade_depots/contracts/salvage.toml");
        byte[] placeholder = Files.readAllBytes(blueprint);
        String salvageDefaults = Files.readString(salvage);
        CompoundTag spinning = new CompoundTag();
        // A saved speed of 32 makes every drill spin as soon as it is placed.
        spinning.putFloat("Speed", 32.0F);
        List<TestGame.StructureBlock> blocks = new ArrayList<>();
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                blocks.add(new TestGame.StructureBlock(x, 0, z, "minecraft:spruce_planks", null));
                // Drills all over the deck, more than the salvage damage pass removes. The deck is
                // small enough to lie within the depot's chunk and buffer however it is turned.
                blocks.add(new TestGame.StructureBlock(x, 1, z, "create:mechanical_drill", spinning));
            }
        }
        // Height 2 covers the plank layer and the drill layer.
        TestGame.writeStructure(blueprint, 5, 2, 5, blocks);
        // Shrinking the salvage distance settings brings the craft in near the depot.
        TestGame.write(salvage, "min_distance_blocks", "4");
        TestGame.write(salvage, "max_distance_multiplier", "1");
        try {
            // One tick after the salvage run is too soon for the scan, so the drills are still
            // running.
            String output = game.run("tp 3 64 3", "/tradedepots test salvage", "tick 1");
            List<KineticBlockEntity> drills = drills();
            // saveWithoutMetadata returns each drill's saved tag; none may be stalled yet, and the
            // list must not be empty.
            assertTrue(!drills.isEmpty() && drills.stream().allMatch(drill -> !drill.saveWithoutMetadata(null).getBoolean("Stalled")),
                    output + drills.size());
            // 40 ticks cover two 20-tick refresh intervals, so the scan has run at least once.
            game.run("tick 40");
            // Each remaining drill must read speed 0 and be stalled.
            assertTrue(drills().stream().allMatch(drill -> drill.saveWithoutMetadata(null).getFloat("Speed") == 0.0F
                    && drill.saveWithoutMetadata(null).getBoolean("Stalled")), drills().toString());
        } finally {
            // Restores the blueprint and salvage config even when an assertion fails.
            Files.write(blueprint, placeholder);
            Files.writeString(salvage, salvageDefaults);
        }
    }

    /** The drills in the sub-levels' plots. */
    private List<KineticBlockEntity> drills() {
        // Collects every kinetic block entity in the loaded plot chunks; on this craft those are
        // the drills.
        List<KineticBlockEntity> drills = new ArrayList<>();
        for (SubLevel subLevel : SubLevelContainer.getContainer(game.game.player().serverLevel()).getAllSubLevels()) {
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                holder.getChunk().getBlockEntities().values().stream()
                        .filter(KineticBlockEntity.class::isInstance).map(KineticBlockEntity.class::cast).forEach(drills::add);
            }
        }
        return drills;
    }

}
