/*
 * Reads a per-theme item contract table written in a small TOML-like format and turns it into item
 * contract definitions. loadDefinitions makes sure default tables exist, normalizes the theme to a
 * file-safe name, reads the file line by line, and drops ids not found in the item registry;
 * tableSummary reruns the same load to count what survived. Parsing accepts two layouts: [[items]]
 * tables with item and complexity keys, and complexity_1 to complexity_3 lists of quoted ids. A
 * bad row is logged and skipped rather than failing the whole table.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ItemContractTableManager {
    /**
     * Matches a double-quoted string whose inner text may hold backslash escapes; group 1 is the
     * inner text, still escaped. It is used with matches(), so a field value must be exactly one
     * quoted string and nothing else.
     */
    private static final Pattern STRING_VALUE = Pattern.compile("\"((?:\\\\.|[^\"])*)\"");
    /**
     * Same shape as STRING_VALUE but used with find(), so each quoted id on a list line is picked
     * out in turn.
     */
    private static final Pattern QUOTED_STRING = Pattern.compile("\"((?:\\\\.|[^\"])*)\"");
    /**
     * Only complexity_1, complexity_2 and complexity_3 qualify, and the digit becomes the
     * complexity for every id in that list.
     */
    private static final Pattern COMPLEXITY_LIST_KEY = Pattern.compile("complexity_([1-3])");

    private ItemContractTableManager() {
    }

    public static List<ItemContractDefinition> loadDefinitions(String theme) {
        ItemContractTableFiles.ensureDefaultTablesAvailable();
        String normalizedTheme = normalizeTheme(theme);
        Path path = ItemContractTableFiles.tablePath(normalizedTheme);
        List<ItemContractDefinition> definitions = new ArrayList<>();

        for (ItemContractTableEntry entry : loadEntries(normalizedTheme, path)) {
            // The item registry gives back air for an id it does not know, so air is the signal
            // for an unknown item here.
            Item item = BuiltInRegistries.ITEM.get(entry.itemId());
            if (item == Items.AIR) {
                CreateTradeDepots.LOGGER.warn("Skipping unknown item contract id {} in {}.", entry.itemId(), path.toAbsolutePath());
                continue;
            }

            definitions.add(new ItemContractDefinition(
                normalizedTheme,
                entry.itemId(),
                item,
                entry.complexityRating()
            ));
        }

        return List.copyOf(definitions);
    }

    public static TableSummary tableSummary(String theme) {
        String normalizedTheme = normalizeTheme(theme);
        Path path = ItemContractTableFiles.tablePath(normalizedTheme);
        // Goes through the full load, so the count leaves out rows that failed to parse and ids
        // that are not registered; passing the already normalized theme gives the same string,
        // because normalizing it again changes nothing.
        List<ItemContractDefinition> definitions = loadDefinitions(normalizedTheme);
        return new TableSummary(normalizedTheme, path, definitions.size());
    }

    private static List<ItemContractTableEntry> loadEntries(String theme, Path path) {
        // A missing table yields no entries rather than an error.
        if (!Files.exists(path)) {
            return List.of();
        }

        try {
            return parse(theme, path, Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not read item contract table at {}.", path.toAbsolutePath(), exception);
            return List.of();
        }
    }

    private static List<ItemContractTableEntry> parse(String theme, Path path, List<String> lines) {
        List<Map<String, String>> entries = new ArrayList<>();
        List<ItemContractTableEntry> parsed = new ArrayList<>();
        Map<String, String> current = null;
        // Holds 1 to 3 while a complexity list opened with [ has not yet seen its closing ], and 0
        // otherwise.
        int activeComplexityList = 0;

        for (String rawLine : lines) {
            String line = stripComment(rawLine).trim();
            if (line.isBlank()) {
                continue;
            }

            // Continuation lines of a multi-line complexity_N list until the closing bracket.
            if (activeComplexityList > 0) {
                parseListValues(theme, path, activeComplexityList, line, parsed);
                // Any ] on the line ends the list, and ids before it on the same line were already
                // taken by the call above.
                if (line.contains("]")) {
                    activeComplexityList = 0;
                }
                continue;
            }

            // Each [[items]] header starts a fresh table; key lines before the first header have
            // no table to go into and are dropped.
            if ("[[items]]".equals(line)) {
                current = new LinkedHashMap<>();
                entries.add(current);
                continue;
            }

            int separator = line.indexOf('=');
            // Skips lines with no = and lines that start with it, since neither has a key.
            if (separator <= 0) {
                continue;
            }

            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            Matcher listMatcher = COMPLEXITY_LIST_KEY.matcher(key);
            if (listMatcher.matches()) {
                // Clearing current stops later key lines from landing in an [[items]] table that
                // came before the list. For example, complexity_2 = ["minecraft:stone", adds stone
                // at rating 2 right away and keeps the list open for the following lines.
                current = null;
                activeComplexityList = Integer.parseInt(listMatcher.group(1));
                parseListValues(theme, path, activeComplexityList, value, parsed);
                if (value.contains("]")) {
                    activeComplexityList = 0;
                }
                continue;
            }

            if (current == null) {
                continue;
            }

            current.put(key, value);
        }

        // Table entries are converted only after the whole file is read, so in the result every
        // list id comes before every [[items]] entry, whatever their order in the file.
        for (Map<String, String> entry : entries) {
            parseEntry(theme, path, entry).ifPresent(parsed::add);
        }

        return List.copyOf(parsed);
    }

    private static void parseListValues(String theme, Path path, int complexity, String value, List<ItemContractTableEntry> parsed) {
        // A ] that appears before a [ on the same row, as in ] [, rejects the whole row.
        if (value.indexOf('[') >= 0 && value.indexOf(']') >= 0 && value.indexOf('[') > value.indexOf(']')) {
            CreateTradeDepots.LOGGER.warn("Skipping invalid {} item contract list row in {}: {}", theme, path.toAbsolutePath(), value);
            return;
        }

        Matcher matcher = QUOTED_STRING.matcher(value);
        while (matcher.find()) {
            try {
                // An id that ResourceLocation.parse rejects throws, and it is logged and skipped;
                // the other ids on the line are still added.
                parsed.add(new ItemContractTableEntry(ResourceLocation.parse(unescape(matcher.group(1))), complexity));
            } catch (RuntimeException exception) {
                CreateTradeDepots.LOGGER.warn("Skipping invalid {} item contract id in {}: {}", theme, path.toAbsolutePath(), matcher.group(1), exception);
            }
        }
    }

    /**
     * Both item and complexity must be present and valid, and an exception from either one turns
     * the whole table into a logged skip.
     */
    private static Optional<ItemContractTableEntry> parseEntry(String theme, Path path, Map<String, String> fields) {
        try {
            ResourceLocation itemId = ResourceLocation.parse(requiredString(fields, "item"));
            int complexity = requiredRating(fields, "complexity");
            return Optional.of(new ItemContractTableEntry(itemId, complexity));
        } catch (RuntimeException exception) {
            CreateTradeDepots.LOGGER.warn("Skipping invalid {} item contract row in {}: {}", theme, path.toAbsolutePath(), fields, exception);
            return Optional.empty();
        }
    }

    private static String requiredString(Map<String, String> fields, String key) {
        String rawValue = fields.get(key);
        if (rawValue == null || rawValue.isBlank()) {
            throw new IllegalArgumentException("Missing item contract field: " + key);
        }

        Matcher matcher = STRING_VALUE.matcher(rawValue);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Item contract field must be a quoted string: " + key);
        }

        return unescape(matcher.group(1));
    }

    private static int requiredRating(Map<String, String> fields, String key) {
        String rawValue = fields.get(key);
        if (rawValue == null || rawValue.isBlank()) {
            throw new IllegalArgumentException("Missing item contract rating: " + key);
        }

        // A quoted number such as "2", or a decimal, makes parseInt throw NumberFormatException,
        // which parseEntry catches just like the range error below.
        int value = Integer.parseInt(rawValue);
        if (value < 1 || value > 3) {
            throw new IllegalArgumentException("Item contract rating must be 1..3: " + key);
        }
        return value;
    }

    /**
     * Cuts the line at the first # that lies outside double quotes. A backslash skips the next
     * character, so an escaped quote does not flip the string state; for example, item = "a#b" #
     * note becomes item = "a#b" plus a trailing space.
     */
    private static String stripComment(String line) {
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < line.length(); i++) {
            char character = line.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }

            if (character == '\\') {
                escaped = true;
                continue;
            }

            if (character == '"') {
                inString = !inString;
                continue;
            }

            if (character == '#' && !inString) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String normalizeTheme(String theme) {
        // Lowercases the theme and replaces each character outside a-z, 0-9, underscore and hyphen
        // with an underscore, so Deep Sea becomes deep_sea; a null theme throws
        // NullPointerException.
        return theme.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    private static String unescape(String value) {
        // Only two escapes are undone: backslash-quote becomes a quote, and a double backslash
        // becomes one backslash; any other backslash sequence stays as written.
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Holds the theme and path used for the load, with the number of definitions that survived
     * parsing and the registry check.
     */
    public record TableSummary(String theme, Path path, int validDefinitionCount) {
    }
}
