/*
 * Places a depot interface that links to whichever registered depot contains its position, then
 * serves players standing at it. On placement it records who placed it and attaches its block
 * entity to the depot found at that spot. An empty-hand click opens the depot menu, or issues
 * item-contract slips when the player is sneaking. Using a held contract slip validates it and
 * then accepts or refreshes it, and any other held item opens the menu. The work runs on the
 * server. On the client, the handlers return SUCCESS at once.
 */
package com.draleren.createtradedepots.depot;

import com.mojang.serialization.MapCodec;
import com.draleren.createtradedepots.contract.ContractItem;
import com.draleren.createtradedepots.contract.ContractPaperworkManager;
import com.draleren.createtradedepots.contract.ContractState;
import com.draleren.createtradedepots.contract.DepotContract;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.registry.ModBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DepotInterfaceBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<DepotInterfaceBlock> CODEC = simpleCodec(DepotInterfaceBlock::new);

    /**
     * Boxes are in pixel units (0 to 16) for a north-facing block: a body inset by half a pixel,
     * eight 3-pixel corner cubes, a thin slab on the north face that reaches out to z -0.12, and a
     * small plate on top that reaches y 16.12.
     */
    private static final double[][] NORTH_SHAPE_BOXES = new double[][] {
        {0.5, 0.5, 0.5, 15.5, 15.5, 15.5},
        {0.0, 0.0, 0.0, 3.0, 3.0, 3.0},
        {13.0, 0.0, 0.0, 16.0, 3.0, 3.0},
        {0.0, 0.0, 13.0, 3.0, 3.0, 16.0},
        {13.0, 0.0, 13.0, 16.0, 3.0, 16.0},
        {0.0, 13.0, 0.0, 3.0, 16.0, 3.0},
        {13.0, 13.0, 0.0, 16.0, 16.0, 3.0},
        {0.0, 13.0, 13.0, 3.0, 16.0, 16.0},
        {13.0, 13.0, 13.0, 16.0, 16.0, 16.0},
        {1.0, 2.25, -0.12, 15.0, 15.25, 0.90},
        {4.0, 15.55, 4.0, 12.0, 16.12, 12.0},
    };
    /**
     * Static fields initialise in order, so NORTH_SHAPE_BOXES must stay above these lines;
     * otherwise createShape would read a null array. Each facing's shape is built once here
     * instead of on every getShape call.
     */
    private static final VoxelShape NORTH_SHAPE = createShape(Direction.NORTH);
    private static final VoxelShape EAST_SHAPE = createShape(Direction.EAST);
    private static final VoxelShape SOUTH_SHAPE = createShape(Direction.SOUTH);
    private static final VoxelShape WEST_SHAPE = createShape(Direction.WEST);

    public DepotInterfaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
        // A mirror is applied as the rotation it implies for the current facing, so FACING is the
        // only thing that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DepotInterfaceBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            // FACING holds only horizontal directions, so the default branch serves NORTH.
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Linking needs the server-side depot registry, so the client and a level without a server
        // skip it.
        if (level.isClientSide() || level.getServer() == null) {
            return;
        }

        if (!(level.getBlockEntity(pos) instanceof DepotInterfaceBlockEntity blockEntity)) {
            return;
        }

        // A name that is already stored is kept, and only a blank one is filled from the placer.
        if (blockEntity.placedBy().isBlank()) {
            blockEntity.setPlacedBy(placer.getName().getString());
        }

        // The depot whose boundary contains this position decides the link. When there is none,
        // the block entity stays unlinked and only a player placer is warned.
        DepotManager.getDepotAtBlockPos(level.getServer(), level.dimension(), pos).ifPresentOrElse(depot -> {
            blockEntity.attachTo(depot);

            if (placer instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal(
                        "Depot Interface linked to " + depot.name() + " (" + depot.corpId() + ")."));
            }
        }, () -> {
            if (placer instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.literal(
                        "Depot Interface placed outside any registered depot boundary. It will not operate here."));
            }
        });
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            return issueContractSlips(level, pos, player);
        }

        return openDepotInterface(level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // An empty hand goes on to useWithoutItem, where sneaking issues slips. A contract slip is
        // used on the interface. Any other held item opens the menu; if opening passes, the default
        // block interaction is tried next.
        if (stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        InteractionResult result = stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                ? useContractSlip(level, pos, player, stack)
                : openDepotInterface(level, pos, player);
        // Only results that consume the action turn into a success. That covers the client, and
        // every server path that ends in SUCCESS. The PASS a non-ServerPlayer gets on the server
        // falls through to the default block interaction.
        return result.consumesAction()
                ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static InteractionResult openDepotInterface(Level level, BlockPos pos, Player player) {
        // The client only reports success, and the server decides what actually opens.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        MinecraftServer server = serverPlayer.getServer();

        if (!(level.getBlockEntity(pos) instanceof DepotInterfaceBlockEntity blockEntity)) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: missing block entity data."));
            return InteractionResult.SUCCESS;
        }

        // resolveAttachedDepot checks the position again on each open, re-linking or clearing the
        // cached link first. The click counts as handled even when no depot is found.
        blockEntity.resolveAttachedDepot(server).ifPresentOrElse(depot -> openDepotMenu(serverPlayer, pos, depot),
                () -> serverPlayer.sendSystemMessage(
                        Component.literal("Depot Interface: no registered depot protects this block.")));
        return InteractionResult.SUCCESS;
    }

    private static void openDepotMenu(ServerPlayer player, BlockPos interfacePos, DepotRecord depot) {
        // The server-side menu comes from createMenu, using the captured position and depot. The
        // buffer writer supplies the extra data sent with the open request, which is where the
        // client-side menu gets that same information.
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal(depot.name());
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                return new DepotInterfaceMenu(containerId, inventory, interfacePos, depot);
            }
        }, buf -> DepotInterfaceMenu.writeOpeningData(buf, interfacePos, depot, player));
    }

    private static InteractionResult issueContractSlips(Level level, BlockPos pos, Player player) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        Optional<DepotRecord> depot = resolveDepotForInterface(level, pos, serverPlayer);

        if (depot.isEmpty()) {
            return InteractionResult.SUCCESS;
        }

        int issued = 0;

        // A contract gets a slip only if it is an item contract, is still AVAILABLE and has no
        // slip with its id anywhere in the player's inventory. Repeating the sneak-click therefore
        // never hands out a second slip for the same contract.
        for (DepotContract contract : DepotContractManager.contractsForDepot(serverPlayer.getServer(), depot.get(),
                serverPlayer.getUUID())) {
            if (!contract.isItemFulfillment()
                    || contract.state() != ContractState.AVAILABLE
                    || playerHasContractSlip(serverPlayer, contract.contractId())) {
                continue;
            }

            ItemStack slip = ContractItem.create(contract, depot.get().name());

            // If the inventory has no room, the slip is dropped near the player instead, and it
            // still counts as issued.
            if (!serverPlayer.getInventory().add(slip)) {
                serverPlayer.drop(slip, false);
            }

            issued++;
        }

        if (issued == 0) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: no new item contract slips are available."));
        } else {
            // For example, issued 1 reads "issued 1 contract slip." and issued 3 reads "issued 3
            // contract slips.".
            serverPlayer.sendSystemMessage(Component.literal(
                    "Depot Interface: issued " + issued + " contract slip" + (issued == 1 ? "." : "s.")));
        }

        return InteractionResult.SUCCESS;
    }

    private static InteractionResult useContractSlip(Level level, BlockPos pos, Player player, ItemStack slip) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        Optional<DepotRecord> depot = resolveDepotForInterface(level, pos, serverPlayer);

        if (depot.isEmpty()) {
            return InteractionResult.SUCCESS;
        }

        Optional<UUID> contractId = ContractItem.contractId(slip);

        if (contractId.isEmpty()) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: this contract slip is blank."));
            return InteractionResult.SUCCESS;
        }

        // The depot id recorded on the slip is checked only when present. The stored contract's
        // own depot is checked again after lookup, because the stored contract, not the slip,
        // decides ownership.
        if (ContractItem.depotId(slip).isPresent() && !ContractItem.depotId(slip).get().equals(depot.get().depotId())) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: this contract belongs to another depot."));
            return InteractionResult.SUCCESS;
        }

        Optional<DepotContract> contract = DepotContractManager.get(serverPlayer.getServer(), contractId.get());

        if (contract.isEmpty()) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: this contract is no longer available."));
            return InteractionResult.SUCCESS;
        }

        DepotContract current = contract.get();

        if (!current.depotId().equals(depot.get().depotId())) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: this contract belongs to another depot."));
            return InteractionResult.SUCCESS;
        }

        if (!current.isItemFulfillment()) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: salvage leads are purchased from the Available contracts screen."));
            return InteractionResult.SUCCESS;
        }

        // The accepted-contract limit is checked before the paperwork starts. The acceptance step
        // is passed as the second callback of ContractPaperworkManager.begin, and
        // acceptContractSlip re-reads the contract and repeats every check, so it does not depend
        // on the state seen here.
        if (current.state() == ContractState.AVAILABLE) {
            if (!DepotContractManager.canAcceptContract(serverPlayer.getServer(), depot.get(), serverPlayer.getUUID())) {
                serverPlayer.sendSystemMessage(Component.literal(
                        "Depot Interface: accepted contract limit reached for " + depot.get().corpId() + "."));
                return InteractionResult.SUCCESS;
            }

            ContractPaperworkManager.begin(serverPlayer, () -> {
            }, () -> acceptContractSlip(serverPlayer, depot.get(), current.contractId()));
            return InteractionResult.SUCCESS;
        }

        // A contract that is no longer AVAILABLE may be refreshed by anyone when it has no owner,
        // and otherwise only by its owner.
        if (current.ownerPlayerId() != null && !serverPlayer.getUUID().equals(current.ownerPlayerId())) {
            serverPlayer.sendSystemMessage(Component.literal("Depot Interface: this contract is assigned to another player."));
            return InteractionResult.SUCCESS;
        }

        // Rewrites only the held slip from the stored contract, leaving the contract itself
        // unchanged.
        ContractItem.refresh(slip, current, depot.get().name());
        serverPlayer.sendSystemMessage(Component.literal("Depot Interface: contract slip refreshed."));
        return InteractionResult.SUCCESS;
    }

    private static void acceptContractSlip(ServerPlayer player, DepotRecord depot, UUID contractId) {
        Optional<DepotContract> current = DepotContractManager.get(player.getServer(), contractId);

        // The contract is fetched again because its state may have changed since the slip was
        // used.
        if (current.isEmpty()
                || current.get().state() != ContractState.AVAILABLE
                || !current.get().isItemFulfillment()) {
            player.sendSystemMessage(Component.literal("Depot Interface: this contract is no longer available."));
            return;
        }

        DepotContract contract = current.get();

        // The stored contract must belong to this depot and already name this player as owner. A
        // null owner fails the equals test, so such a contract is reported as not available.
        if (!depot.depotId().equals(contract.depotId()) || !player.getUUID().equals(contract.ownerPlayerId())) {
            player.sendSystemMessage(Component.literal("Depot Interface: this contract is not available to you."));
            return;
        }

        if (!DepotContractManager.canAcceptContract(player.getServer(), depot, player.getUUID())) {
            player.sendSystemMessage(Component.literal(
                    "Depot Interface: accepted contract limit reached for " + depot.corpId() + "."));
            return;
        }

        // The contract returned by save is what updates every matching slip the player carries,
        // including the one that was used.
        DepotContract accepted = DepotContractManager.save(player.getServer(), contract.acceptedBy(player.getUUID()));
        refreshPlayerContractSlips(player, accepted, depot.name());
        player.sendSystemMessage(Component.literal("Depot Interface: contract accepted."));
    }

    /**
     * On failure this sends the player the reason itself, so callers only need to return when the
     * Optional is empty.
     */
    private static Optional<DepotRecord> resolveDepotForInterface(Level level, BlockPos pos, ServerPlayer player) {
        if (!(level.getBlockEntity(pos) instanceof DepotInterfaceBlockEntity blockEntity)) {
            player.sendSystemMessage(Component.literal("Depot Interface: missing block entity data."));
            return Optional.empty();
        }

        Optional<DepotRecord> depot = blockEntity.resolveAttachedDepot(player.getServer());

        if (depot.isEmpty()) {
            player.sendSystemMessage(Component.literal("Depot Interface: no registered depot protects this block."));
        }

        return depot;
    }

    private static boolean playerHasContractSlip(ServerPlayer player, UUID contractId) {
        // Checks every slot the player inventory reports, matching by contract id. Slips stored
        // inside other containers are not seen.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);

            if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                    && ContractItem.contractId(stack).filter(contractId::equals).isPresent()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each slip whose contract id matches is refreshed in place, so duplicates of one contract all
     * end up with the same data.
     */
    private static void refreshPlayerContractSlips(ServerPlayer player, DepotContract contract, String depotName) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);

            if (stack.is(ModBlocks.CONTRACT_SLIP_ITEM.get())
                    && ContractItem.contractId(stack).filter(contract.contractId()::equals).isPresent()) {
                ContractItem.refresh(stack, contract, depotName);
            }
        }
    }

    /**
     * Joins the rotated boxes one at a time, and optimize then merges the union into a simpler
     * shape for later collision and outline queries.
     */
    private static VoxelShape createShape(Direction facing) {
        VoxelShape shape = Shapes.empty();

        for (double[] box : NORTH_SHAPE_BOXES) {
            shape = Shapes.or(
                    shape,
                    rotatedBox(facing, box[0], box[1], box[2], box[3], box[4], box[5]));
        }

        return shape.optimize();
    }

    private static VoxelShape rotatedBox(
            Direction facing,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ) {
        // Each case turns the north layout clockwise when seen from above. For example, the front
        // slab {1, 2.25, -0.12, 15, 15.25, 0.90} becomes x 15.10 to 16.12 and z 1 to 15 for EAST,
        // and x -0.12 to 0.90 and z 1 to 15 for WEST.
        return switch (facing) {
            case EAST -> Block.box(16.0 - maxZ, minY, minX, 16.0 - minZ, maxY, maxX);
            case SOUTH -> Block.box(16.0 - maxX, minY, 16.0 - maxZ, 16.0 - minX, maxY, 16.0 - minZ);
            case WEST -> Block.box(minZ, minY, 16.0 - maxX, maxZ, maxY, 16.0 - minX);
            default -> Block.box(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
