// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (the component that can be appended to and styled).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Holds either literal text or a translation key with its arguments. */
public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(contentString());
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    // The literal text, or the translation with its arguments filled in.
    private String contentString() {
        if (text != null) {
            return text;
        }
        String pattern = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int nextArg = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                i++;
                continue;
            }
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            if (pattern.charAt(i + 1) == 's') {
                out.append(argString(nextArg++, "%s"));
                i += 2;
                continue;
            }
            int dollar = pattern.indexOf("$s", i);
            String digits = dollar > i + 1 ? pattern.substring(i + 1, dollar) : "";
            if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                out.append(argString(Integer.parseInt(digits) - 1, pattern.substring(i, dollar + 2)));
                i = dollar + 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private String argString(int index, String slot) {
        // An out-of-range slot keeps its own text here; the game instead shows the whole
        // translated pattern unformatted.
        if (index < 0 || index >= args.length) {
            return slot;
        }
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        // The whole text, siblings included, gets only this component's style; the game keeps each
        // sibling's own style.
        return FormattedCharSequence.forward(getString(), style);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component
                && Objects.equals(component.text, text)
                && Objects.equals(component.key, key)
                && Arrays.equals(component.args, args)
                && component.style.equals(style)
                && component.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
