// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: which blocks count as a column's top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        /**
         * Minecraft asks BlockState.blocksMotion(), while this stub counts any block that is not
         * air and cannot be replaced.
         */
        private static boolean blocksMotion(BlockState state) {
            return !state.isAir() && !state.canBeReplaced();
        }
    }
}
