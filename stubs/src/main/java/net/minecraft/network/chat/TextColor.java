// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (an RGB text colour).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    // The colour of a colour formatting, or null for the other formattings.
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor()) : null;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("#%06X", value);
    }
}
