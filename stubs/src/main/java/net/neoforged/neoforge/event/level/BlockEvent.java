// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent and the block events the mod answers.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.ItemAbility;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break the block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /** An entity placed a block; cancelling undoes the placement. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        /**
         * This has no getter, and this stub has neither getPlacedBlock nor a block snapshot,
         * unlike NeoForge.
         */
        private final BlockState placedAgainst;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A tool is about to change the block (strip, till, flatten); the final state may be replaced. */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final UseOnContext context;
        /**
         * This stub has no getItemAbility, unlike NeoForge, so this cannot be read.
         */
        private final ItemAbility itemAbility;
        private final boolean simulate;
        /**
         * This stub has no setFinalState, unlike NeoForge, so getFinalState always returns the
         * original state.
         */
        private BlockState finalState;

        public BlockToolModificationEvent(BlockState originalState, UseOnContext context, ItemAbility itemAbility, boolean simulate) {
            super(context.getLevel(), context.getClickedPos(), originalState);
            this.context = context;
            this.itemAbility = itemAbility;
            this.simulate = simulate;
            this.finalState = originalState;
        }

        public Player getPlayer() {
            return context.getPlayer();
        }

        public UseOnContext getContext() {
            return context;
        }

        public boolean isSimulated() {
            return simulate;
        }

        public BlockState getFinalState() {
            return finalState;
        }
    }

    /** An entity landing on farmland is about to turn it to dirt. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        /**
         * This stub has no getFallDistance, unlike NeoForge, so this cannot be read.
         */
        private final float fallDistance;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
            super(level, pos, state);
            this.entity = entity;
            this.fallDistance = fallDistance;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** Fluids meeting are about to make a block (cobblestone, obsidian...). */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private final BlockPos liquidPos;
        /**
         * This stub has no setNewState or getLiquidPos, unlike NeoForge, so listeners cannot
         * change the block that forms.
         */
        private BlockState newState;

        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockPos liquidPos, BlockState state) {
            super(level, pos, level.getBlockState(pos));
            this.liquidPos = liquidPos;
            this.newState = state;
        }

        public BlockState getNewState() {
            return newState;
        }
    }
}
