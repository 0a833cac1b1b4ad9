/*
 * Adds a GUI layer above the crosshair that, when the client config enables it, shows a name plate
 * while the player stands inside a depot area from ClientDepotBoundaryCache. activeDepot picks the
 * depot. render builds the "corporation: depot" text, trims and sizes it, and places the plate
 * from the config position and offsets. renderPlate then draws the plate in the depot's colours.
 * All config values are read again every frame, so changes show at once.
 */
package com.draleren.createtradedepots.client;

import com.draleren.createtradedepots.config.TradeDepotsClientConfig;
import com.draleren.createtradedepots.network.ClientDepotBoundaryCache;
import com.draleren.createtradedepots.network.DepotBoundaryPayload;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "create_trade_depots", value = Dist.CLIENT)
public final class ProtectedZoneHud {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("create_trade_depots", "protected_zone_hud");
    private static final int BRASS = 0xFFD49A32;
    private static final int DARK_EDGE = 0xD0000000;
    /**
     * The text is trimmed to MAX_TEXT_WIDTH before padding is added, so plates range from 136 up
     * to 260 + 2 * 12 = 284 pixels wide.
     */
    private static final int MIN_WIDTH = 136;
    private static final int MAX_TEXT_WIDTH = 260;
    private static final int PADDING_X = 12;
    private static final int HEIGHT = 23;

    private ProtectedZoneHud() {
    }

    @SubscribeEvent
    public static void registerGuiLayer(RegisterGuiLayersEvent event) {
        // The layer draws right after the vanilla crosshair layer, on top of it.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER_ID, ProtectedZoneHud::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!TradeDepotsClientConfig.PROTECTED_ZONE_HUD_ENABLED.get()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // hideGui is the hide-HUD toggle; the plate obeys it like the rest of the HUD.
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        Optional<DepotBoundaryPayload.Entry> activeDepot = activeDepot(minecraft.player);
        if (activeDepot.isEmpty()) {
            return;
        }

        DepotBoundaryPayload.Entry depot = activeDepot.get();
        Font font = minecraft.font;
        String text = trimToWidth(font, depot.corporationName() + ": " + depot.depotName(), MAX_TEXT_WIDTH);
        // Text width plus 12 pixels of padding on each side, at least MIN_WIDTH; text 80 wide
        // gives 104, raised to 136.
        int width = Math.max(MIN_WIDTH, font.width(text) + PADDING_X * 2);
        int x = positionedX(graphics.guiWidth(), width);
        int y = positionedY(graphics.guiHeight());

        renderPlate(graphics, x, y, width, HEIGHT, depot.primaryRgb(), depot.secondaryRgb());
        // The text is centred on the plate, 7 pixels below its top edge, and ORing in 0xFF000000
        // makes the plain RGB value fully opaque.
        graphics.drawString(font, text, x + (width - font.width(text)) / 2, y + 7, 0xFF000000 | depot.primaryRgb(), false);
    }

    private static Optional<DepotBoundaryPayload.Entry> activeDepot(LocalPlayer player) {
        BlockPos pos = player.blockPosition();
        // Three filters pick the depot: same dimension, chunk of the player's block position
        // (shifting right by 4 floors, so block x = -1 is chunk -1), and block Y within baseY to
        // maxY inclusive. If depot areas overlap, findFirst takes whichever comes first in cache
        // order.
        return ClientDepotBoundaryCache.depots().stream()
                .filter(depot -> depot.dimension().equals(player.level().dimension()))
                .filter(depot -> depot.containsChunk(pos.getX() >> 4, pos.getZ() >> 4))
                .filter(depot -> pos.getY() >= depot.baseY() && pos.getY() <= depot.maxY())
                .findFirst();
    }

