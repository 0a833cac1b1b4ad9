// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: a chunk column's blocks, in 16-high sections.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    /** One array of 4096 states per 16-high section, null while the section is all air. */
    protected final BlockState[][] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.heightAccessor = heightAccessor;
        this.sections = new BlockState[heightAccessor.getHeight() >> 4][];
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return heightAccessor.getMinBuildHeight();
    }

    private int index(BlockPos pos) {
        return ((pos.getY() & 15) << 8) | ((pos.getZ() & 15) << 4) | (pos.getX() & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState[] section = sections[(pos.getY() - getMinBuildHeight()) >> 4];
        return section == null ? Blocks.AIR.defaultBlockState() : section[index(pos)];
    }

    /** Stores the state and returns the one it replaced (null when nothing changed). */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        if (isOutsideBuildHeight(pos.getY())) {
            return null;
        }
        int sectionIndex = (pos.getY() - getMinBuildHeight()) >> 4;
        BlockState[] section = sections[sectionIndex];
        if (section == null) {
            if (state.isAir()) {
                return null;
            }
            section = new BlockState[4096];
            java.util.Arrays.fill(section, Blocks.AIR.defaultBlockState());
            sections[sectionIndex] = section;
        }
        BlockState previous = section[index(pos)];
        if (previous == state) {
            return null;
        }
        // Only the array changes; Minecraft's chunk also updates heightmaps, calls onRemove and
        // onPlace, and creates block entities here.
        section[index(pos)] = state;
        return previous;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Returns a block entity even after it is marked removed; Minecraft's chunk drops it and
        // returns null.
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
