// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntity: a block turned by a rotation
// network, with the speed it turns at, where the rotation comes from, and whether it is stalled. No network runs in
// the stand-in: the state is what the block was placed or loaded with, until told otherwise.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    private float speed;
    private BlockPos source;
    private boolean stalled;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Detaches the block from the block that drove it, so it stops. */
    public void removeSource() {
        source = null;
        speed = 0.0F;
        setChanged();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        setChanged();
    }

    public void setStalled(boolean stalled) {
        this.stalled = stalled;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("Speed", speed);
        tag.putBoolean("Stalled", stalled);
        if (source != null) {
            tag.putIntArray("Source", new int[]{source.getX(), source.getY(), source.getZ()});
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        speed = tag.getFloat("Speed");
        stalled = tag.getBoolean("Stalled");
        int[] sourcePos = tag.getIntArray("Source");
        source = sourcePos.length == 3 ? new BlockPos(sourcePos[0], sourcePos[1], sourcePos[2]) : null;
    }
}
