// Stand-in for Minecraft's net.minecraft.core.BlockPos (a block position, packable into a long).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 vec) {
        return containing(vec.x, vec.y, vec.z);
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((x & mask) << (XZ_BITS + Y_BITS)) | ((z & mask) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    public static BlockPos of(long packed) {
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(Vec3i vec) {
        return offset(vec.getX(), vec.getY(), vec.getZ());
    }

    public BlockPos subtract(Vec3i vec) {
        return offset(-vec.getX(), -vec.getY(), -vec.getZ());
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos above(int distance) {
        return offset(0, distance, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos north() {
        return offset(0, 0, -1);
    }

    public BlockPos south() {
        return offset(0, 0, 1);
    }

    public BlockPos west() {
        return offset(-1, 0, 0);
    }

    public BlockPos east() {
        return offset(1, 0, 0);
    }

    public BlockPos immutable() {
        return this;
    }

    /** Every position of the box, in x-then-z-then-y order, each a fresh immutable position. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        return betweenClosed(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()),
                Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // The game's iterable walks x, then y, then z, and hands out one reused mutable position,
        // so callers there must call immutable() to keep it; this list orders by x, then z, then y
        // and holds separate objects.
        List<BlockPos> positions = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }
}