    private static void renderPlate(GuiGraphics graphics, int x, int y, int width, int height, int primaryRgb, int secondaryRgb) {
        int primary = 0xFF000000 | primaryRgb;
        int background = 0xD8000000 | secondaryRgb;

        graphics.fill(x + 3, y, x + width - 3, y + height, DARK_EDGE);
        graphics.fill(x, y + 3, x + width, y + height - 3, DARK_EDGE);
        graphics.fill(x + 4, y + 3, x + width - 4, y + height - 3, background);
        graphics.fill(x + 6, y + 5, x + width - 6, y + height - 5, soften(background));

        graphics.hLine(x + 7, x + width - 8, y + 2, primary);
        graphics.hLine(x + 7, x + width - 8, y + height - 3, primary);
        graphics.vLine(x + 2, y + 7, y + height - 8, primary);
        graphics.vLine(x + width - 3, y + 7, y + height - 8, primary);

        drawCorner(graphics, x, y, 1, 1);
        drawCorner(graphics, x + width - 1, y, -1, 1);
        drawCorner(graphics, x, y + height - 1, 1, -1);
        drawCorner(graphics, x + width - 1, y + height - 1, -1, -1);

        graphics.hLine(x + 18, x + 36, y + 5, BRASS);
        graphics.hLine(x + width - 37, x + width - 19, y + 5, BRASS);
        graphics.hLine(x + 18, x + 36, y + height - 6, BRASS);
        graphics.hLine(x + width - 37, x + width - 19, y + height - 6, BRASS);
    }

    private static void drawCorner(GuiGraphics graphics, int x, int y, int xDir, int yDir) {
        // xDir and yDir are +1 or -1 and point inward from the given corner pixel; they give a 7
        // by 2 and a 2 by 7 brass bar forming an L, with a 3 by 3 dark square inside it.
        // fillNormalized is needed because a negative direction makes the second coordinate
        // smaller than the first.
        fillNormalized(graphics, x, y, x + xDir * 7, y + yDir * 2, BRASS);
        fillNormalized(graphics, x, y, x + xDir * 2, y + yDir * 7, BRASS);
        fillNormalized(graphics, x + xDir * 2, y + yDir * 2, x + xDir * 5, y + yDir * 5, DARK_EDGE);
    }

    private static void fillNormalized(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    /**
     * Raises each of red, green and blue by 14, capped at 255, and keeps alpha; 0xD8102030 becomes
     * 0xD81E2E3E.
     */
    private static int soften(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = Math.min(255, ((argb >> 16) & 0xFF) + 14);
        int green = Math.min(255, ((argb >> 8) & 0xFF) + 14);
        int blue = Math.min(255, (argb & 0xFF) + 14);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int positionedX(int screenWidth, int width) {
        // Any position string that isn't a left or right one, including "top_center",
        // "bottom_center" and unknown values, centres the plate; the configured X offset is added
        // afterward in every case.
        int base = switch (position()) {
            case "top_left", "bottom_left" -> PADDING_X;
            case "top_right", "bottom_right" -> screenWidth - width - PADDING_X;
            default -> (screenWidth - width) / 2;
        };
        return base + TradeDepotsClientConfig.PROTECTED_ZONE_HUD_X_OFFSET.get();
    }

    private static int positionedY(int screenHeight) {
        int base = switch (position()) {
            // Bottom positions sit 12 pixels above the bottom edge; every other value is 10 pixels
            // from the top.
            case "bottom_center", "bottom_left", "bottom_right" -> screenHeight - HEIGHT - 12;
            default -> 10;
        };
        return base + TradeDepotsClientConfig.PROTECTED_ZONE_HUD_Y_OFFSET.get();
    }

    private static String position() {
        // Lowercased with Locale.ROOT, so the case of the config value does not matter and the
        // result does not depend on the system language.
        return TradeDepotsClientConfig.PROTECTED_ZONE_HUD_POSITION.get().toLowerCase(Locale.ROOT);
    }

    /**
     * Text that is too wide keeps the longest start that fits in maxWidth minus the width of
     * "...", then gets "..." added, so the result still fits in maxWidth.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }

        return font.plainSubstrByWidth(text, maxWidth - font.width("...")) + "...";
    }
}
