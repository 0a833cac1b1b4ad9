// Stand-in for Create's bearing block entities (com.simibubi.create.content.contraptions.bearing: windmill and
// mechanical bearings): a kinetic block that can be assembled, after which it runs.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BearingBlockEntity extends KineticBlockEntity {
    private boolean running;

    public BearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Assembles the bearing: from now on it runs (saved as "Running"). */
    public void assemble() {
        running = true;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Running", running);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        running = tag.getBoolean("Running");
    }
}
