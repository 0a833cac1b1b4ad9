/*
 * Declares the mod's two blocks, their items, a contract slip item, a survey map item and the
 * block entity types for both blocks, all in deferred registers under the "create_trade_depots"
 * namespace. Each public field is a deferred handle that resolves only after register has attached
 * the three registers to the mod event bus and registration has run. Item and block entity
 * suppliers call get on the block handles inside lambdas or method references, so the lookup waits
 * until those registries fill, which happens after blocks.
 */
package com.draleren.createtradedepots.registry;

import com.draleren.createtradedepots.contract.ContractItem;
import com.draleren.createtradedepots.depot.DepotInterfaceBlock;
import com.draleren.createtradedepots.depot.DepotInterfaceBlockEntity;
import com.draleren.createtradedepots.depot.DepotSurveyMapItem;
import com.draleren.createtradedepots.rivet.RivetBlock;
import com.draleren.createtradedepots.rivet.RivetBlockEntity;
import com.draleren.createtradedepots.rivet.RivetBlockItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Blocks and items use the typed registers for their helper methods, while block entity types
     * go through the generic registry form.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("create_trade_depots");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("create_trade_depots");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_trade_depots");

    private ModBlocks() {
    }

    /**
     * Starts from a full copy of iron block properties and then overrides strength and sound.
     * noOcclusion stops the block from hiding its neighbours' faces, and every state emits light
     * level 7.
     */
    public static final DeferredBlock<DepotInterfaceBlock> DEPOT_INTERFACE = BLOCKS.registerBlock(
            "depot_interface",
            DepotInterfaceBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                    .strength(3.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> 7));

    /**
     * registerSimpleBlockItem makes a plain BlockItem with the same id as the block, so the block
     * can be held and placed.
     */
    public static final DeferredItem<BlockItem> DEPOT_INTERFACE_ITEM = ITEMS.registerSimpleBlockItem(
            "depot_interface",
            DEPOT_INTERFACE,
            new Item.Properties());

    /**
     * Hardness 50 and blast resistance 1200 make the rivet far harder to break or blow up than the
     * depot interface.
     */
    public static final DeferredBlock<RivetBlock> RIVET = BLOCKS.registerBlock(
            "rivet",
            RivetBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK)
                    .strength(50.0F, 1200.0F)
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(state -> 7));

    /**
     * The rivet needs its own item class, so it goes through registerItem with a function.
     * RIVET.get() runs only when that function is called during item registration.
     */
    public static final DeferredItem<RivetBlockItem> RIVET_ITEM = ITEMS.registerItem(
            "rivet",
            properties -> new RivetBlockItem(RIVET.get(), properties),
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * A stack size of 1 keeps every contract slip in its own stack.
     */
    public static final DeferredItem<ContractItem> CONTRACT_SLIP_ITEM = ITEMS.registerItem(
            "contract_slip",
            ContractItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<DepotSurveyMapItem> DEPOT_SURVEY_MAP_ITEM = ITEMS.registerItem(
            "depot_survey_map",
            DepotSurveyMapItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    /**
     * The type is valid only on the depot interface block, and build(null) passes no data fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DepotInterfaceBlockEntity>> DEPOT_INTERFACE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "depot_interface",
                    () -> BlockEntityType.Builder.of(DepotInterfaceBlockEntity::new, DEPOT_INTERFACE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RivetBlockEntity>> RIVET_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "rivet",
                    () -> BlockEntityType.Builder.of(RivetBlockEntity::new, RIVET.get()).build(null));

    /**
     * Call this once with the mod event bus during mod construction. If a register is left out,
     * its handles never resolve and get fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
