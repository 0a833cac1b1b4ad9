// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.SubLevelContainer: the sub-levels of one level, their plots
// (squares of chunks in a far region of the same level, one cell per plot), kept with the level's saved data.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public class SubLevelContainer extends SavedData {
    private static final String DATA_NAME = "sable_sublevels";
    /** Plots lie in a row of square cells starting here (block x and z), far from where players build. */
    public static final int PLOT_REGION_ORIGIN = 20_000_000;
    public static final int PLOT_CELL_SIZE = 1024;

    private final ServerLevel level;
    private final List<SubLevel> subLevels = new ArrayList<>();
    private int nextPlotIndex;

    private SubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    /** The level's container, made on first use and loaded from the level's saved data when it was saved. */
    public static SubLevelContainer getContainer(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(() -> new SubLevelContainer(level),
                (tag, registries) -> load(level, tag)), DATA_NAME);
    }

    /** For a client level, the container of the server level of the same dimension (what the client is told). */
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return getContainer(serverLevel);
        }
        MinecraftServer server = MinecraftServer.current();
        ServerLevel serverLevel = server == null ? null : server.getLevel(level.dimension());
        if (serverLevel == null) {
            throw new IllegalStateException("No server level for " + level.dimension().location());
        }
        return getContainer(serverLevel);
    }

    public Collection<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    /** The sub-levels whose world box overlaps the box. */
    public List<SubLevel> queryIntersecting(BoundingBox3dc bounds) {
        return subLevels.stream().filter(subLevel -> subLevel.worldBounds().intersects(bounds)).toList();
    }

    /** The plot holding the chunk, or null when the chunk belongs to no plot. */
    public LevelPlot getPlot(ChunkPos pos) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getPlot().containsChunk(pos)) {
                return subLevel.getPlot();
            }
        }
        return null;
    }

    /** True when the position lies in a plot (so a block there belongs to a sub-level). */
    public boolean inBounds(BlockPos pos) {
        return !level.isOutsideBuildHeight(pos.getY()) && getPlot(new ChunkPos(pos)) != null;
    }

    /**
     * Takes the next free plot cell for blocks of the given size with their bottom at bottomY, and empties its chunks of
     * whatever the level's generator made there. The blocks' bottom centre block sits at the cell's centre.
     */
    public LevelPlot allocatePlot(Vec3i size, int bottomY) {
        if (size.getX() > PLOT_CELL_SIZE || size.getZ() > PLOT_CELL_SIZE) {
            throw new IllegalArgumentException("A sub-level of " + size.toShortString() + " blocks is wider than a plot (" + PLOT_CELL_SIZE + ")");
        }
        if (bottomY < level.getMinBuildHeight() || bottomY + size.getY() > level.getMaxBuildHeight()) {
            throw new IllegalArgumentException("A sub-level " + size.getY() + " blocks high from Y " + bottomY
                    + " does not fit in the build height " + level.getMinBuildHeight() + ".." + (level.getMaxBuildHeight() - 1));
        }
        int index = nextPlotIndex++;
        setDirty();
        int cellCenterX = PLOT_REGION_ORIGIN + index * PLOT_CELL_SIZE + PLOT_CELL_SIZE / 2;
        int cellCenterZ = PLOT_REGION_ORIGIN + PLOT_CELL_SIZE / 2;
        BlockPos blockMin = new BlockPos(cellCenterX - size.getX() / 2, bottomY, cellCenterZ - size.getZ() / 2);
        BlockPos blockMax = blockMin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        BlockPos center = new BlockPos(cellCenterX, bottomY, cellCenterZ);
        LevelPlot plot = new LevelPlot(level, index, center, blockMin, blockMax);
        ChunkPos minChunk = new ChunkPos(blockMin);
        ChunkPos maxChunk = new ChunkPos(blockMax);
        for (int x = minChunk.x; x <= maxChunk.x; x++) {
            for (int z = minChunk.z; z <= maxChunk.z; z++) {
                clear(level.getChunk(x, z));
            }
        }
        return plot;
    }

    private void clear(LevelChunk chunk) {
        BlockState air = Blocks.AIR.defaultBlockState();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
            for (int x = minX; x < minX + 16; x++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!chunk.getBlockState(pos).isAir()) {
                        chunk.setBlockState(pos, air, false);
                    }
                }
            }
        }
    }

    public void addSubLevel(SubLevel subLevel) {
        subLevels.add(subLevel);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("NextPlot", nextPlotIndex);
        ListTag list = new ListTag();
        for (SubLevel subLevel : subLevels) {
            LevelPlot plot = subLevel.getPlot();
            Pose3d pose = subLevel.logicalPose();
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", subLevel.getUniqueId());
            entry.putInt("Plot", plot.getIndex());
            entry.putIntArray("Center", pos(plot.getCenterBlock()));
            entry.putIntArray("Min", pos(plot.getBlockMin()));
            entry.putIntArray("Max", pos(plot.getBlockMax()));
            entry.putDouble("X", pose.position().x);
            entry.putDouble("Y", pose.position().y);
            entry.putDouble("Z", pose.position().z);
            entry.putDouble("PivotX", pose.rotationPoint().x);
            entry.putDouble("PivotY", pose.rotationPoint().y);
            entry.putDouble("PivotZ", pose.rotationPoint().z);
            entry.putDouble("Yaw", pose.yawDegrees());
            list.add(entry);
        }
        tag.put("SubLevels", list);
        return tag;
    }

    private static SubLevelContainer load(ServerLevel level, CompoundTag tag) {
        SubLevelContainer container = new SubLevelContainer(level);
        container.nextPlotIndex = tag.getInt("NextPlot");
        ListTag list = tag.getList("SubLevels", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            LevelPlot plot = new LevelPlot(level, entry.getInt("Plot"), pos(entry.getIntArray("Center")),
                    pos(entry.getIntArray("Min")), pos(entry.getIntArray("Max")));
            Pose3d pose = new Pose3d(new Vec3(entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z")),
                    new Vec3(entry.getDouble("PivotX"), entry.getDouble("PivotY"), entry.getDouble("PivotZ")), entry.getDouble("Yaw"));
            UUID id = entry.getUUID("Id");
            container.subLevels.add(new SubLevel(id, plot, pose));
        }
        return container;
    }

    private static int[] pos(BlockPos pos) {
        return new int[]{pos.getX(), pos.getY(), pos.getZ()};
    }

    private static BlockPos pos(int[] values) {
        return new BlockPos(values[0], values[1], values[2]);
    }
}
