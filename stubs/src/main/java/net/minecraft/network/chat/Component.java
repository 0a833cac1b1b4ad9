// Stand-in for Minecraft's net.minecraft.network.chat.Component (a chat text: content, style, appended siblings).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    // The plain text of this component and its siblings, translation keys resolved through Language.
    @Override
    String getString();

    FormattedCharSequence getVisualOrderText();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    // Arguments fill the %s (or %1$s) slots; a Component argument gives its own getString().
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
