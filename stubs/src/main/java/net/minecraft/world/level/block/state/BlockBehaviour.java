// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: a block's settings and its overridable behaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(state.getBlock().asItem()));
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** Called when the block at the position is replaced by another state. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        boolean canOcclude = true;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean replaceable;
        boolean isAir;
        boolean liquid;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties source = block.properties;
            Properties copy = new Properties();
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.soundType = source.soundType;
            copy.canOcclude = source.canOcclude;
            copy.lightEmission = source.lightEmission;
            copy.replaceable = source.replaceable;
            copy.isAir = source.isAir;
            copy.liquid = source.liquid;
            return copy;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            // Also sets replaceable, where Minecraft's air() sets only the air flag and air blocks
            // call replaceable() themselves.
            this.replaceable = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            // Also sets replaceable, where Minecraft's liquid() sets only the liquid flag and
            // fluid blocks call replaceable() themselves.
            this.replaceable = true;
            return this;
        }
    }

    /** The per-state view of the owning block's behaviour. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(net.minecraft.tags.TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean liquid() {
            return owner.properties.liquid;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape(asState(), level, pos, CollisionContext.empty());
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        @Override
        public String toString() {
            return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(owner) + "}" + propertiesText();
        }
    }
}
