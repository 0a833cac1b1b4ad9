// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension's blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final int minBuildHeight;
    private final int height;
    protected final RandomSource random = RandomSource.create();
    /** While set, the first state of each changed position is recorded, so a refused placement can be undone. */
    public boolean captureBlockSnapshots;
    public final List<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /**
     * Always the built-in registries here; Minecraft returns the server's registries, data-pack
     * entries included.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    /** The loaded chunk, made or read from disk first when needed. */
    public abstract LevelChunk getChunk(int chunkX, int chunkZ);

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public abstract boolean hasChunk(int chunkX, int chunkZ);

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * Reads the chunk even outside the build height, where Minecraft answers void air without
     * touching any chunk.
     */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        LevelChunk chunk = getChunkAt(pos);
        if (captureBlockSnapshots && capturedBlockSnapshots.stream().noneMatch(snapshot -> snapshot.pos().equals(pos))) {
            BlockEntity blockEntity = chunk.getBlockEntity(pos);
            capturedBlockSnapshots.add(new BlockSnapshot(this, pos.immutable(), chunk.getBlockState(pos),
                    blockEntity == null ? null : blockEntity.saveWithFullMetadata(registryAccess())));
        }
        // Only the piston and neighbour flags are read here; Minecraft also uses UPDATE_CLIENTS to
        // send the change to players and UPDATE_KNOWN_SHAPE to skip shape updates.
        BlockState previous = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (previous == null) {
            return false;
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks the block, dropping its loot when asked. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        // Emits no break particles, sound or game event, all of which Minecraft's destroyBlock
        // does.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos));
        }
        return setBlock(pos, getFluidState(pos).isEmpty() ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Tells the neighbours that a block changed; no stand-in block reacts to its neighbours. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        // Scans the column from the top on every call and lets getChunk load a missing chunk;
        // Minecraft reads the stored heightmap and gives the minimum build height for unloaded
        // chunks.
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public int getSeaLevel() {
        return 63;
    }

    public abstract Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    public Holder<Biome> getBiome(BlockPos pos) {
        // Takes the block's own quart cell; Minecraft's BiomeManager shifts it by seeded noise, so
        // biome edges can differ.
        return getUncachedNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public abstract List<? extends Player> players();

    public abstract List<Entity> getAllEntities();

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(getAllEntities())) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public abstract boolean addFreshEntity(Entity entity);

    public abstract long getGameTime();

    public abstract long getDayTime();

    public abstract void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    public abstract MapItemSavedData getMapData(MapId id);

    public abstract void setMapData(MapId id, MapItemSavedData data);

    public abstract MapId getFreeMapId();

    /** A recorded block: its position, state and block-entity data before a change. */
    public record BlockSnapshot(Level level, BlockPos pos, BlockState state, net.minecraft.nbt.CompoundTag blockEntityTag) {
        public void restore() {
            level.setBlock(pos, state, Block.UPDATE_ALL);
            if (blockEntityTag != null && level.getBlockEntity(pos) != null) {
                level.getBlockEntity(pos).loadWithComponents(blockEntityTag, level.registryAccess());
            }
        }
    }
}
