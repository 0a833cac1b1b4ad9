// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level, with its block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Also makes or drops the block entity the new state needs, and tells the old block it was removed. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = super.setBlockState(pos, state, isMoving);
        if (previous == null) {
            return null;
        }
        if (!previous.is(state.getBlock())) {
            previous.onRemove(level, pos, state, isMoving);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        return previous;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** Saves the sections (palette plus indexes) and the block entities. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x);
        tag.putInt("zPos", chunkPos.z);
        ListTag savedSections = new ListTag();
        for (int index = 0; index < sections.length; index++) {
            if (sections[index] == null) {
                continue;
            }
            // Unlike Minecraft, which packs each section's palette indexes into a long array under
            // block_states and keys it by the section's height, this stub gives each section its
            // palette and one int per block directly, with Y as its index in the sections array;
            // indexes follow first appearance, so states A, A, B become 0, 0, 1.
            Map<BlockState, Integer> palette = new LinkedHashMap<>();
            int[] data = new int[4096];
            for (int i = 0; i < 4096; i++) {
                data[i] = palette.computeIfAbsent(sections[index][i], ignored -> palette.size());
            }
            ListTag paletteTag = new ListTag();
            palette.keySet().forEach(state -> paletteTag.add(NbtUtils.writeBlockState(state)));
            CompoundTag section = new CompoundTag();
            section.putInt("Y", index);
            section.put("palette", paletteTag);
            section.put("data", new IntArrayTag(data));
            savedSections.add(section);
        }
        tag.put("sections", savedSections);
        ListTag savedBlockEntities = new ListTag();
        blockEntities.values().forEach(blockEntity -> savedBlockEntities.add(blockEntity.saveWithFullMetadata(RegistryAccess.BUILT_IN)));
        tag.put("block_entities", savedBlockEntities);
        return tag;
    }

    public static LevelChunk load(Level level, CompoundTag tag) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(tag.getInt("xPos"), tag.getInt("zPos")));
        ListTag savedSections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < savedSections.size(); i++) {
            CompoundTag section = savedSections.getCompound(i);
            ListTag paletteTag = section.getList("palette", Tag.TAG_COMPOUND);
            List<BlockState> palette = new ArrayList<>();
            for (int p = 0; p < paletteTag.size(); p++) {
                palette.add(NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(p)));
            }
            int[] data = section.getIntArray("data");
            BlockState[] states = new BlockState[4096];
            for (int index = 0; index < 4096; index++) {
                states[index] = palette.get(data[index]);
            }
            chunk.sections[section.getInt("Y")] = states;
        }
        ListTag savedBlockEntities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < savedBlockEntities.size(); i++) {
            CompoundTag saved = savedBlockEntities.getCompound(i);
            BlockPos pos = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, chunk.getBlockState(pos), saved, RegistryAccess.BUILT_IN);
            if (blockEntity != null) {
                chunk.setBlockEntity(blockEntity);
            }
        }
        return chunk;
    }
}
