// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText (text that can be drawn or wrapped).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }
}
