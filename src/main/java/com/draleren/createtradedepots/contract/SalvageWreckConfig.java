/*
 * Loads salvage lead tuning from a small key = value text file and answers lookups by ship size
 * and deployment height. load picks the file path and writes a default file when none exists. It
 * then folds each recognised line into an immutable record, starting from the built-in defaults.
 * Every change goes through with, which routes one key to a copy of the record with that field
 * replaced, and copy clamps all fields on the way. The size lookups clamp any size into three
 * tiers, so callers may pass sizes outside 1..3.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Components hold clamped values once any key has been applied; defaults() builds the record
 * directly with values that already lie inside every clamp range used by copy.
 */
public record SalvageWreckConfig(
        int minDistanceBlocks,
        int maxDistanceMultiplier,
        int smallMapScale,
        int mediumMapScale,
        int largeMapScale,
        int smallCostSpurs,
        int mediumCostSpurs,
        int largeCostSpurs,
        int treelineHeightOffsetBlocks,
        int lowSkyHeightOffsetBlocks,
        int highSkyHeightOffsetBlocks,
        int mapEdgePaddingChunks,
        int vegetationClearPaddingBlocks,
        int minimumVegetationClearRadiusBlocks,
        int maximumVegetationClearRadiusBlocks,
        int fallbackClearRadiusBlocks,
        float smallDamageRadius,
        float mediumDamageRadius,
        float largeDamageRadius
) {
    /**
     * Preferred location, relative to the working directory; the default file is written only here
     * and never to the legacy path.
     */
    private static final Path SALVAGE_CONFIG = Path.of("config", "create_trade_depots", "contracts", "salvage.toml");
    /**
     * File name looked up inside the legacy wrecks directory when the preferred file is not a
     * regular file.
     */
    private static final String LEGACY_CONFIG_FILE = "salvage.toml";

    /**
     * Never throws for I/O problems. A missing file that cannot be created yields the defaults,
     * and a read error is logged and also yields the defaults, because readAllLines fails before
     * any line is applied.
     */
    public static SalvageWreckConfig load() {
        Path configPath = configPath();
        // Creating the file before the existence check means that on a first run the freshly
        // written default text is read back by the loop below.
        ensureConfigAvailable(configPath);
        SalvageWreckConfig config = defaults();
        // The file can still be missing here only if the write in ensureConfigAvailable failed.
        if (!Files.exists(configPath)) {
            return config;
        }
        try {
            // Lines apply in file order, so a key repeated later overrides the earlier value; each
            // step returns a new record instead of mutating the current one.
            for (String rawLine : Files.readAllLines(configPath, StandardCharsets.UTF_8)) {
                // Everything from the first '#' is dropped before trimming, including a '#' that
                // appears inside a value.
                String line = stripComment(rawLine).trim();
                // Blank lines and lines without '=', such as a bracketed section header, are
                // skipped.
                if (line.isBlank() || !line.contains("=")) {
                    continue;
                }
                // Splits on the first '=', so for 'a = b = c' the key is 'a' and the value is 'b =
                // c', which then fails to parse and keeps the old value.
                int separator = line.indexOf('=');
                // Keys are matched case-insensitively through the lower-casing; values keep their
                // case.
                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(separator + 1).trim();
                // An unknown key returns the same record unchanged.
                config = config.with(key, value);
            }
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not read salvage config at {}.", configPath.toAbsolutePath(), exception);
        }
        return config;
    }

    /**
     * Re-parses one field and uses its current value as the fallback, so an unparsable value such
     * as 'abc' or '2.0' for an integer key leaves the field as it was. Several keys delegate to
     * group helpers that still end in copy.
     */
    private SalvageWreckConfig with(String key, String value) {
        return switch (key) {
            case "min_distance_blocks" -> copy(
                    intValue(value, minDistanceBlocks),
                    maxDistanceMultiplier,
                    smallMapScale,
                    mediumMapScale,
                    largeMapScale,
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    mapEdgePaddingChunks,
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            case "max_distance_multiplier" -> copy(
                    minDistanceBlocks,
                    intValue(value, maxDistanceMultiplier),
                    smallMapScale,
                    mediumMapScale,
                    largeMapScale,
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    mapEdgePaddingChunks,
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            case "small_map_scale" -> copy(
                    minDistanceBlocks,
                    maxDistanceMultiplier,
                    intValue(value, smallMapScale),
                    mediumMapScale,
                    largeMapScale,
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    mapEdgePaddingChunks,
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            case "medium_map_scale" -> copy(
                    minDistanceBlocks,
                    maxDistanceMultiplier,
                    smallMapScale,
                    intValue(value, mediumMapScale),
                    largeMapScale,
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    mapEdgePaddingChunks,
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            case "large_map_scale" -> copy(
                    minDistanceBlocks,
                    maxDistanceMultiplier,
                    smallMapScale,
                    mediumMapScale,
                    intValue(value, largeMapScale),
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    mapEdgePaddingChunks,
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            // The three cost keys share withCosts, and each passes the two untouched sibling costs
            // through.
            case "small_cost_spurs" -> withCosts(intValue(value, smallCostSpurs), mediumCostSpurs, largeCostSpurs);
            case "medium_cost_spurs" -> withCosts(smallCostSpurs, intValue(value, mediumCostSpurs), largeCostSpurs);
            case "large_cost_spurs" -> withCosts(smallCostSpurs, mediumCostSpurs, intValue(value, largeCostSpurs));
            case "treeline_height_offset_blocks" -> withHeights(
                    intValue(value, treelineHeightOffsetBlocks),
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks
            );
            case "low_sky_height_offset_blocks" -> withHeights(
                    treelineHeightOffsetBlocks,
                    intValue(value, lowSkyHeightOffsetBlocks),
                    highSkyHeightOffsetBlocks
            );
            case "high_sky_height_offset_blocks" -> withHeights(
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    intValue(value, highSkyHeightOffsetBlocks)
            );
            // Edge padding is kept at zero or more by copy.
            case "map_edge_padding_chunks" -> copy(
                    minDistanceBlocks,
                    maxDistanceMultiplier,
                    smallMapScale,
                    mediumMapScale,
                    largeMapScale,
                    smallCostSpurs,
                    mediumCostSpurs,
                    largeCostSpurs,
                    treelineHeightOffsetBlocks,
                    lowSkyHeightOffsetBlocks,
                    highSkyHeightOffsetBlocks,
                    intValue(value, mapEdgePaddingChunks),
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks,
                    smallDamageRadius,
                    mediumDamageRadius,
                    largeDamageRadius
            );
            // Each of the four clear values is clamped only to zero or more, independently of the
            // other three.
            case "vegetation_clear_padding_blocks" -> withClear(
                    intValue(value, vegetationClearPaddingBlocks),
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks
            );
            case "minimum_vegetation_clear_radius_blocks" -> withClear(
                    vegetationClearPaddingBlocks,
                    intValue(value, minimumVegetationClearRadiusBlocks),
                    maximumVegetationClearRadiusBlocks,
                    fallbackClearRadiusBlocks
            );
            case "maximum_vegetation_clear_radius_blocks" -> withClear(
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    intValue(value, maximumVegetationClearRadiusBlocks),
                    fallbackClearRadiusBlocks
            );
            case "fallback_clear_radius_blocks" -> withClear(
                    vegetationClearPaddingBlocks,
                    minimumVegetationClearRadiusBlocks,
                    maximumVegetationClearRadiusBlocks,
                    intValue(value, fallbackClearRadiusBlocks)
            );
            // The explosion_power spellings are accepted as aliases for the same damage radius
            // fields; floats such as '2', '2.5' or '2.5f' all parse.
            case "small_damage_radius", "small_explosion_power" -> withDamageRadii(
                    floatValue(value, smallDamageRadius),
                    mediumDamageRadius,
                    largeDamageRadius
            );
            case "medium_damage_radius", "medium_explosion_power" -> withDamageRadii(
                    smallDamageRadius,
                    floatValue(value, mediumDamageRadius),
                    largeDamageRadius
            );
            case "large_damage_radius", "large_explosion_power" -> withDamageRadii(
                    smallDamageRadius,
                    mediumDamageRadius,
                    floatValue(value, largeDamageRadius)
            );
            // Unrecognised keys leave the record as it is and log nothing.
            default -> this;
        };
    }

    /**
     * Size 1 picks small, 2 picks medium, and 3 picks large. Sizes are clamped first, so size 0
     * becomes 1 and size 9 becomes 3.
     */
    public int mapScale(int size) {
        return switch (clampSize(size)) {
            case 1 -> smallMapScale;
            case 2 -> mediumMapScale;
            default -> largeMapScale;
        };
    }

    /**
     * Uses the same size tiers as mapScale and returns the spur cost, which copy keeps at zero or
     * more.
     */
    public int costSpurs(int size) {
        return switch (clampSize(size)) {
            case 1 -> smallCostSpurs;
            case 2 -> mediumCostSpurs;
            default -> largeCostSpurs;
        };
    }

    /**
     * GROUND always uses offset 0 whatever the file says. The other heights read their configured
     * offsets, which copy passes through unclamped, so they may be negative.
     */
    public int heightOffset(ShipDefinition.DeploymentHeight height) {
        return switch (height) {
            case GROUND -> 0;
            case TREELINE -> treelineHeightOffsetBlocks;
            case LOW -> lowSkyHeightOffsetBlocks;
            case HIGH -> highSkyHeightOffsetBlocks;
        };
    }

    /**
     * Uses the same three tiers; the radii are floats kept at 0.0 or above by copy.
     */
    public float damageRadius(int size) {
        return switch (clampSize(size)) {
            case 1 -> smallDamageRadius;
            case 2 -> mediumDamageRadius;
            default -> largeDamageRadius;
        };
    }

    /**
     * withCosts, withHeights, withClear and withDamageRadii each replace one group of fields and
     * pass the rest through copy, so the same clamping applies whichever helper is used.
     */
    private SalvageWreckConfig withCosts(int small, int medium, int large) {
        return copy(minDistanceBlocks, maxDistanceMultiplier, smallMapScale, mediumMapScale, largeMapScale, small,
                medium, large, treelineHeightOffsetBlocks, lowSkyHeightOffsetBlocks, highSkyHeightOffsetBlocks,
                mapEdgePaddingChunks, vegetationClearPaddingBlocks, minimumVegetationClearRadiusBlocks,
                maximumVegetationClearRadiusBlocks, fallbackClearRadiusBlocks, smallDamageRadius, mediumDamageRadius,
                largeDamageRadius);
    }

    private SalvageWreckConfig withHeights(int treeline, int low, int high) {
        return copy(minDistanceBlocks, maxDistanceMultiplier, smallMapScale, mediumMapScale, largeMapScale,
                smallCostSpurs, mediumCostSpurs, largeCostSpurs, treeline, low, high, mapEdgePaddingChunks,
                vegetationClearPaddingBlocks, minimumVegetationClearRadiusBlocks, maximumVegetationClearRadiusBlocks,
                fallbackClearRadiusBlocks, smallDamageRadius, mediumDamageRadius, largeDamageRadius);
    }

    private SalvageWreckConfig withClear(int padding, int min, int max, int fallback) {
        return copy(minDistanceBlocks, maxDistanceMultiplier, smallMapScale, mediumMapScale, largeMapScale,
                smallCostSpurs, mediumCostSpurs, largeCostSpurs, treelineHeightOffsetBlocks, lowSkyHeightOffsetBlocks,
                highSkyHeightOffsetBlocks, mapEdgePaddingChunks, padding, min, max, fallback, smallDamageRadius,
                mediumDamageRadius, largeDamageRadius);
    }

    private SalvageWreckConfig withDamageRadii(float small, float medium, float large) {
        return copy(minDistanceBlocks, maxDistanceMultiplier, smallMapScale, mediumMapScale, largeMapScale,
                smallCostSpurs, mediumCostSpurs, largeCostSpurs, treelineHeightOffsetBlocks, lowSkyHeightOffsetBlocks,
                highSkyHeightOffsetBlocks, mapEdgePaddingChunks, vegetationClearPaddingBlocks,
                minimumVegetationClearRadiusBlocks, maximumVegetationClearRadiusBlocks, fallbackClearRadiusBlocks,
                small, medium, large);
    }

    /**
     * Single construction point for updated records. Every component of the result is normalised
     * here, not just the changed one, so applying any recognised key also re-clamps all other
     * fields.
     */
    private SalvageWreckConfig copy(
            int minDistance,
            int maxMultiplier,
            int smallScale,
            int mediumScale,
            int largeScale,
            int smallCost,
            int mediumCost,
            int largeCost,
            int treeline,
            int low,
            int high,
            int edgePadding,
            int clearPadding,
            int minClear,
            int maxClear,
            int fallbackClear,
            float smallDamage,
            float mediumDamage,
            float largeDamage
    ) {
        // The max distance multiplier is at least 1, so 0 becomes 1, and map scales go into 0..4,
        // so 7 becomes 4. Costs, paddings, clear radii and damage radii stay at zero or more. Min
        // distance and the three height offsets pass unchanged.
        return new SalvageWreckConfig(
                minDistance,
                Math.max(1, maxMultiplier),
                clampScale(smallScale),
                clampScale(mediumScale),
                clampScale(largeScale),
                Math.max(0, smallCost),
                Math.max(0, mediumCost),
                Math.max(0, largeCost),
                treeline,
                low,
                high,
                Math.max(0, edgePadding),
                Math.max(0, clearPadding),
                Math.max(0, minClear),
                Math.max(0, maxClear),
                Math.max(0, fallbackClear),
                Math.max(0.0F, smallDamage),
                Math.max(0.0F, mediumDamage),
                Math.max(0.0F, largeDamage)
        );
    }

    /**
     * Values follow the record component order and match the text written by defaultToml.
     */
    private static SalvageWreckConfig defaults() {
        return new SalvageWreckConfig(80, 2, 1, 2, 3, 35, 90, 180, 16, 32, 64, 4, 12, 16, 96, 32, 2.0F, 3.0F, 4.0F);
    }

    /**
     * Prefers the file under contracts, then salvage.toml in the legacy wrecks directory if that
     * is a regular file. Otherwise it returns the preferred path so that the file can be created
     * there.
     */
    private static Path configPath() {
        if (Files.isRegularFile(SALVAGE_CONFIG)) {
            return SALVAGE_CONFIG;
        }
        Path legacyConfig = ShipDefinitionFiles.legacyWreckDirectory().resolve(LEGACY_CONFIG_FILE);
        return Files.isRegularFile(legacyConfig) ? legacyConfig : SALVAGE_CONFIG;
    }

    /**
     * Writes only when the chosen path does not exist, which given configPath can only be the
     * preferred path, so an existing file is never overwritten.
     */
    private static void ensureConfigAvailable(Path configPath) {
        if (Files.exists(configPath)) {
            return;
        }
        try {
            // Parent directories are created first because writeString does not create them.
            Files.createDirectories(SALVAGE_CONFIG.getParent());
            Files.writeString(SALVAGE_CONFIG, defaultToml(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not create salvage config at {}.", SALVAGE_CONFIG.toAbsolutePath(), exception);
        }
    }

    /**
     * Text for the first-run file; its keys must match the case labels in with for each line to
     * take effect.
     */
    private static String defaultToml() {
        return """
                # Create: Trade Depots salvage lead tuning.
                min_distance_blocks = 80
                max_distance_multiplier = 2

                small_map_scale = 1
                medium_map_scale = 2
                large_map_scale = 3

                small_cost_spurs = 35
                medium_cost_spurs = 90
                large_cost_spurs = 180

                treeline_height_offset_blocks = 16
                low_sky_height_offset_blocks = 32
                high_sky_height_offset_blocks = 64

                map_edge_padding_chunks = 4
                vegetation_clear_padding_blocks = 12
                minimum_vegetation_clear_radius_blocks = 16
                maximum_vegetation_clear_radius_blocks = 96
                fallback_clear_radius_blocks = 32

                small_damage_radius = 2.0
                medium_damage_radius = 3.0
                large_damage_radius = 4.0
                """;
    }

    /**
     * Trims again and falls back on any parse failure: ' 12 ' gives 12, while '12.5' or 'twelve'
     * gives the fallback.
     */
    private static int intValue(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Float counterpart of intValue with the same fallback rule.
     */
    private static float floatValue(String value, float fallback) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Maps any int into 1..3, so the size switches only ever see 1, 2 or 3.
     */
    private static int clampSize(int size) {
        return Math.max(1, Math.min(3, size));
    }

    /**
     * Keeps a map scale within 0..4 inclusive.
     */
    private static int clampScale(int scale) {
        return Math.max(0, Math.min(4, scale));
    }

    /**
     * Returns the line unchanged when it has no '#'; a line starting with '#' becomes empty and is
     * then skipped by load.
     */
    private static String stripComment(String line) {
        int comment = line.indexOf('#');
        return comment >= 0 ? line.substring(0, comment) : line;
    }
}
