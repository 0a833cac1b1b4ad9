// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: nothing is drawn to pixels; each call records
// what it was asked to draw (strings, items, tooltips as text lines; fills are counted), at the screen position
// the current pose gives. Whatever lies wholly outside the current scissor box is not visible and not recorded.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    /** Scissor boxes in screen coordinates: minX, minY, maxX, maxY; the top one is in force. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawn = new ArrayList<>();
    private int fills;

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    /** Returns the x just past the string, like the game. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int width = font.width(text);
        int[] box = screenBox(x, y, x + width, y + font.lineHeight);
        if (!text.isEmpty() && visible(box)) {
            drawn.add("text " + at(box) + " \"" + text + "\"");
        }
        return x + width + (dropShadow ? 1 : 0);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (String line : font.wrapLines(text.getString(), lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        if (minX != maxX && minY != maxY && visible(screenBox(Math.min(minX, maxX), Math.min(minY, maxY), Math.max(minX, maxX), Math.max(minY, maxY)))) {
            fills++;
        }
    }

    /** A one pixel high line from minX to maxX, both included. */
    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    /** A one pixel wide line between minY and maxY, both left out. */
    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    /** Four one pixel fills along the inside of the box. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Nested boxes clip to their intersection. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] box = screenBox(minX, minY, maxX, maxY);
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[] {
                    Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                    Math.min(box[2], outer[2]), Math.min(box[3], outer[3])
            };
        }
        scissors.addLast(box);
    }

    public void disableScissor() {
        if (scissors.pollLast() == null) {
            throw new IllegalStateException("Scissor stack underflow");
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        int[] box = screenBox(x, y, x + 16, y + 16);
        if (visible(box)) {
            drawn.add("item " + at(box) + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount());
        }
    }

    /** The count is already on the item's line, so the overlay adds nothing to the record. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltip(List.of(text.getString()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        List<String> texts = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            StringBuilder text = new StringBuilder();
            line.accept((position, style, codePoint) -> {
                text.appendCodePoint(codePoint);
                return true;
            });
            texts.add(text.toString());
        }
        tooltip(texts, mouseX, mouseY);
    }

    /** The item's name as its tooltip. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        tooltip(List.of(stack.getHoverName().getString()), mouseX, mouseY);
    }

    /** Stand-in helper: what was recorded, in drawing order. */
    public List<String> drawn() {
        return List.copyOf(drawn);
    }

    /** Stand-in helper: how many visible fills were drawn (lines and outlines are fills too). */
    public int fillCount() {
        return fills;
    }

    private void tooltip(List<String> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int[] box = screenBox(mouseX, mouseY, mouseX, mouseY);
        drawn.add("tooltip " + at(box) + " \"" + String.join("\" / \"", lines) + "\"");
    }

    /** The box's corners through the current pose, as minX, minY, maxX, maxY. */
    private int[] screenBox(float minX, float minY, float maxX, float maxY) {
        Vector3f first = pose.last().pose().transformPosition(minX, minY, 0.0F, new Vector3f());
        Vector3f second = pose.last().pose().transformPosition(maxX, maxY, 0.0F, new Vector3f());
        return new int[] {
                Math.round(Math.min(first.x(), second.x())), Math.round(Math.min(first.y(), second.y())),
                Math.round(Math.max(first.x(), second.x())), Math.round(Math.max(first.y(), second.y()))
        };
    }

    private boolean visible(int[] box) {
        int[] scissor = scissors.peekLast();
        return scissor == null
                || box[0] < scissor[2] && box[2] > scissor[0] && box[1] < scissor[3] && box[3] > scissor[1];
    }

    private static String at(int[] box) {
        return "(" + box[0] + "," + box[1] + ")";
    }
}
