// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate:
// a structure file's size, blocks (with block-entity data) and entities, placed with rotation and mirror.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /** Reads the vanilla structure format: size, palette (or the first of palettes), blocks and entities. */
    public void load(CompoundTag tag) {
        blocks.clear();
        entities.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2)) : Vec3i.ZERO;
        // Minecraft keeps every palette and picks one at random for each placement, while this
        // stub keeps only the first, so the random argument of placeInWorld goes unused.
        ListTag paletteTag = tag.contains("palettes") ? tag.getList("palettes", Tag.TAG_LIST).getList(0)
                : tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int index = 0; index < paletteTag.size(); index++) {
            palette.add(NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(index)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int index = 0; index < blockList.size(); index++) {
            CompoundTag block = blockList.getCompound(index);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    palette.get(block.getInt("state")), block.contains("nbt") ? block.getCompound("nbt") : null));
        }
        ListTag entityList = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int index = 0; index < entityList.size(); index++) {
            CompoundTag entity = entityList.getCompound(index);
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            entities.add(new StructureEntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)), entity.getCompound("nbt")));
        }
    }

    /** Where a template position lands: mirrored, then rotated about the pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), BlockPos.ZERO);
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, pos.getY(), px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, pos.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, pos.getY(), pz + pz - z);
            case NONE -> new BlockPos(x, pos.getY(), z);
        };
    }

    private static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x;
        double z = pos.z;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = 1.0 - z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = 1.0 - x;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, pos.y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, pos.y, pz + pz + 1 - z);
            case NONE -> new Vec3(x, pos.y, z);
        };
    }

    /** The template's blocks of the given block; with relative positions, where this placement puts them. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block, boolean relativePosition) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                found.add(relativePosition ? new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(origin),
                        info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()) : info);
            }
        }
        return found;
    }

    /** Sets every block (air included) and loads block-entity data, then adds the entities; false for an empty template. */
    public boolean placeInWorld(ServerLevel level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if ((blocks.isEmpty() && (settings.isIgnoreEntities() || entities.isEmpty())) || size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return false;
        }
        for (StructureBlockInfo info : blocks) {
            // Unlike Minecraft, this stub runs no structure processors and does not adjust
            // waterlogging, so every stored block, air included, is set as saved, after mirror and
            // rotation only.
            BlockPos target = transform(info.pos(), settings.getMirror(), settings.getRotation(), pivot).offset(origin);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(target, state, flags);
            BlockEntity blockEntity = level.getBlockEntity(target);
            if (info.nbt() != null && blockEntity != null) {
                CompoundTag data = info.nbt().copy();
                data.putInt("x", target.getX());
                data.putInt("y", target.getY());
                data.putInt("z", target.getZ());
                blockEntity.loadWithComponents(data, level.registryAccess());
            }
        }
        if (!settings.isIgnoreEntities()) {
            for (StructureEntityInfo info : entities) {
                Vec3 target = transform(info.pos(), settings.getMirror(), settings.getRotation(), pivot)
                        .add(origin.getX(), origin.getY(), origin.getZ());
                EntityType.create(info.nbt(), level).ifPresent(entity -> {
                    entity.setUUID(java.util.UUID.randomUUID());
                    entity.moveTo(target);
                    level.addFreshEntity(entity);
                });
            }
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public record StructureEntityInfo(Vec3 pos, CompoundTag nbt) {
    }
}
