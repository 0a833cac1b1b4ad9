/*
 * Finds the per-theme item contract tables under the config directory and writes a default table
 * for the salvage theme when that file is missing. The path is relative, so it resolves against
 * the process working directory. The default content is TOML text that lists Create item ids in
 * three complexity tiers.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ItemContractTableFiles {
    private static final Path THEMES_PATH = Path.of("config", "create_trade_depots", "themes");
    private static final String TABLE_FILE_NAME = "item_contracts_table.toml";

    private ItemContractTableFiles() {
    }

    /**
     * The theme is used as a path segment exactly as given; "salvage" gives
     * config/create_trade_depots/themes/salvage/item_contracts_table.toml.
     */
    public static Path tablePath(String theme) {
        return THEMES_PATH.resolve(theme).resolve(TABLE_FILE_NAME);
    }

    /**
     * Only the salvage theme gets a default table here.
     */
    public static void ensureDefaultTablesAvailable() {
        ensureSalvageTableAvailable();
    }

    private static void ensureSalvageTableAvailable() {
        Path path = tablePath("salvage");
        // An existing file is never overwritten, so edits to the table persist across restarts.
        if (Files.exists(path)) {
            return;
        }
        try {
            // Creates the theme directory and any missing parents before writing the file.
            Files.createDirectories(path.getParent());
            Files.writeString(path, defaultSalvageToml(), StandardCharsets.UTF_8);
            CreateTradeDepots.LOGGER.info("Created default salvage item contract table at {}.", path.toAbsolutePath());
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not create default salvage item contract table at {}.",
                    path.toAbsolutePath(), exception);
        }
    }

    private static String defaultSalvageToml() {
        // The arrays complexity_1 to complexity_3 hold the candidate item ids for each complexity
        // tier.
        return """
                # Item delivery contract candidates for the salvage theme.
                # complexity: 1=low, 2=medium, 3=high.
                # Contract size is rolled per offer and constrained by player rank.

                complexity_1 = [
                    "create:shaft",
                    "create:cogwheel",
                    "create:large_cogwheel",
                    "create:andesite_alloy",
                    "create:brass_ingot",
                    "create:zinc_ingot",
                    "create:iron_sheet",
                    "create:brass_sheet",
                    "create:copper_sheet",
                ]

                complexity_2 = [
                    "create:electron_tube",
                    "create:propeller",
                    "create:sturdy_sheet",
                    "create:gearbox",
                    "create:vertical_gearbox",
                    "create:encased_fan",
                    "create:mechanical_press",
                    "create:mechanical_mixer",
                ]

                complexity_3 = [
                    "create:precision_mechanism",
                    "create:brass_casing",
                    "create:andesite_casing",
                    "create:railway_casing",
                    "create:steam_engine",
                    "create:mechanical_arm",
                    "create:rotation_speed_controller",
                ]
                """;
    }
}
