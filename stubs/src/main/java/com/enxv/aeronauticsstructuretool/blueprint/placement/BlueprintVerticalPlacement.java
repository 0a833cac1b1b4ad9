// Stand-in for the structure tool's com.enxv.aeronauticsstructuretool.blueprint.placement.BlueprintVerticalPlacement:
// the rule that keeps a placed blueprint out of the block it was placed against.
package com.enxv.aeronauticsstructuretool.blueprint.placement;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record BlueprintVerticalPlacement(Direction face, double margin) {
    /** Keeps the blueprint on the outer side of the clicked face, at least margin blocks from the face's plane. */
    public static BlueprintVerticalPlacement keepAboveSurface(Direction face, double margin) {
        return new BlueprintVerticalPlacement(face, margin);
    }

    /** The move that puts a blueprint with this world box on the outer side of the clicked block's face (zero when it is). */
    public Vec3 correction(BlockPos clickedPos, BoundingBox3dc worldBox) {
        return switch (face) {
            case UP -> new Vec3(0, Math.max(0, clickedPos.getY() + 1 + margin - worldBox.minY()), 0);
            case DOWN -> new Vec3(0, Math.min(0, clickedPos.getY() - margin - worldBox.maxY()), 0);
            case EAST -> new Vec3(Math.max(0, clickedPos.getX() + 1 + margin - worldBox.minX()), 0, 0);
            case WEST -> new Vec3(Math.min(0, clickedPos.getX() - margin - worldBox.maxX()), 0, 0);
            case SOUTH -> new Vec3(0, 0, Math.max(0, clickedPos.getZ() + 1 + margin - worldBox.minZ()));
            case NORTH -> new Vec3(0, 0, Math.min(0, clickedPos.getZ() - margin - worldBox.maxZ()));
        };
    }
}
