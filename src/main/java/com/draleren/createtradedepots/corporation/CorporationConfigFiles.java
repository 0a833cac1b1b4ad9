/*
 * Reads and writes a small TOML-style corporation catalog in two places: a shared template under
 * defaultconfigs and a per-world copy under the world's serverconfig folder. Each load first makes
 * sure the file exists. The template is created from the bundled defaults or topped up with any
 * bundled corporation whose id it lacks, and a missing world file is seeded from the template. A
 * line parser groups key = value lines under each [[corporations]] header, and each group is
 * validated into a Corporation, with invalid groups skipped and logged. The result carries a
 * fingerprint so callers can tell when either the content or the file's timestamp changed.
 */
package com.draleren.createtradedepots.corporation;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class CorporationConfigFiles {
    /**
     * Relative path, so it resolves against the process working directory, not the world folder.
     */
    private static final Path TEMPLATE_CONFIG_PATH = Path.of(
            "defaultconfigs",
            "create_trade_depots",
            "corporations.toml"
    );
    /**
     * Resolved under the world root by worldConfigPath, which gives each save its own catalog.
     */
    private static final Path WORLD_CONFIG_RELATIVE_PATH = Path.of(
            "serverconfig",
            "create_trade_depots",
            "corporations.toml"
    );
    /**
     * Matches one double-quoted string and captures its inner text; a backslash consumes the next
     * character, so \" does not end the string. Used with matches() for single values and with
     * find() for list items.
     */
    private static final Pattern STRING_VALUE = Pattern.compile("\"((?:\\\\.|[^\"])*)\"");
    /**
     * The sixteen accepted color names; parseCorporation drops any entry whose lowercased primary
     * or secondary color is not in this set.
     */
    private static final Set<String> DYE_COLORS = Set.of(
            "white",
            "orange",
            "magenta",
            "light_blue",
            "yellow",
            "lime",
            "pink",
            "gray",
            "light_gray",
            "cyan",
            "purple",
            "blue",
            "brown",
            "green",
            "red",
            "black"
    );

    private CorporationConfigFiles() {
    }

    public static Path configPath() {
        return TEMPLATE_CONFIG_PATH;
    }

    public static Path worldConfigPath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(WORLD_CONFIG_RELATIVE_PATH);
    }

    /**
     * An existing template is only topped up, never rewritten; otherwise the full bundled catalog
     * is written. IO failures are logged rather than thrown, so loading can still go on and fall
     * back later.
     */
    public static void ensureDefaultConfigAvailable() {
        if (Files.exists(TEMPLATE_CONFIG_PATH)) {
            ensureBundledDefaultCorporationsPresent();
            return;
        }

        try {
            Files.createDirectories(TEMPLATE_CONFIG_PATH.getParent());
            Files.writeString(TEMPLATE_CONFIG_PATH, defaultToml(), StandardCharsets.UTF_8);
            CreateTradeDepots.LOGGER.info("Created default corporation template config at {}.", TEMPLATE_CONFIG_PATH.toAbsolutePath());
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not create default corporation template config at {}.", TEMPLATE_CONFIG_PATH.toAbsolutePath(), exception);
        }
    }

    /**
     * Compares by corporation id only, so an edited bundled entry is left as the user wrote it,
     * and only absent ids are appended. Example: a file holding only draleren_mechanics gets a
     * blackline_salvage block added. Because parse returns the bundled defaults when the file has
     * no valid entry, an empty or fully broken file gets no additions here.
     */
    private static void ensureBundledDefaultCorporationsPresent() {
        try {
            List<String> lines = Files.readAllLines(TEMPLATE_CONFIG_PATH, StandardCharsets.UTF_8);
            List<Corporation> configured = parse(lines, TEMPLATE_CONFIG_PATH);
            Set<ResourceLocation> configuredIds = configured.stream()
                    .map(Corporation::corpId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            StringBuilder additions = new StringBuilder();
            for (Corporation corporation : defaultCorporations()) {
                if (!configuredIds.contains(corporation.corpId())) {
                    appendCorporation(additions, corporation);
                }
            }

            // Returning early leaves the file untouched, so its modified time, and with it the
            // load fingerprint, stays the same.
            if (additions.isEmpty()) {
                return;
            }

            // The leading line separator keeps the first appended header off the last existing
            // line when the file does not end with a newline.
            Files.writeString(
                    TEMPLATE_CONFIG_PATH,
                    System.lineSeparator() + additions,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND
            );
            CreateTradeDepots.LOGGER.info("Added missing bundled corporation defaults to {}.", TEMPLATE_CONFIG_PATH.toAbsolutePath());
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not update corporation template config at {}.", TEMPLATE_CONFIG_PATH.toAbsolutePath(), exception);
        }
    }

    /**
     * An existing world file is never overwritten, so per-world edits persist. The template is
     * copied only when the world file is first created, so later template edits do not reach
     * worlds that already have a file.
     */
    public static void ensureWorldConfigAvailable(MinecraftServer server) {
        ensureDefaultConfigAvailable();
        Path worldConfigPath = worldConfigPath(server);
        if (Files.exists(worldConfigPath)) {
            return;
        }

        try {
            Files.createDirectories(worldConfigPath.getParent());
            // The template can still be missing if creating it failed above; in that case the
            // bundled defaults are written directly.
            if (Files.exists(TEMPLATE_CONFIG_PATH)) {
                Files.copy(TEMPLATE_CONFIG_PATH, worldConfigPath);
            } else {
                Files.writeString(worldConfigPath, defaultToml(), StandardCharsets.UTF_8);
            }
            CreateTradeDepots.LOGGER.info("Created world corporation config at {}.", worldConfigPath.toAbsolutePath());
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not create world corporation config at {}.", worldConfigPath.toAbsolutePath(), exception);
        }
    }

    /**
     * Template-only load, independent of any world; CorporationRegistry reads through this.
     */
    public static LoadedCorporations load() {
        ensureDefaultConfigAvailable();
        return load(TEMPLATE_CONFIG_PATH, "template");
    }

    public static LoadedCorporations load(MinecraftServer server) {
        ensureWorldConfigAvailable(server);
        return load(worldConfigPath(server), "world");
    }

    /**
     * A read failure returns the bundled defaults with their list hash as the fingerprint, so
     * callers always get a usable catalog.
     */
    private static LoadedCorporations load(Path path, String label) {
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            List<Corporation> corporations = parse(lines, path);
            long modified = Files.getLastModifiedTime(path).toMillis();
            // Combines parsed content and file timestamp so either change is detected.
            int fingerprint = 31 * corporations.hashCode() + Long.hashCode(modified);
            return new LoadedCorporations(corporations, fingerprint);
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not read {} corporation config at {}; using bundled defaults.", label, path.toAbsolutePath(), exception);
            List<Corporation> defaults = defaultCorporations();
            return new LoadedCorporations(defaults, defaults.hashCode());
        }
    }

    /**
     * Builds a new list on every call. It serves as the fallback for parse and load, as the source
     * for a freshly written template, and as the lookup behind
     * CorporationRegistry.defaultCorporation.
     */
    public static List<Corporation> defaultCorporations() {
        return List.of(
                corporation(
                        id("draleren_mechanics"),
                        "Draleren Mechanics",
                        "S-Mech",
                        id("corporation/s_mech"),
                        "gray",
                        "orange",
                        "Industrial mining and machinery contracts for heavy frontier builds.",
                        List.of("salvage", "items"),
                        List.of("New Hire", "Shift Lead", "Foreman", "Chief Engineer")
                ),
                corporation(
                        id("blackline_salvage"),
                        "Blackline Salvage",
                        "Blackline",
                        id("corporation/blackline_salvage"),
                        "black",
                        "white",
                        "High-contrast salvage contracts for stripped wrecks, parts recovery, and hard frontier cleanup.",
                        List.of("salvage"),
                        List.of("Runner", "Stripper", "Recovery Lead", "Line Chief")
                )
        );
    }

    /**
     * Lines before the first header, and lines with no '=' or with '=' as their first character,
     * are ignored. Keys are lowercased and values keep their raw text, quotes included. A repeated
     * key within one entry overwrites the earlier value.
     */
    private static List<Corporation> parse(List<String> lines, Path path) {
        List<Map<String, String>> entries = new ArrayList<>();
        Map<String, String> current = null;
        for (String rawLine : lines) {
            // Comments are stripped before trimming, so a trailing # note after a value is dropped
            // while a # inside quotes is kept.
            String line = stripComment(rawLine).trim();
            if (line.isBlank()) {
                continue;
            }
            // The header must match exactly after trimming. For example, "[[ corporations ]]" is
            // not recognised, and the lines after it are added to the previous entry or dropped if
            // there is none.
            if ("[[corporations]]".equals(line)) {
                current = new LinkedHashMap<>();
                entries.add(current);
                continue;
            }
            if (current == null) {
                continue;
            }

            int separator = line.indexOf('=');
            if (separator <= 0) {
                continue;
            }

            String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(separator + 1).trim();
            current.put(key, value);
        }

        List<Corporation> corporations = new ArrayList<>();
        for (Map<String, String> entry : entries) {
            parseCorporation(entry).ifPresent(corporations::add);
        }

        // Falling back keeps the catalog from ever being empty.
        if (corporations.isEmpty()) {
            CreateTradeDepots.LOGGER.warn("Corporation config at {} has no valid corporations; using bundled defaults.", path.toAbsolutePath());
            return defaultCorporations();
        }

        return List.copyOf(corporations);
    }

    /**
     * Any RuntimeException, including one from ResourceLocation.parse on a malformed id or logo,
     * drops only this entry.
     */
    private static Optional<Corporation> parseCorporation(Map<String, String> fields) {
        try {
            ResourceLocation corpId = ResourceLocation.parse(requiredString(fields, "id"));
            // Colors are lowercased before the check, so "Gray" is accepted and stored as "gray".
            String primaryColor = requiredString(fields, "primary").toLowerCase(Locale.ROOT);
            String secondaryColor = requiredString(fields, "secondary").toLowerCase(Locale.ROOT);
            if (!DYE_COLORS.contains(primaryColor) || !DYE_COLORS.contains(secondaryColor)) {
                throw new IllegalArgumentException("Invalid corporation dye color");
            }

            return Optional.of(corporation(
                    corpId,
                    requiredString(fields, "name"),
                    requiredString(fields, "short"),
                    ResourceLocation.parse(requiredString(fields, "logo")),
                    primaryColor,
                    secondaryColor,
                    requiredString(fields, "description"),
                    themes(fields),
                    requiredList(fields, "ranks")
            ));
        } catch (RuntimeException exception) {
            CreateTradeDepots.LOGGER.warn("Ignoring invalid corporation config entry: {}", fields, exception);
            return Optional.empty();
        }
    }

    private static Corporation corporation(
            ResourceLocation corpId,
            String name,
            String shortName,
            ResourceLocation logoId,
            String primaryColor,
            String secondaryColor,
            String description,
            List<String> contractThemes,
            List<String> ranks
    ) {
        return new Corporation(
                corpId,
                Component.literal(name),
                shortName,
                logoId,
                primaryColor,
                secondaryColor,
                Component.literal(description),
                contractThemes,
                ranks
        );
    }

    /**
     * The whole value must be one quoted string. name = "Acme" yields Acme, but name = Acme, or a
     * quoted string followed by extra text, throws. A quoted empty string "" passes, since only a
     * blank raw value is rejected.
     */
    private static String requiredString(Map<String, String> fields, String key) {
        String rawValue = fields.get(key);
        if (rawValue == null || rawValue.isBlank()) {
            throw new IllegalArgumentException("Missing corporation field: " + key);
        }

        Matcher matcher = STRING_VALUE.matcher(rawValue);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Corporation field must be a quoted string: " + key);
        }

        return unescape(matcher.group(1));
    }

    /**
     * Only quoted items between the brackets are collected, and unquoted text is skipped. For
     * example, ["a", b, "c"] gives [a, c]. The list must sit on one line because the parser works
     * line by line. An empty list throws.
     */
    private static List<String> requiredList(Map<String, String> fields, String key) {
        String rawValue = fields.get(key);
        if (rawValue == null || rawValue.isBlank() || !rawValue.startsWith("[") || !rawValue.endsWith("]")) {
            throw new IllegalArgumentException("Missing corporation string list field: " + key);
        }

        List<String> values = new ArrayList<>();
        Matcher matcher = STRING_VALUE.matcher(rawValue.substring(1, rawValue.length() - 1));
        while (matcher.find()) {
            values.add(unescape(matcher.group(1)));
        }

        if (values.isEmpty()) {
            throw new IllegalArgumentException("Corporation list field must not be empty: " + key);
        }
        return List.copyOf(values);
    }

    /**
     * A themes list takes precedence over a single theme string; both are lowercased. If a themes
     * key is present but invalid, this throws instead of trying theme.
     */
    private static List<String> themes(Map<String, String> fields) {
        if (fields.containsKey("themes")) {
            return requiredList(fields, "themes").stream()
                    .map(theme -> theme.toLowerCase(Locale.ROOT))
                    .toList();
        }
        if (fields.containsKey("theme")) {
            return List.of(requiredString(fields, "theme").toLowerCase(Locale.ROOT));
        }
        throw new IllegalArgumentException("Missing corporation field: themes");
    }

    /**
     * Tracks quote state so a # inside a string is kept, and a backslash skips the next character
     * so \" does not toggle that state. Example: name = "A#1" # x becomes name = "A#1" followed by
     * a trailing space.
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

    /**
     * Header comments are followed by one block per bundled corporation.
     */
    private static String defaultToml() {
        StringBuilder builder = new StringBuilder();
        builder.append("# Create: Trade Depots corporation catalog.\n");
        builder.append("# Configured corporations are active for new worlds, new depot placement, and future generation.\n");
        builder.append("# If an existing world already knows a corp id and that id is removed here, the old corp is retired, not deleted.\n\n");
        builder.append("# Available themes: salvage, items.\n");
        builder.append("# Themes mark a corporation's main contract types and will later help sort foundation/schematic pools.\n");
        builder.append("# Active V1 depot schematic path: config/create_trade_depots/schematics/<theme>/depot/<name>.nbt\n\n");
        for (Corporation corporation : defaultCorporations()) {
            appendCorporation(builder, corporation);
        }
        return builder.toString();
    }

    /**
     * Writes the same keys parse reads back, with themes always written in plural list form.
     * Display name and description are written through getString, so only their plain text is
     * stored.
     */
    private static void appendCorporation(StringBuilder builder, Corporation corporation) {
        builder.append("[[corporations]]\n");
        builder.append("id = \"").append(escape(corporation.corpId().toString())).append("\"\n");
        builder.append("name = \"").append(escape(corporation.displayName().getString())).append("\"\n");
        builder.append("short = \"").append(escape(corporation.shortName())).append("\"\n");
        builder.append("logo = \"").append(escape(corporation.logoId().toString())).append("\"\n");
        builder.append("primary = \"").append(escape(corporation.primaryColor())).append("\"\n");
        builder.append("secondary = \"").append(escape(corporation.secondaryColor())).append("\"\n");
        builder.append("themes = ");
        appendStringList(builder, corporation.contractThemes());
        builder.append("\n");
        builder.append("description = \"").append(escape(corporation.description().getString())).append("\"\n");
        builder.append("ranks = ");
        appendStringList(builder, corporation.rankNames());
        builder.append("\n\n");
    }

    private static void appendStringList(StringBuilder builder, List<String> values) {
        builder.append("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('"').append(escape(values.get(i))).append('"');
        }
        builder.append("]");
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Example: a"b becomes a\"b.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String unescape(String value) {
        return value.replace("\\\"", "\"").replace("\\\\", "\\");
    }

    /**
     * Every bundled id and logo uses the create_trade_depots namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create_trade_depots", path);
    }

    /**
     * CorporationRegistry compares the fingerprint against the last one it saw to decide whether
     * to rebuild its map.
     */
    public record LoadedCorporations(Collection<Corporation> corporations, int fingerprint) {
    }
}
