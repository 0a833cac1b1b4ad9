/*
 * Declares the client-side config spec for the protected-zone HUD banner: an on/off switch, an
 * anchor position, and pixel offsets applied after anchoring. Every value is defined on one shared
 * builder. SPEC is built last, so it contains every value defined above it.
 */
package com.draleren.createtradedepots.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TradeDepotsClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue PROTECTED_ZONE_HUD_ENABLED = BUILDER
            .comment("Show the depot/corporation HUD banner while standing inside a protected depot zone.")
            .define("protected_zone_hud_enabled", true);

    /**
     * The check ignores case but the string is kept as written, so "Top_Left" is accepted without
     * being lowercased.
     */
    public static final ModConfigSpec.ConfigValue<String> PROTECTED_ZONE_HUD_POSITION = BUILDER
            .comment("Position for the protected-zone HUD banner. Allowed values: top_center, top_left, top_right, bottom_center, bottom_left, bottom_right.")
            .define("protected_zone_hud_position", "top_center", TradeDepotsClientConfig::validateHudPosition);

    public static final ModConfigSpec.IntValue PROTECTED_ZONE_HUD_X_OFFSET = BUILDER
            .comment("Horizontal pixel offset applied after positioning the protected-zone HUD banner.")
            .defineInRange("protected_zone_hud_x_offset", 0, -10000, 10000);

    public static final ModConfigSpec.IntValue PROTECTED_ZONE_HUD_Y_OFFSET = BUILDER
            .comment("Vertical pixel offset applied after positioning the protected-zone HUD banner.")
            .defineInRange("protected_zone_hud_y_offset", 0, -10000, 10000);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private TradeDepotsClientConfig() {
    }

    /**
     * Non-string values fail outright, and lowercasing uses Locale.ROOT so the result does not
     * depend on the system locale.
     */
    private static boolean validateHudPosition(final Object value) {
        if (!(value instanceof String text)) {
            return false;
        }
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "top_center", "top_left", "top_right", "bottom_center", "bottom_left", "bottom_right" -> true;
            default -> false;
        };
    }
}
