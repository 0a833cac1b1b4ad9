// Stand-in for Create's com.simibubi.create.Create (the mod's entry point): registers the Create blocks, items,
// block entities and entity that the trade-depots mod names, into the built-in registries.
package com.simibubi.create;

import java.util.List;

import com.simibubi.create.content.contraptions.bearing.BearingBlockEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.contraptions.mounted.MinecartContraptionItem;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.SteamEngineBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Create {
    public static final String ID = "create";

    /** Crafting materials (the salvage theme's default contract table). */
    private static final List<String> MATERIALS = List.of("andesite_alloy", "brass_ingot", "zinc_ingot", "iron_sheet",
            "brass_sheet", "copper_sheet", "electron_tube", "propeller", "sturdy_sheet", "precision_mechanism");
    /** Blocks with nothing more to them here: the contract table's machines and casings, and the parts the depot placer looks for. */
    private static final List<String> PLAIN_BLOCKS = List.of("shaft", "cogwheel", "large_cogwheel", "gearbox", "vertical_gearbox",
            "encased_fan", "mechanical_press", "mechanical_mixer", "brass_casing", "andesite_casing", "railway_casing",
            "mechanical_arm", "rotation_speed_controller", "creative_crate", "creative_fluid_tank", "fluid_pipe", "water_wheel",
            "large_water_wheel", "elevator_pulley");
    /** The contraption tools the depots stop on sub-levels, each a kinetic block with its own block entity. */
    private static final List<String> KINETIC_TOOLS = List.of("mechanical_drill", "mechanical_saw", "mechanical_plough",
            "mechanical_harvester", "mechanical_roller", "deployer");
    private static final List<String> BEARINGS = List.of("windmill_bearing", "mechanical_bearing");

    private Create() {
    }

    /**
     * Create has no such method; its content is registered while the mod loads.
     */
    public static void registerStandIns() {
        MATERIALS.forEach(name -> item(name, new Item(new Item.Properties())));
        item("minecart_contraption", new MinecartContraptionItem(new Item.Properties().stacksTo(1)));
        // These are plain Block instances with one strength, unlike Create's own shafts,
        // cogwheels, fans and presses, which are kinetic blocks with behaviour of their own.
        PLAIN_BLOCKS.forEach(name -> blockWithItem(name, new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F))));
        blockWithItem("steam_engine", new SteamEngineBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));

        ItemVaultBlock vault = blockWithItem("item_vault", new ItemVaultBlock(BlockBehaviour.Properties.of().strength(3.0F, 6.0F)));
        vault.setBlockEntityType(blockEntityType("item_vault", ItemVaultBlockEntity::new, vault));

        // All these tools share KineticBlockEntity here, whereas Create gives the drill, saw and
        // deployer block-entity classes of their own.
        KINETIC_TOOLS.forEach(name -> kinetic(name, KineticBlockEntity::new));
        BEARINGS.forEach(name -> kinetic(name, BearingBlockEntity::new));

        Registry.register(BuiltInRegistries.ENTITY_TYPE, id("super_glue"), new EntityType<>(SuperGlueEntity::new));
    }

    private static <T extends KineticBlockEntity> void kinetic(String name, BlockEntityFactory<T> factory) {
        KineticBlock block = blockWithItem(name, new KineticBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
        block.setBlockEntityType(blockEntityType(name, factory, block));
    }

    /** A block-entity type under the block's id, making block entities that know their type. */
    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.level.block.entity.BlockEntity> BlockEntityType<T> blockEntityType(
            String name, BlockEntityFactory<T> factory, Block block) {
        BlockEntityType<T>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id(name),
                BlockEntityType.Builder.<T>of((pos, state) -> factory.create(type[0], pos, state), block).build(null));
        return type[0];
    }

    private static <B extends Block> B blockWithItem(String name, B block) {
        Registry.register(BuiltInRegistries.BLOCK, id(name), block);
        item(name, new BlockItem(block, new Item.Properties()));
        return block;
    }

    private static void item(String name, Item item) {
        Registry.register(BuiltInRegistries.ITEM, id(name), item);
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath(ID, name);
    }

    @FunctionalInterface
    private interface BlockEntityFactory<T> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }
}
