// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled text handed out code point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(Sink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int index = 0; index < text.length(); ) {
                // Unpaired surrogates are handed on as they are; Minecraft's forward sends U+FFFD
                // for them.
                int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    @FunctionalInterface
    interface Sink {
        boolean accept(int position, Style style, int codePoint);
    }
}
