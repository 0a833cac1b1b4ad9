// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's right-clicks and block breaking,
// with the events NeoForge posts on the way.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right-click on a block: RightClickBlock first, then the block with the item, then the block
     * without it (main hand), then the item on the block. Sneaking with an item skips the block.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // Leaves out what NeoForge's ServerPlayerGameMode does before the block: the spectator
        // case and the item's onItemUseFirst.
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        boolean bypassBlock = player.isShiftKeyDown() && hasItems;
        BlockState state = level.getBlockState(pos);
        if (event.getUseBlock() == TriState.TRUE || (event.getUseBlock() == TriState.DEFAULT && !bypassBlock)) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level, player, hand, hit);
            if (itemResult.consumesAction()) {
                return itemResult.result();
            }
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        if (event.getUseItem() == TriState.TRUE || (!stack.isEmpty() && event.getUseItem() == TriState.DEFAULT)) {
            int count = stack.getCount();
            // No item cooldown check comes before useOn, as there is in Minecraft.
            InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
            if (player.isCreative()) {
                stack.setCount(count);
            }
            return result;
        }
        return InteractionResult.PASS;
    }

    /** The held item used in the air; the item it leaves becomes the held item. */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        // No RightClickItem event is posted and no cooldown or spectator check made, all of which
        // Minecraft with NeoForge does first.
        InteractionResultHolder<ItemStack> result = stack.use(player.serverLevel(), player, hand);
        if (result.getObject() != stack) {
            player.setItemInHand(hand, result.getObject());
        }
        if (player.getItemInHand(hand).isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return result.getResult();
    }

    /** Breaks the block unless BreakEvent is cancelled; a player not in creative gets its drops. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        var blockEntity = level.getBlockEntity(pos);
        if (!level.removeBlock(pos, false)) {
            return false;
        }
        if (!player.isCreative()) {
            // No tool wear, experience or Block.playerDestroy happen here, unlike Minecraft.
            Block.dropResources(destroyed, level, pos, blockEntity);
        }
        return true;
    }
}
