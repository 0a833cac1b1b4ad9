/*
 * Places a depot at spawn before each test, then makes world changes just inside and just outside
 * its protected box. Output text or block state shows that inside changes are refused and outside
 * ones go ahead. The changes covered are breaking, placing, tools, trampling, fluids, pistons,
 * explosions, minecart contraptions, and mob griefing. Creative players may still break and place
 * inside.
 */
package com.draleren.createtradedepots;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Inside a depot (the one placed at spawn covers x and z 0..15, y 56..96) each world change
 * is refused; outside it goes ahead.
 */
class ProtectionTest {
    private TestGame game;
    /**
     * Output of the depot placement, kept for the bounds test.
     */
    private String placed;

    @BeforeEach
    void placeDepotAtSpawn() {
        game = TestGame.fresh();
        placed = game.run("/tradedepots depot place_depot Draleren Mechanics", "tick 2");
    }

    @Test
    void breakingIsRefusedButForCreativePlayers() {
        assertTrue(game.run("break 3 63 3").contains("The block stays"));
        assertTrue(game.run("break 20 63 20").contains("Broke the block."));
        // Creative mode alone does not let a fake player break a protected block.
        FakePlayer machine = new FakePlayer(game.game.player().serverLevel(), new GameProfile(UUID.randomUUID(), "[Machine]"));
        machine.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        assertEquals(false, new ServerPlayerGameMode(machine).destroyBlock(new BlockPos(3, 63, 3)));
        assertTrue(game.run("gamemode creative", "break 3 63 3").contains("Broke the block."));
    }

    @Test
    void theReportedBoundsAreTheEdgesOfTheProtection() {
        assertTrue(placed.contains("Protection bounds 0, 56, 0 to 15, 96, 15"), placed);
        // Heights 96 and 56 are the inclusive edges, while 97 and 55 lie just outside, so exactly
        // two refusals and two breaks are expected.
        String output = game.run("setblock 3 96 3 minecraft:stone", "break 3 96 3", "setblock 3 56 3 minecraft:stone", "break 3 56 3",
                "setblock 3 97 3 minecraft:stone", "break 3 97 3", "setblock 3 55 3 minecraft:stone", "break 3 55 3");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; for example, "aXbX" split on X gives three parts, which means
        // two.
        assertEquals(2, output.split("The block stays", -1).length - 1, output);
        assertEquals(2, output.split("Broke the block.", -1).length - 1, output);
    }

    @Test
    void placingIsRefusedButForCreativePlayers() {
        // Of the four stone, the inside place fails and the outside one succeeds, so three are
        // left; the refused place uses none.
        String survival = game.run("give minecraft:stone 4", "place 3 64 3", "place 20 64 20", "inv");
        assertTrue(survival.contains("Nothing placed (FAIL).") && survival.contains("Placed: Block{minecraft:stone}"), survival);
        assertTrue(survival.contains("3 minecraft:stone"), survival);
        assertTrue(game.run("gamemode creative", "place 3 64 3").contains("Placed: Block{minecraft:stone}"));
    }

    @Test
    void toolsTramplingAndFluidsChangeNothingInside() {
        // Stripping, tilling and path-making are tried inside, and tilling once outside; the
        // farmland trample and the cobblestone-forming fluid are inside, while the obsidian fluid
        // is outside.
        String output = game.run("setblock 4 63 4 minecraft:oak_log", "tool 4 63 4 strip", "tool 5 63 5 till", "tool 6 63 6 path",
                "setblock 7 63 7 minecraft:farmland", "trample 7 63 7", "fluid 8 64 8 minecraft:cobblestone",
                "tool 20 63 20 till", "fluid 30 64 30 minecraft:obsidian");
        assertEquals(3, output.split("The tool changed nothing.", -1).length - 1, output);
        assertTrue(output.contains("The farmland holds.") && output.contains("The fluid made no block."), output);
        assertTrue(output.contains("The tool made Block{minecraft:farmland}") && output.contains("The fluid made Block{minecraft:obsidian}"), output);
    }

    @Test
    void pistonsMoveNothingIntoOrOutOfADepot() {
        // The first push stays inside, the second would move stone from x 16 into the depot at x
        // 15, and the third moves stone entirely outside, so two refusals and one push are
        // expected.
        String output = game.run("setblock 14 64 8 minecraft:stone", "piston 13 64 8 east",
                "setblock 16 64 8 minecraft:stone", "piston 17 64 8 west",
                "setblock 17 64 10 minecraft:stone", "piston 18 64 10 west");
        assertEquals(2, output.split("The piston did not move.", -1).length - 1, output);
        assertTrue(output.contains("The piston pushed 1 blocks."), output);
    }

    @Test
    void explosionsSpareOnlyTheProtectedBlocks() {
        // A power-3 blast on the edge at x 15 must leave the mud-brick fill at x 15 and clear the
        // block at x 16.
        game.run("explode 15 64 8 3");
        assertTrue(game.game.player().serverLevel().getBlockState(new BlockPos(15, 63, 8)).is(Blocks.MUD_BRICKS));
        assertTrue(game.game.player().serverLevel().getBlockState(new BlockPos(16, 63, 8)).isAir());
    }

    @Test
    void minecartContraptionsAreNotUsedOnBlocksInside() {
        // The contraption item fails on a block inside and passes on one outside.
        String output = game.run("give create:minecart_contraption", "hold 0", "use 3 63 3", "use 40 63 40");
        assertTrue(output.contains("Nothing happened (FAIL).") && output.contains("Nothing happened (PASS)."), output);
    }

    @Test
    void mobsNeitherGriefNorDestroyBlocksInside() {
        // Enderman griefing and mob block-breaking are tried at 2 and 3 inside, then at 40 and 41
        // outside.
        String output = game.run("grief 2 63 2", "mobbreak 3 63 3", "grief 40 63 40", "mobbreak 41 63 41");
        assertTrue(output.contains("The enderman may not grief here.") && output.contains("The mob could not break the block."), output);
        assertTrue(output.contains("The enderman took the block.") && output.contains("The mob broke the block."), output);
    }
}
