/*
 * Declares the server-side config spec for depot planning, protection bounds, item contracts,
 * RIVET cargo scanning, schematic activation and the optional build world, plus a few fixed
 * yellow-marker constants that are not configurable. Every entry is defined in order on one shared
 * builder, and SPEC is built only after the last one, so static field order decides both what the
 * spec holds and the order of keys. String modes and block or biome ids are checked by the private
 * validators at the end. summary() renders the current values as text.
 */
package com.draleren.createtradedepots.config;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class TradeDepotsConfig {
    /**
     * These serve as the defaults of the two frontier distance settings below.
     */
    private static final int DEFAULT_FRONTIER_DEPOT_MIN_DISTANCE_CHUNKS = 60;
    private static final int DEFAULT_FRONTIER_DEPOT_MAX_DISTANCE_CHUNKS = 200;

    /// Height in blocks of the yellow marker capture.
    public static final int YELLOW_MARKER_CAPTURE_HEIGHT_BLOCKS = 8;

    /// Radius in blocks used when smoothing yellow marker heights.
    public static final int YELLOW_MARKER_SMOOTHING_RADIUS_BLOCKS = 5;

    /// Maximum height step in blocks allowed while smoothing yellow marker heights.
    public static final int YELLOW_MARKER_SMOOTHING_MAX_STEP_BLOCKS = 1;

    /// Width in blocks of the smoothing skirt around a footprint.
    public static final int FOOTPRINT_SMOOTHING_SKIRT_BLOCKS = 2;

    /// Maximum stitch length in blocks for yellow markers.
    public static final int YELLOW_MARKER_STITCH_MAX_BLOCKS = 4;

    /**
     * Static initializers run top to bottom, so a value defined after SPEC is built would not be
     * part of it; new entries belong above that line.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * validateInitialDepotSpawnMode accepts the mode in any case, and the stored string keeps the
     * case the file used.
     */
    public static final ModConfigSpec.ConfigValue<String> INITIAL_DEPOT_SPAWN_MODE = BUILDER
            .comment(
                    "Initial depot mode for brand-new worlds. Allowed values: none, spawn, per_corp.",
                    "none creates no automatic depots and disables automatic frontier expansion; server owners may still place depots manually.",
                    "spawn plans one depot at spawn for a random active corporation, then plans one frontier depot for every active corporation.",
                    "per_corp plans one depot per active corporation during brand-new world creation."
            )
            .define("initial_depot_spawn_mode", "per_corp", TradeDepotsConfig::validateInitialDepotSpawnMode);

    /**
     * Both bounds are in chunks; the defaults of 60 and 200 chunks are 960 and 3200 blocks at 16
     * blocks per chunk.
     */
    public static final ModConfigSpec.IntValue FRONTIER_DEPOT_MIN_DISTANCE_CHUNKS = BUILDER
            .comment("Minimum chunk distance used when planning frontier depots, including non-spawn new-world depot plans.")
            .defineInRange("frontier_depot_min_distance_chunks", DEFAULT_FRONTIER_DEPOT_MIN_DISTANCE_CHUNKS, 1, 1000000);

    public static final ModConfigSpec.IntValue FRONTIER_DEPOT_MAX_DISTANCE_CHUNKS = BUILDER
            .comment("Maximum chunk distance used when planning frontier depots, including non-spawn new-world depot plans.")
            .defineInRange("frontier_depot_max_distance_chunks", DEFAULT_FRONTIER_DEPOT_MAX_DISTANCE_CHUNKS, 1, 1000000);

    /**
     * validateResourceLocation checks each entry only as resource-location syntax, so a
     * well-formed id for a biome that does not exist still passes.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SALVAGE_DEPOT_BIOME_WHITELIST = BUILDER
            .comment("Biome ids where salvage-themed frontier/non-spawn depots may be planned. Empty list allows any biome. Spawn-mode depots are not filtered by this list.")
            .defineListAllowEmpty(
                    "salvage_depot_biome_whitelist",
                    List.of(
                            "minecraft:plains",
                            "minecraft:sunflower_plains",
                            "minecraft:meadow",
                            "minecraft:savanna",
                            "minecraft:snowy_plains",
                            "minecraft:desert",
                            "minecraft:forest",
                            "minecraft:flower_forest",
                            "minecraft:birch_forest"
                    ),
                    () -> "",
                    TradeDepotsConfig::validateResourceLocation
            );

    /**
     * The lower bound of -1 admits the unlimited setting, and anything below it is out of range.
     */
    public static final ModConfigSpec.IntValue MAX_DEPOTS_PER_CORP = BUILDER
            .comment(
                    "Maximum planned plus generated depots allowed per corporation in each dimension.",
                    "Recommended beta comfort zone is roughly 50-150 total depots across all corporations for normal servers.",
                    "Set to -1 for unlimited automatic frontier expansion. Set to 0 to stop automatic frontier expansion."
            )
            .defineInRange("max_depots_per_corp", 25, -1, 1000000);

    public static final ModConfigSpec.BooleanValue FRONTIER_BACKGROUND_CHUNK_LOADING_ENABLED = BUILDER
            .comment(
                    "Whether planned frontier depots may slowly generate their planned chunk area in the background.",
                    "When enabled, map/LOD mods such as Distant Horizons may give players an advantage finding newly generated depots before normal exploration would reveal them."
            )
            .define("frontier_background_chunk_loading_enabled", false);

    /**
     * At the usual 20 ticks per second, the default of 80 ticks requests one chunk every 4
     * seconds; the upper bound of 72000 is one hour.
     */
    public static final ModConfigSpec.IntValue FRONTIER_BACKGROUND_CHUNK_LOAD_INTERVAL_TICKS = BUILDER
            .comment("Delay between background chunk generation steps for planned frontier depots. One chunk is requested per interval.")
            .defineInRange("frontier_background_chunk_load_interval_ticks", 80, 1, 72000);

    /**
     * With the minimum of 1 chunk, the fallback protected square is 16 by 16 blocks.
     */
    public static final ModConfigSpec.IntValue DEPOT_PROTECTED_SIZE_CHUNKS = BUILDER
            .comment("Fallback square protected size around depots that do not have saved physical bounds. V1 generated/planned depots normally save the 3x3 chunk processing area in X/Z and physical schematic bounds in Y.")
            .defineInRange("depot_protected_size_chunks", 1, 1, 64);

    /**
     * The default of 24000 ticks is one in-game day, which is 20 minutes at 20 ticks per second.
     */
    public static final ModConfigSpec.IntValue ITEM_CONTRACT_REFRESH_INTERVAL_TICKS = BUILDER
            .comment("Interval between item contract refreshes, measured in ticks.")
            .defineInRange("item_contract_refresh_interval_ticks", 24000, 1, Integer.MAX_VALUE);

    public static final ModConfigSpec.IntValue AVAILABLE_ITEM_CONTRACTS_PER_DEPOT = BUILDER
            .comment("Number of available item fulfillment contract offers generated per player per depot per Minecraft day.")
            .defineInRange("available_item_contracts_per_depot", 6, 0, 64);

    public static final ModConfigSpec.IntValue ACCEPTED_ITEM_CONTRACTS_PER_RANK = BUILDER
            .comment("Number of accepted item fulfillment contracts a player may hold per corporation rank. Rank is currently 1 + reputation / 50.")
            .defineInRange("accepted_item_contracts_per_rank", 3, 1, 64);

    public static final ModConfigSpec.IntValue ITEM_FULFILLMENT_SURVEY_MAP_REWARD_CHANCE_PERCENT = BUILDER
            .comment("Percent chance for completed item fulfillment contracts to grant a Depot Survey Map when the player has undiscovered depots in this dimension.")
            .defineInRange("item_fulfillment_survey_map_reward_chance_percent", 10, 0, 100);

    /**
     * Read as a percentage, the range runs from 1 percent up to 1000 percent, which is ten times
     * the base. At the default of 75, a base reward of 200 becomes 150.
     */
    public static final ModConfigSpec.IntValue ITEM_FULFILLMENT_REWARD_PERCENT = BUILDER
            .comment("Multiplier applied to generated item fulfillment spur rewards. 100 keeps the base formula; lower values reduce payouts.")
            .defineInRange("item_fulfillment_reward_percent", 75, 1, 1000);

    /**
     * This list uses the same syntax-only id check as the biome list, so an empty list is
     * accepted, as is any well-formed id, whether or not it is registered.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> RIVET_SCANABLE_CARGO_BLOCKS = BUILDER
            .comment("Block ids that RIVET may scan as subgrid cargo storage. Defaults to Create item vaults only.")
            .defineListAllowEmpty(
                    "rivet_scanable_cargo_blocks",
                    List.of("create:item_vault"),
                    () -> "",
                    TradeDepotsConfig::validateResourceLocation
            );

    /**
     * The defaults are Create block ids, and as with the other id lists only their syntax is
     * checked here.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SCHEMATIC_ACTIVATION_WHITELIST = BUILDER
            .comment("Block ids inside placed Create schematics that should be considered for post-placement activation. First pass logs candidates; block-specific handlers will activate them later.")
            .defineListAllowEmpty(
                    "schematic_activation_whitelist",
                    List.of("create:windmill_bearing", "create:mechanical_bearing", "create:elevator_pulley"),
                    () -> "",
                    TradeDepotsConfig::validateResourceLocation
            );

    /**
     * The range is 0 to 1024 blocks, and the default of 96 equals six chunks.
     */
    public static final ModConfigSpec.IntValue SUBGRID_TOOL_SUPPRESSION_PLAYER_RANGE_BLOCKS = BUILDER
            .comment("Only scan subgrid tools around a depot when at least one player is within this many blocks of the depot protection bounds.")
            .defineInRange("subgrid_tool_suppression_player_range_blocks", 96, 0, 1024);

    /**
     * With the defaults, a depot whose blocks span Y 60 to 80 gets a protection box from Y 52 (8
     * below) to Y 112 (32 above).
     */
    public static final ModConfigSpec.IntValue DEPOT_BOUNDS_BELOW_BLOCKS = BUILDER
            .comment("Blocks added below generated depot block bounds for the protection box.")
            .defineInRange("depot_bounds_below_blocks", 8, 0, 64);

    public static final ModConfigSpec.IntValue DEPOT_BOUNDS_ABOVE_BLOCKS = BUILDER
            .comment("Blocks added above generated depot block bounds for the protection box.")
            .defineInRange("depot_bounds_above_blocks", 32, 0, 128);

    /**
     * validateResourceLocation parses the id but never looks it up in the block registry, so an
     * unknown block id still loads.
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_FILL_BLOCK = BUILDER
            .comment("Default structural fill block used under generated pieces when no brown fill palette is supplied.")
            .define("default_fill_block", "minecraft:mud_bricks", TradeDepotsConfig::validateResourceLocation);

    /**
     * Mode strings pass in any case, so "BOTH" is accepted and stored as written.
     */
    public static final ModConfigSpec.ConfigValue<String> BUILD_WORLD = BUILDER
            .comment(
                    "Optional build-world support. Allowed values: none, dimension, world, both. The world preset mode is reserved for a later pass."
            )
            .define("build_world", "dimension", TradeDepotsConfig::validateBuildWorldMode);

    public static final ModConfigSpec.IntValue BUILD_WORLD_TILE_Y = BUILDER
            .comment("Bottom Y level where config/create_trade_depots/build_world/chunktile.nbt is repeated once per chunk in the build-world dimension.")
            .defineInRange("build_world_tile_y", 64, -64, 320);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private TradeDepotsConfig() {
    }

    /**
     * Produces one key=value line per setting, in the same order as the definitions, joined by
     * newlines with no trailing newline. List settings are joined with ", ", so an empty list
     * prints as just the key and an equals sign. The last two lines are fixed path templates, not
     * read from the spec.
     */
    public static String summary() {
        return String.join("\n",
                "initial_depot_spawn_mode=" + INITIAL_DEPOT_SPAWN_MODE.get(),
                "frontier_depot_min_distance_chunks=" + frontierDepotMinDistanceChunks(),
                "frontier_depot_max_distance_chunks=" + frontierDepotMaxDistanceChunks(),
                "salvage_depot_biome_whitelist=" + String.join(", ", SALVAGE_DEPOT_BIOME_WHITELIST.get()),
                "max_depots_per_corp=" + MAX_DEPOTS_PER_CORP.get(),
                "frontier_background_chunk_loading_enabled=" + FRONTIER_BACKGROUND_CHUNK_LOADING_ENABLED.get(),
                "frontier_background_chunk_load_interval_ticks=" + FRONTIER_BACKGROUND_CHUNK_LOAD_INTERVAL_TICKS.get(),
                "depot_protected_size_chunks=" + DEPOT_PROTECTED_SIZE_CHUNKS.get(),
                "item_contract_refresh_interval_ticks=" + ITEM_CONTRACT_REFRESH_INTERVAL_TICKS.get(),
                "available_item_contracts_per_depot=" + AVAILABLE_ITEM_CONTRACTS_PER_DEPOT.get(),
                "accepted_item_contracts_per_rank=" + ACCEPTED_ITEM_CONTRACTS_PER_RANK.get(),
                "item_fulfillment_survey_map_reward_chance_percent=" + ITEM_FULFILLMENT_SURVEY_MAP_REWARD_CHANCE_PERCENT.get(),
                "item_fulfillment_reward_percent=" + ITEM_FULFILLMENT_REWARD_PERCENT.get(),
                "rivet_scanable_cargo_blocks=" + String.join(", ", RIVET_SCANABLE_CARGO_BLOCKS.get()),
                "schematic_activation_whitelist=" + String.join(", ", SCHEMATIC_ACTIVATION_WHITELIST.get()),
                "subgrid_tool_suppression_player_range_blocks=" + SUBGRID_TOOL_SUPPRESSION_PLAYER_RANGE_BLOCKS.get(),
                "depot_bounds_below_blocks=" + DEPOT_BOUNDS_BELOW_BLOCKS.get(),
                "depot_bounds_above_blocks=" + DEPOT_BOUNDS_ABOVE_BLOCKS.get(),
                "default_fill_block=" + DEFAULT_FILL_BLOCK.get(),
                "build_world=" + BUILD_WORLD.get(),
                "build_world_tile_y=" + BUILD_WORLD_TILE_Y.get(),
                "corporations_template_config=defaultconfigs/create_trade_depots/corporations.toml",
                "corporations_world_config=<world>/serverconfig/create_trade_depots/corporations.toml"
        );
    }

    /**
     * Unboxes the loaded Integer; summary() reads both distance bounds through these accessors.
     */
    public static int frontierDepotMinDistanceChunks() {
        return FRONTIER_DEPOT_MIN_DISTANCE_CHUNKS.get();
    }

    public static int frontierDepotMaxDistanceChunks() {
        return FRONTIER_DEPOT_MAX_DISTANCE_CHUNKS.get();
    }

    /**
     * Blank or non-string entries fail before parsing. ResourceLocation.parse throws a
     * RuntimeException on invalid input, which becomes false. For example, "minecraft:plains"
     * passes, "plains" also passes with the default minecraft namespace, and "Minecraft:Plains"
     * fails because uppercase letters are not allowed.
     */
    private static boolean validateResourceLocation(final Object value) {
        if (!(value instanceof String entry) || entry.isBlank()) {
            return false;
        }
        try {
            ResourceLocation.parse(entry);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Lowercasing with Locale.ROOT keeps the check independent of the system locale, so
     * "DIMENSION" passes on every machine, while non-strings fail.
     */
    private static boolean validateBuildWorldMode(final Object value) {
        if (!(value instanceof String entry)) {
            return false;
        }
        return switch (entry.toLowerCase(Locale.ROOT)) {
            case "none", "dimension", "world", "both" -> true;
            default -> false;
        };
    }

    /**
     * This follows the build-world check: "Per_Corp" passes, while a non-string or any other word,
     * such as "all", fails.
     */
    private static boolean validateInitialDepotSpawnMode(final Object value) {
        if (!(value instanceof String entry)) {
            return false;
        }
        return switch (entry.toLowerCase(Locale.ROOT)) {
            case "none", "spawn", "per_corp" -> true;
            default -> false;
        };
    }
}
