// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a union of boxes in block space.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** Drops boxes that lie wholly inside another box of the shape. */
    public VoxelShape optimize() {
        return new VoxelShape(boxes.stream().filter(box -> boxes.stream().noneMatch(other -> other != box && encloses(other, box))).toList());
    }

    private static boolean encloses(AABB outer, AABB inner) {
        return outer.minX <= inner.minX && outer.minY <= inner.minY && outer.minZ <= inner.minZ
                && outer.maxX >= inner.maxX && outer.maxY >= inner.maxY && outer.maxZ >= inner.maxZ;
    }
}
