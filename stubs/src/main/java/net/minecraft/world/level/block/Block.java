// Stand-in for Minecraft's net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = UPDATE_INVISIBLE;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // Writes nothing and decodes a new block with default properties; Minecraft's simpleCodec
        // reads and writes the block's properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(() -> this);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Asks each neighbour's shape about the state; plain stand-in blocks keep their state. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        return state;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        // Looks the holder up by registry key on each call and throws for an unregistered block;
        // Minecraft keeps an intrusive holder made in the constructor.
        return BuiltInRegistries.BLOCK.getHolder(BuiltInRegistries.BLOCK.getKey(this))
                .orElseThrow(() -> new IllegalStateException("Block is not registered: " + this));
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The items the block drops when broken: its loot table "<ns>:blocks/<path>". */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Ignores pos and blockEntity and passes no tool or other loot parameters, which
        // Minecraft's getDrops hands to the table.
        return level.getServer().getLootTable(id.withPath("blocks/" + id.getPath())).getRandomItems(level.getRandom());
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        if (level instanceof ServerLevel serverLevel) {
            getDrops(state, serverLevel, pos, blockEntity).forEach(stack -> popResource(level, pos, stack));
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Drops at the exact block centre with no client-side or game-rule check; Minecraft
        // jitters the position and honours the doTileDrops rule.
        if (!stack.isEmpty()) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, stack));
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
