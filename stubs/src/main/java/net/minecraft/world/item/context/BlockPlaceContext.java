// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where a block item would place its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.replaceClicked = getLevel().getBlockState(context.getHitResult().getBlockPos()).canBeReplaced(this);
        this.placePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(placePos).canBeReplaced(this);
    }
}
