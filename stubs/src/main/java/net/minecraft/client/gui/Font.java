// Stand-in for Minecraft's net.minecraft.client.gui.Font: no glyphs are drawn; every character is 6 px wide
// and a line is 9 px high, so widths, trimming and wrapping are measured the same way every time.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class Font {
    private static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / GLYPH_WIDTH);
        int codePoints = text.codePointCount(0, text.length());
        if (codePoints <= fits) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /**
     * Stand-in helper for word wrapping (GuiGraphics.drawWordWrap): lines break at spaces, a word wider than
     * maxWidth is cut, and a newline always breaks.
     */
    public List<String> wrapLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(line);
                }
                while (width(word) > maxWidth) {
                    String part = plainSubstrByWidth(word, maxWidth);
                    if (part.isEmpty()) {
                        part = word.substring(0, word.offsetByCodePoints(0, 1));
                    }
                    lines.add(part);
                    word = word.substring(part.length());
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }
}
