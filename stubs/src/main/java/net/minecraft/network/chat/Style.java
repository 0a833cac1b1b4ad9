// Stand-in for Minecraft's net.minecraft.network.chat.Style (colour, formats and events of a text piece).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

/** Immutable; every with/apply method returns a changed copy. Unset formats read as false. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    /**
     * There are no insertion or font fields here, unlike the game's Style, so those parts of a
     * style are never kept.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() {
        return color;
    }

    public Style withColor(TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    // A colour sets the colour, a format turns that format on, RESET clears everything.
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET -> EMPTY;
            default -> withColor(TextColor.fromLegacyFormat(formatting));
        };
    }

    public Style applyFormats(ChatFormatting... formattings) {
        Style style = this;
        for (ChatFormatting formatting : formattings) {
            style = style.applyFormat(formatting);
        }
        return style;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style
                && Objects.equals(style.color, color)
                && Objects.equals(style.bold, bold)
                && Objects.equals(style.italic, italic)
                && Objects.equals(style.underlined, underlined)
                && Objects.equals(style.strikethrough, strikethrough)
                && Objects.equals(style.obfuscated, obfuscated)
                && Objects.equals(style.clickEvent, clickEvent)
                && Objects.equals(style.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
