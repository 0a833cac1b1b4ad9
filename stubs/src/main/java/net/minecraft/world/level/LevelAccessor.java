// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (reads and writes blocks).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean isClientSide();

    RandomSource getRandom();

    MinecraftServer getServer();
}
