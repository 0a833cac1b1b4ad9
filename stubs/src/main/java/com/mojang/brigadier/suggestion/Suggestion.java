// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion (one completion for a range of the input).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/**
 * Unlike Brigadier's Suggestion, there is no tooltip, no apply to the input, and no compareTo.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    // The same completion stated over a wider range of the same input.
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) {
            return this;
        }
        return new Suggestion(wider, command.substring(wider.getStart(), range.getStart()) + text
                + command.substring(range.getEnd(), wider.getEnd()));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Suggestion suggestion && suggestion.range.equals(range) && suggestion.text.equals(text);
    }

    @Override
    public int hashCode() {
        return 31 * range.hashCode() + text.hashCode();
    }

    @Override
    public String toString() {
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
