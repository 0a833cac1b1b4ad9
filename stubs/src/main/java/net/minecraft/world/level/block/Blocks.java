// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and the stand-in world name.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", solid(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", solid(0.5F, 0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", solid(0.6F, 0.6F));
    public static final Block BEDROCK = register("bedrock", solid(-1.0F, 3600000.0F));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().strength(100.0F).liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().strength(100.0F).liquid()));
    public static final Block IRON_BLOCK = register("iron_block", solid(5.0F, 6.0F));
    public static final Block COPPER_BLOCK = register("copper_block", solid(3.0F, 6.0F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", solid(5.0F, 6.0F));
    public static final Block SAND = register("sand", solid(0.5F, 0.5F));
    public static final Block RED_SAND = register("red_sand", solid(0.5F, 0.5F));
    public static final Block ICE = register("ice", solid(0.5F, 0.5F));
    public static final Block SNOW_BLOCK = register("snow_block", solid(0.2F, 0.2F));
    public static final Block MUD = register("mud", solid(0.5F, 0.5F));
    public static final Block MUD_BRICKS = register("mud_bricks", solid(1.5F, 3.0F));
    public static final Block MYCELIUM = register("mycelium", solid(0.6F, 0.6F));
    public static final Block PODZOL = register("podzol", solid(0.5F, 0.5F));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", solid(2.0F, 3.0F));
    public static final Block BLUE_CONCRETE = register("blue_concrete", solid(1.8F, 1.8F));
    public static final Block BROWN_CONCRETE = register("brown_concrete", solid(1.8F, 1.8F));
    public static final Block CYAN_CONCRETE = register("cyan_concrete", solid(1.8F, 1.8F));
    public static final Block GREEN_CONCRETE = register("green_concrete", solid(1.8F, 1.8F));
    public static final Block LIME_CONCRETE = register("lime_concrete", solid(1.8F, 1.8F));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", solid(1.8F, 1.8F));
    public static final Block RED_CONCRETE = register("red_concrete", solid(1.8F, 1.8F));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", solid(1.8F, 1.8F));
    public static final Block FARMLAND = register("farmland", solid(0.6F, 0.6F));
    public static final Block DIRT_PATH = register("dirt_path", solid(0.65F, 0.65F));
    public static final Block COBBLESTONE = register("cobblestone", solid(2.0F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", solid(50.0F, 1200.0F));
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().replaceable()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));

    static {
        // The members of the vanilla tags the mod reads, as plain blocks (leaves and plants replaceable as in the game).
        List.of(BlockTags.LOGS, BlockTags.LEAVES, BlockTags.FLOWERS, BlockTags.SAPLINGS).forEach(tag ->
                net.minecraft.tags.TagKey.members(tag).forEach(id -> {
                    if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                        // Logs and leaves become plain blocks with no state properties here, so a
                        // log's axis or a leaf's distance is absent, unlike in Minecraft.
                        BlockBehaviour.Properties properties = tag == BlockTags.LOGS ? BlockBehaviour.Properties.of().strength(2.0F)
                                : BlockBehaviour.Properties.of().strength(0.2F).noOcclusion();
                        Registry.register(BuiltInRegistries.BLOCK, id, new Block(properties));
                    }
                }));
    }

    private Blocks() {
    }

    /**
     * Gives a plain Block with only the two strengths, so blocks made here lack their Minecraft
     * behaviour: sand and red sand never fall, and grass and mycelium never spread.
     */
    private static Block solid(float destroyTime, float explosionResistance) {
        return new Block(BlockBehaviour.Properties.of().strength(destroyTime, explosionResistance));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + name, block);
    }
}
