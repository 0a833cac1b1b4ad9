// Stand-in for the structure tool's com.enxv.aeronauticsstructuretool.SubLevelFileStore: loads a saved blueprint
// (.excraft: gzip NBT in the vanilla structure format) into the level as a Sable sub-level, placed at the point and
// turn asked.
package com.enxv.aeronauticsstructuretool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.enxv.aeronauticsstructuretool.blueprint.placement.BlueprintVerticalPlacement;
import com.enxv.aeronauticsstructuretool.blueprint.runtime.BlueprintPlacementObserver;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SubLevelFileStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("aeronauticsstructuretool");
    private static final List<PendingLoad> PENDING = new ArrayList<>();
    private static boolean listening;

    private SubLevelFileStore() {
    }

    /** Where the tool keeps saved blueprints, under the game directory. */
    public static Path getSaveDirectory(Path gameDirectory) {
        return gameDirectory.resolve("enxv_aeronautics_structures");
    }

    /** Loads the blueprint against the clicked face: centred on the clicked block, unturned, kept out of the block. */
    public static SubLevel load(ServerLevel level, BlockPos clickedPos, Direction face, String fileName, byte[] fileContents)
            throws IOException {
        return load(level, clickedPos, face, fileName, fileContents, clickedPos.getX() + 0.5, clickedPos.getY() + 0.5,
                clickedPos.getZ() + 0.5, 0, 100, 0, 0, 0, PlacementSnapMode.LEGACY, false, ConnectionMode.FIXED);
    }

    /** Loads the blueprint now, kept out of the clicked block; returns the new sub-level. */
    public static SubLevel load(ServerLevel level, BlockPos clickedPos, Direction face, String fileName, byte[] fileContents,
                                double x, double y, double z, int rotationDegrees, int scalePercent, int offsetX, int offsetY,
                                int offsetZ, PlacementSnapMode snapMode, boolean mirrored, ConnectionMode connectionMode)
            throws IOException {
        return prepare(level, clickedPos, fileName, fileContents, x, y, z, rotationDegrees, scalePercent, offsetX, offsetY,
                offsetZ, snapMode, mirrored, connectionMode, BlueprintVerticalPlacement.keepAboveSurface(face, 0.0)).place();
    }

    /**
     * Reads the blueprint now (a bad file throws here) and places it on a later server tick, then tells the observer:
     * onCompleted with the placement id, or onFailed with the reason. True when the load was taken on.
     */
    public static boolean loadObserved(ServerLevel level, BlockPos clickedPos, Direction face, String fileName, byte[] fileContents,
                                       double x, double y, double z, int rotationDegrees, int scalePercent, int offsetX,
                                       int offsetY, int offsetZ, PlacementSnapMode snapMode, boolean mirrored,
                                       ConnectionMode connectionMode, BlueprintVerticalPlacement verticalPlacement,
                                       UUID placementId, BlueprintPlacementObserver observer) throws IOException {
        if (observer == null || placementId == null) {
            throw new IllegalArgumentException("An observed load needs a placement id and an observer");
        }
        Placement placement = prepare(level, clickedPos, fileName, fileContents, x, y, z, rotationDegrees, scalePercent, offsetX,
                offsetY, offsetZ, snapMode, mirrored, connectionMode, verticalPlacement);
        MinecraftServer server = level.getServer();
        if (!listening) {
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SubLevelFileStore::onServerTick);
            listening = true;
        }
        PENDING.add(new PendingLoad(server, server.getTickCount(), () -> {
            try {
                placement.place();
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Observed load {} of {} failed: {}", placementId, fileName, exception.getMessage());
                observer.onFailed(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage());
                return;
            }
            observer.onCompleted(placementId);
        }));
        return true;
    }

    /** Runs the loads asked for before this tick, once the tick's work is done. */
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        PENDING.removeIf(pending -> pending.server() != server);
        List<PendingLoad> due = PENDING.stream().filter(pending -> server.getTickCount() > pending.requestedTick()).toList();
        PENDING.removeAll(due);
        for (PendingLoad pending : due) {
            try {
                pending.work().run();
            } catch (RuntimeException exception) {
                LOGGER.error("A blueprint load observer failed", exception);
            }
        }
    }

    private static Placement prepare(ServerLevel level, BlockPos clickedPos, String fileName, byte[] fileContents,
                                     double x, double y, double z, int rotationDegrees, int scalePercent, int offsetX, int offsetY,
                                     int offsetZ, PlacementSnapMode snapMode, boolean mirrored, ConnectionMode connectionMode,
                                     BlueprintVerticalPlacement verticalPlacement) throws IOException {
        if (snapMode == null || connectionMode == null || verticalPlacement == null) {
            throw new IllegalArgumentException("A blueprint load needs a snap mode, a connection mode and a vertical placement");
        }
        if (scalePercent != 100) {
            throw new IllegalArgumentException("Blueprints are placed at 100% scale only, not " + scalePercent + "%");
        }
        CompoundTag tag;
        try (ByteArrayInputStream input = new ByteArrayInputStream(fileContents)) {
            tag = NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap());
        }
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        Vec3i size = template.getSize();
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            throw new IOException("Blueprint " + fileName + " has no size");
        }
        double yaw = Math.floorMod(rotationDegrees, 360);
        // LEGACY: the bottom centre block of the blueprint goes on the block holding the point asked.
        Vec3 position = new Vec3(Math.floor(x + offsetX) + 0.5, Math.floor(y + offsetY), Math.floor(z + offsetZ) + 0.5);
        // The blueprint's box around its bottom centre, turned and moved there, then kept out of the clicked block.
        BoundingBox3d localBox = new BoundingBox3d(-(size.getX() / 2), 0, -(size.getZ() / 2),
                size.getX() - size.getX() / 2, size.getY(), size.getZ() - size.getZ() / 2);
        Vec3 pivot = new Vec3(0.5, 0, 0.5);
        position = position.add(verticalPlacement.correction(clickedPos, new Pose3d(position, pivot, yaw).transformBox(localBox)));
        return new Placement(level, fileName, template, position, yaw, mirrored);
    }

    private record Placement(ServerLevel level, String fileName, StructureTemplate template, Vec3 position, double yaw,
                             boolean mirrored) {
        /** Takes a plot, sets the blueprint's blocks there and registers the sub-level, posed at the world position. */
        SubLevel place() throws IOException {
            Vec3i size = template.getSize();
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            LevelPlot plot = container.allocatePlot(size, (int) Math.floor(position.y));
            BlockPos origin = mirrored ? plot.getBlockMin().offset(size.getX() - 1, 0, 0) : plot.getBlockMin();
            StructurePlaceSettings settings = new StructurePlaceSettings().setMirror(mirrored ? Mirror.FRONT_BACK : Mirror.NONE);
            if (!template.placeInWorld(level, origin, BlockPos.ZERO, settings, level.getRandom(), Block.UPDATE_CLIENTS)) {
                throw new IOException("Blueprint " + fileName + " holds nothing to place");
            }
            SubLevel subLevel = new SubLevel(UUID.randomUUID(), plot, new Pose3d(position, Vec3.atBottomCenterOf(plot.getCenterBlock()), yaw));
            container.addSubLevel(subLevel);
            LOGGER.info("Placed blueprint {} as sub-level {} in plot {} ({} to {}), posed at {} turned {} degrees", fileName,
                    subLevel.getUniqueId(), plot.getIndex(), plot.getBlockMin().toShortString(), plot.getBlockMax().toShortString(),
                    position, yaw);
            return subLevel;
        }
    }

    private record PendingLoad(MinecraftServer server, int requestedTick, Runnable work) {
    }
}
