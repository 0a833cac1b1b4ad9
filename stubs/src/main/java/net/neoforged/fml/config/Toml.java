// Stand-in for the TOML reading and writing FML does through NightConfig (the part config files and
// neoforge.mods.toml use: tables, arrays of tables, quoted strings, numbers, booleans, arrays).
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Unlike NightConfig, which nests tables and arrays of tables as sub-configs, this puts everything
 * into one flat map under dotted keys. Literal 'strings', multi-line strings, inline tables, dates
 * and times, and numbers with underscores or in hex, octal or binary form are not understood, and
 * such values become Unparsed.
 */
public final class Toml {
    private static final Pattern BARE_KEY = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern INTEGER = Pattern.compile("[+-]?(0|[1-9][0-9]*)");
    private static final Pattern FLOAT = Pattern.compile("[+-]?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

    /** A value the reader does not understand (say an unquoted word); no config value accepts it. */
    public record Unparsed(String text) {
    }

    private Toml() {
    }

    /**
     * Reads a TOML text into key to value, in file order. Keys under [table] read "table.key"; the
     * n-th [[table]] entry's keys read "table[n].key" (from 0). Strings are String, integers Integer
     * (Long when they do not fit), floats Double, booleans Boolean, arrays List. A value that cannot
     * be read becomes an Unparsed; a line that is no key = value or header throws.
     */
    public static Map<String, Object> read(String text, String source) {
        return new Reader(text, source).readAll();
    }

    /** A value as TOML: strings quoted, lists as ["a", "b"], numbers and booleans bare. */
    public static String format(Object value) {
        if (value instanceof String string) {
            return quote(string);
        }
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            return Double.toString(((Number) value).doubleValue());
        }
        if (value instanceof List<?> list) {
            List<String> parts = new ArrayList<>();
            for (Object element : list) {
                parts.add(format(element));
            }
            return "[" + String.join(", ", parts) + "]";
        }
        throw new IllegalArgumentException("Cannot write " + value + " as TOML");
    }

