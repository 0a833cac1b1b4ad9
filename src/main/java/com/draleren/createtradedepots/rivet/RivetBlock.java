/*
 * Defines the rivet block: its facing property, its block entity, and what happens when it is
 * placed and used. Placing it stores the placer in the new RivetBlockEntity, and using it later
 * compares the user's UUID with that stored owner to choose between two menus. All reads and
 * writes of ownership happen on the server; on the client, a use just reports success.
 */
package com.draleren.createtradedepots.rivet;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A horizontal facing block owned by the player who placed it. Its owner opens the RIVET menu;
 * anyone else sees the unauthorized screen.
 */
public final class RivetBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Built from the block properties alone; codec() returns it.
     */
    public static final MapCodec<RivetBlock> CODEC = simpleCodec(RivetBlock::new);

    public RivetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the registered default, since getStateForPlacement sets the facing of
        // every placed rivet.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face the block toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing, so the FACING
        // change goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RivetBlockEntity(pos, state);
    }

    /**
     * The placer becomes the owner.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // This runs only on the server, only with a placer, and only when the entity at pos is a
        // RivetBlockEntity; a rivet placed with no placer keeps no owner and is later offered as
        // claimable salvage.
        if (!level.isClientSide() && placer != null && level.getBlockEntity(pos) instanceof RivetBlockEntity rivet) {
            rivet.setOwner(placer.getUUID(), placer.getName().getString());
        }
    }

    /**
     * The owner gets the RIVET menu. Anyone else gets the unauthorized menu, which offers salvage
     * only for an unowned rivet.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client opens nothing and only answers SUCCESS; the menu is opened by the server's
        // call.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A player that is not a ServerPlayer, or a position without a RivetBlockEntity, returns
        // PASS so other handling can run.
        if (!(player instanceof ServerPlayer serverPlayer) || !(level.getBlockEntity(pos) instanceof RivetBlockEntity rivet)) {
            return InteractionResult.PASS;
        }
        // An empty owner and a different UUID both fail this filter and fall through to the
        // unauthorized branch below.
        if (rivet.ownerId().filter(serverPlayer.getUUID()::equals).isPresent()) {
            // The owner's menu wraps the live block entity, and writeOpeningData fills the buffer
            // sent to the client for this player and rivet.
            serverPlayer.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.literal("RIVET");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                    // The Player argument is ignored, because serverPlayer and rivet are captured
                    // from the enclosing call.
                    return new RivetMenu(containerId, inventory, rivet);
                }
            }, buf -> RivetMenu.writeOpeningData(buf, serverPlayer, rivet));
            return InteractionResult.SUCCESS;
        }
        // This is true only when no owner is stored. Example: a rivet without owner_id gives true,
        // while a rivet owned by another player gives false and opens the same menu with salvage
        // off.
        boolean claimableSalvage = rivet.ownerId().isEmpty();
        // The same flag goes into the server-side menu and, as a single boolean, into the buffer
        // sent to the client, so both sides hold one value.
        serverPlayer.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("RIVET");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                return new RivetUnauthorizedMenu(containerId, inventory, claimableSalvage);
            }
        }, buf -> buf.writeBoolean(claimableSalvage));
        return InteractionResult.SUCCESS;
    }
}
