/*
 * Starts the mod. The constructor registers blocks, creative tabs, menus, sounds, worldgen and
 * networking on the mod bus, then registers the configs and prepares default contract, structure
 * and build-world files. It then attaches static handlers to the game event bus: commands, player
 * tracking, block and world protection, per-tick work, loot and trade hooks, and chunk-load
 * generation. When the server has started, it logs the corporation counts, plans founding depots,
 * and only then calls the contract setup for existing depots, so that step comes after founding
 * generation has been tried.
 */
package com.draleren.createtradedepots;

import com.mojang.logging.LogUtils;
import com.draleren.createtradedepots.command.TradeDepotsCommands;
import com.draleren.createtradedepots.config.TradeDepotsClientConfig;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.contract.ContractPaperworkManager;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.contract.DepotTransactionSounds;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.CorporationRegistry;
import com.draleren.createtradedepots.depot.DepotPropertyMonitor;
import com.draleren.createtradedepots.depot.DepotProtectionHandler;
import com.draleren.createtradedepots.depot.DepotStructurePlacer;
import com.draleren.createtradedepots.depot.DepotSubgridProtectionHandler;
import com.draleren.createtradedepots.depot.DepotSurveyLootHandler;
import com.draleren.createtradedepots.depot.DepotSurveyMerchantDropHandler;
import com.draleren.createtradedepots.depot.DepotSurveyMerchantTrades;
import com.draleren.createtradedepots.depot.FoundingDepotGenerator;
import com.draleren.createtradedepots.network.TradeDepotsNetwork;
import com.draleren.createtradedepots.registry.ModBlocks;
import com.draleren.createtradedepots.registry.ModCreativeTabs;
import com.draleren.createtradedepots.registry.ModMenus;
import com.draleren.createtradedepots.registry.ModSounds;
import com.draleren.createtradedepots.worldgen.BuildWorldManager;
import com.draleren.createtradedepots.worldgen.ModWorldgen;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

@Mod(CreateTradeDepots.MOD_ID)
public final class CreateTradeDepots {
    public static final String MOD_ID = "create_trade_depots";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge passes the mod event bus and container into this constructor. Deferred
     * registrations must be attached to modBus here, before the loader fires its registry events.
     */
    public CreateTradeDepots(IEventBus modBus, ModContainer modContainer) {
        LOGGER.info("Create: Trade Depots initializing.");

        ModBlocks.register(modBus);
        ModCreativeTabs.register(modBus);
        ModMenus.register(modBus);
        ModSounds.register(modBus);
        ModWorldgen.register(modBus);
        TradeDepotsNetwork.register(modBus);

        // COMMON config is loaded on both client and server; CLIENT config is loaded only on the
        // client.
        modContainer.registerConfig(ModConfig.Type.COMMON, TradeDepotsConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, TradeDepotsClientConfig.SPEC);

        LOGGER.info("Create: Trade Depots loaded config placeholder.");
        // These file-preparation calls run once at mod construction, before any server starts or
        // listener fires.
        DepotContractManager.ensureDefaultsAvailable();
        DepotStructurePlacer.ensureDefaultStructuresAvailable();
        BuildWorldManager.ensureFilesAvailable();

        // These listeners go on the game bus, not the mod bus. Each method reference's parameter
        // type decides which event it receives.
        NeoForge.EVENT_BUS.addListener(TradeDepotsCommands::register);
        NeoForge.EVENT_BUS.addListener(CreateTradeDepots::onServerStarted);
        NeoForge.EVENT_BUS.addListener(DepotPropertyMonitor::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DepotPropertyMonitor::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(DepotPropertyMonitor::onPlayerTick);

        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onBlockToolModification);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onFarmlandTrample);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onFluidPlaceBlock);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onPistonMove);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onMobGriefing);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onLivingDestroyBlock);
        NeoForge.EVENT_BUS.addListener(DepotProtectionHandler::onRightClickBlock);
        // Several managers hook the server tick independently and share no state here; each does
        // its own per-tick work.
        NeoForge.EVENT_BUS.addListener(DepotSubgridProtectionHandler::onServerTick);
        NeoForge.EVENT_BUS.addListener(DepotContractManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(ContractPaperworkManager::onServerTick);
        NeoForge.EVENT_BUS.addListener(DepotTransactionSounds::onServerTick);
        NeoForge.EVENT_BUS.addListener(DepotSurveyLootHandler::onLootTableLoad);
        NeoForge.EVENT_BUS.addListener(DepotSurveyMerchantDropHandler::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(DepotSurveyMerchantTrades::onWandererTrades);
        NeoForge.EVENT_BUS.addListener(DepotStructurePlacer::onServerTick);
        NeoForge.EVENT_BUS.addListener(FoundingDepotGenerator::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(FoundingDepotGenerator::onServerTick);
        // This count comes from the static registry at load time, before any server or world
        // exists.
        LOGGER.info("Create: Trade Depots registered {} corporations.", CorporationRegistry.all().size());

        LOGGER.info("Create: Trade Depots registration complete.");
    }

    /**
     * Runs once per server start, after worlds are loaded, so the managers can read server-level
     * data.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        // Known and active counts are queried separately from the same server and only logged.
        int knownCorporations = CorporationManager.allKnown(event.getServer()).size();
        int activeCorporations = CorporationManager.active(event.getServer()).size();
        LOGGER.info(
                "Create: Trade Depots synchronized {} known corporations; {} active.",
                knownCorporations,
                activeCorporations
        );

        // The result holds a planned count plus notes; the notes are logged one per line on
        // success, or as skip reasons otherwise.
        FoundingDepotGenerator.FoundingGenerationResult result = FoundingDepotGenerator.ensureFoundingDepots(event.getServer());
        if (result.plannedAny()) {
            LOGGER.info("Create: Trade Depots planned {} founding depots.", result.plannedCount());
            result.notes().forEach(note -> LOGGER.info("Create: Trade Depots founding depot: {}", note));
        } else {
            // All skip notes are joined with "; " into a single log line; an empty note list logs
            // an empty reason.
            LOGGER.info("Create: Trade Depots founding depot generation skipped: {}", String.join("; ", result.notes()));
        }
        // Called last, after founding depot generation has been tried.
        DepotContractManager.ensureContractsForExistingDepots(event.getServer());
    }
}