    /** A key as TOML: bare when it can be, else quoted. */
    public static String key(String key) {
        return BARE_KEY.matcher(key).matches() ? key : quote(key);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\t' -> out.append("\\t");
                default -> out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** A value that cannot be read; the key = value line is kept as Unparsed. */
    private static final class BadValue extends RuntimeException {
        BadValue(String message) {
            super(message);
        }
    }

    private static final class Reader {
        private final String text;
        private final String source;
        private final Map<String, Object> out = new LinkedHashMap<>();
        private final Map<String, Integer> arrayTableCounts = new HashMap<>();
        private String prefix = "";
        private int pos;

        Reader(String text, String source) {
            this.text = text;
            this.source = source;
        }

        Map<String, Object> readAll() {
            while (true) {
                skipBlank(true);
                if (pos >= text.length()) {
                    return out;
                }
                if (text.charAt(pos) == '[') {
                    header();
                } else {
                    keyValue();
                }
            }
        }

        private void header() {
            boolean arrayTable = text.startsWith("[[", pos);
            pos += arrayTable ? 2 : 1;
            skipBlank(false);
            String name = key();
            skipBlank(false);
            String close = arrayTable ? "]]" : "]";
            if (!text.startsWith(close, pos)) {
                throw error("expected " + close + " after table name " + name);
            }
            pos += close.length();
            if (arrayTable) {
                int index = arrayTableCounts.merge(name, 1, Integer::sum) - 1;
                prefix = name + "[" + index + "].";
            } else {
                // Opening the same [table] twice, which TOML forbids, is accepted here; only a
                // repeated full key throws.
                prefix = name + ".";
            }
            endOfLine();
        }

        private void keyValue() {
            String key = prefix + key();
            skipBlank(false);
            if (pos >= text.length() || text.charAt(pos) != '=') {
                throw error("expected = after key " + key);
            }
            pos++;
            skipBlank(false);
            int start = pos;
            Object value;
            try {
                value = value();
                skipBlank(false);
                if (!atEndOfLine()) {
                    throw new BadValue("text after the value");
                }
            } catch (BadValue bad) {
                int end = text.indexOf('\n', start);
                pos = end < 0 ? text.length() : end;
                value = new Unparsed(text.substring(start, pos).trim());
            }
            endOfLine();
            if (out.putIfAbsent(key, value) != null) {
                throw error("duplicate key " + key);
            }
        }

        private String key() {
            StringBuilder key = new StringBuilder(keyPart());
            while (true) {
                int save = pos;
                skipBlank(false);
                if (pos < text.length() && text.charAt(pos) == '.') {
                    pos++;
                    skipBlank(false);
                    key.append('.').append(keyPart());
                } else {
                    pos = save;
                    return key.toString();
                }
            }
        }

        private String keyPart() {
            if (pos < text.length() && text.charAt(pos) == '"') {
                try {
                    return (String) value();
                } catch (BadValue bad) {
                    throw error("bad quoted key: " + bad.getMessage());
                }
            }
            int start = pos;
            while (pos < text.length() && isBareKeyChar(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error("expected a key");
            }
            return text.substring(start, pos);
        }

        private static boolean isBareKeyChar(char c) {
            return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-';
        }

        private Object value() {
            if (pos >= text.length()) {
                throw new BadValue("missing value");
            }
            char c = text.charAt(pos);
            if (c == '"') {
                pos++;
                return basicString();
            }
            if (c == '[') {
                pos++;
                return array();
            }
            int start = pos;
            while (pos < text.length() && " \t\r\n,]#".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            return scalar(text.substring(start, pos));
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            while (true) {
                skipBlank(true);
                if (pos >= text.length()) {
                    throw new BadValue("unclosed array");
                }
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                list.add(value());
                skipBlank(true);
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                } else if (pos >= text.length() || text.charAt(pos) != ']') {
                    throw new BadValue("expected , or ] in array");
                }
            }
        }

        private static Object scalar(String token) {
            switch (token) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                default:
                    break;
            }
            try {
                if (INTEGER.matcher(token).matches()) {
                    return integer(Long.parseLong(token));
                }
                if (FLOAT.matcher(token).matches()) {
                    return Double.parseDouble(token);
                }
            } catch (NumberFormatException tooLarge) {
                throw new BadValue("number out of range: " + token);
            }
            // The TOML floats inf and nan, signed or not, match neither pattern, so they reach
            // this point and end up Unparsed.
            throw new BadValue("not a TOML value: " + token);
        }

        /** An Integer when it fits, else a Long. */
        private static Object integer(long number) {
            if (number == (int) number) {
                return (int) number;
            }
            return number;
        }

        /** A quoted string, with the escapes \\" \\\\ \\n \\t. */
        private String basicString() {
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length() || text.charAt(pos) == '\n') {
                    throw new BadValue("unclosed string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escape = pos < text.length() ? text.charAt(pos++) : ' ';
                switch (escape) {
                    case 't' -> out.append('\t');
                    case 'n' -> out.append('\n');
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    default -> throw new BadValue("bad escape \\" + escape);
                }
            }
        }

        /** Skips blanks and comments, and line breaks too when asked. */
        private void skipBlank(boolean newlines) {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == ' ' || c == '\t' || newlines && (c == '\r' || c == '\n')) {
                    pos++;
                } else if (c == '#') {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else {
                    return;
                }
            }
        }

        private boolean atEndOfLine() {
            return pos >= text.length() || text.charAt(pos) == '\n' || text.startsWith("\r\n", pos);
        }

        private void endOfLine() {
            skipBlank(false);
            if (!atEndOfLine()) {
                throw error("unexpected text");
            }
        }

        private IllegalStateException error(String message) {
            int line = 1;
            for (int i = 0; i < pos && i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalStateException("Cannot read " + source + " line " + line + ": " + message);
        }
    }
}
