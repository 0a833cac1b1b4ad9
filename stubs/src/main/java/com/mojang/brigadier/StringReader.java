// Stand-in for Brigadier's com.mojang.brigadier.StringReader (a cursor over a command line).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Only whole-number and plain-string reads are here, while Brigadier's StringReader also reads
 * longs, floats, doubles and booleans and has expect and skipWhitespace.
 */
public class StringReader {
    private static final SimpleCommandExceptionType EXPECTED_INT =
            new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    private static final DynamicCommandExceptionType INVALID_INT =
            new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid integer '" + value + "'"));
    private static final SimpleCommandExceptionType EXPECTED_END_QUOTE =
            new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private static final DynamicCommandExceptionType INVALID_ESCAPE =
            new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid escape sequence '\\" + value + "' in quoted string"));

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getTotalLength() {
        return string.length();
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedNumber(char c) {
        return (c >= '0' && c <= '9') || c == '.' || c == '-';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw EXPECTED_INT.createWithContext(this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            cursor = start;
            throw INVALID_INT.createWithContext(this, number);
        }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    // Reads up to the closing quote, which is consumed; a backslash escapes the quote or itself.
    public String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != terminator && c != '\\') {
                    cursor--;
                    throw INVALID_ESCAPE.createWithContext(this, String.valueOf(c));
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == terminator) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw EXPECTED_END_QUOTE.createWithContext(this);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

}
