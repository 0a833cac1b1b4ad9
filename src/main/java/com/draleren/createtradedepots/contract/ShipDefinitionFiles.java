/*
 * Finds reusable ship descriptors on disk and turns them into ShipDefinition records.
 * definitions() prepares the ship directory and default assets, then lists its .json files. It
 * keeps each one that has a same-named .excraft beside it and parses cleanly, and sorts them by
 * id. definition(fileName) searches that list by blueprint filename and, failing that, tries a
 * descriptor in the legacy wrecks directory. Failures are logged and become an empty list or an
 * empty Optional instead of exceptions.
 */
package com.draleren.createtradedepots.contract;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.DefaultRuntimeAssets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public final class ShipDefinitionFiles {
    /**
     * Both directories are relative to the working directory; SalvageWreckConfig also reads its
     * config from the legacy one.
     */
    private static final Path SHIP_DIRECTORY = Path.of("config", "create_trade_depots", "schematics", "ships");
    private static final Path LEGACY_WRECK_DIRECTORY = Path.of("config", "create_trade_depots", "schematics", "wrecks");

    private ShipDefinitionFiles() {
    }

    public static Path shipDirectory() {
        return SHIP_DIRECTORY;
    }

    public static Path legacyWreckDirectory() {
        return LEGACY_WRECK_DIRECTORY;
    }

    /**
     * Runs before every scan in definitions. An I/O failure is only logged, so the listing that
     * follows reports its own error if the directory is still missing.
     */
    public static void ensureFilesAvailable() {
        try {
            Files.createDirectories(SHIP_DIRECTORY);
            DefaultRuntimeAssets.ensureShipAssetsAvailable();
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not prepare reusable ship definitions at {}.", SHIP_DIRECTORY.toAbsolutePath(), exception);
        }
    }

    public static List<ShipDefinition> definitions() {
        ensureFilesAvailable();
        // Files.list is not recursive, so descriptors in subfolders are ignored;
        // try-with-resources closes the stream.
        try (Stream<Path> files = Files.list(SHIP_DIRECTORY)) {
            // Only names ending exactly in '.json' are used. A bad descriptor drops out through
            // its empty Optional instead of aborting the scan, and the result is sorted by id
            // ignoring case.
            return files
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .map(ShipDefinitionFiles::loadDefinition)
                    .flatMap(Optional::stream)
                    .sorted(Comparator.comparing(ShipDefinition::id, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Could not scan ship definitions at {}.", SHIP_DIRECTORY.toAbsolutePath(), exception);
            return List.of();
        }
    }

    /**
     * Matches the exact, case-sensitive filename and takes the first match in the id-sorted list.
     * A null name matches nothing here and is then rejected by the filename check.
     */
    public static Optional<ShipDefinition> definition(String fileName) {
        Optional<ShipDefinition> ship = definitions().stream()
                .filter(definition -> definition.fileName().equals(fileName))
                .findFirst();
        if (ship.isPresent()) {
            return ship;
        }
        // Reached only when no current ship matches. The name must end in .excraft and contain no
        // slash or backslash before it is resolved into a path.
        if (!isSafeBlueprintFileName(fileName)) {
            CreateTradeDepots.LOGGER.warn("Ignoring malformed saved salvage asset filename {}.", fileName);
            return Optional.empty();
        }
        // For example 'hull.excraft' becomes wrecks/hull.json; the suffix is always present here
        // because the check above required it.
        Path legacyDescriptor = LEGACY_WRECK_DIRECTORY.resolve(fileName.replaceFirst("\\.excraft$", ".json"));
        // loadDefinition still requires wrecks/hull.excraft beside the descriptor.
        Optional<ShipDefinition> legacy = loadDefinition(legacyDescriptor);
        legacy.ifPresent(ignored -> CreateTradeDepots.LOGGER.warn(
                "Resolved saved salvage contract asset {} from legacy wrecks. Move reusable base ships to {}.",
                fileName,
                SHIP_DIRECTORY.toAbsolutePath()
        ));
        return legacy;
    }

    /**
     * Rejects null, other extensions and any path separator, so the name resolves to a direct
     * child of the wrecks directory.
     */
    private static boolean isSafeBlueprintFileName(String fileName) {
        return fileName != null
                && fileName.endsWith(".excraft")
                && !fileName.contains("/")
                && !fileName.contains("\\");
    }

    /**
     * The id and the stored fileName both come from the descriptor's base name: ships/hull.json
     * gives id 'hull' and fileName 'hull.excraft'.
     */
    private static Optional<ShipDefinition> loadDefinition(Path jsonPath) {
        String baseName = jsonPath.getFileName().toString().replaceFirst("\\.json$", "");
        Path excraft = jsonPath.resolveSibling(baseName + ".excraft");
        // A descriptor without its blueprint is skipped before its JSON is read.
        if (!Files.isRegularFile(excraft)) {
            CreateTradeDepots.LOGGER.warn("Skipping ship descriptor without matching .excraft: {}.", jsonPath.toAbsolutePath());
            return Optional.empty();
        }
        try {
            // A parse error, a root that is not an object or a wrongly typed field throws here or
            // below. The catch at the end handles it, skipping only this descriptor.
            JsonObject json = JsonParser.parseString(Files.readString(jsonPath, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing size means 1, and other values are clamped into 1..3, so 5 becomes 3 and 0
            // becomes 1.
            int size = Math.max(1, Math.min(3, intValue(json, "size", 1)));
            // 'name' wins over 'title'; with neither key, get returns null and the base name is
            // used.
            String name = componentText(json.has("name") ? json.get("name") : json.get("title"), baseName);
            String shortDescription = componentText(json.get("short_description"), "");
            // The long description falls back to the short one.
            String longDescription = componentText(json.get("long_description"), shortDescription);
            return Optional.of(new ShipDefinition(
                    baseName,
                    name,
                    shortDescription,
                    longDescription,
                    size,
                    deploymentHeight(json),
                    excraft,
                    baseName + ".excraft"
            ));
        } catch (RuntimeException | IOException exception) {
            CreateTradeDepots.LOGGER.warn("Skipping invalid ship descriptor {}.", jsonPath.toAbsolutePath(), exception);
            return Optional.empty();
        }
    }

    /**
     * Reads 'deployment', else 'placement', but only when the value is a JSON object; otherwise an
     * empty object leads to the 'ground' default.
     */
    private static ShipDefinition.DeploymentHeight deploymentHeight(JsonObject json) {
        JsonObject deployment = json.has("deployment") && json.get("deployment").isJsonObject()
                ? json.getAsJsonObject("deployment")
                : json.has("placement") && json.get("placement").isJsonObject()
                        ? json.getAsJsonObject("placement")
                        : new JsonObject();
        // 'default_height' wins over 'height' when both are present.
        String key = deployment.has("default_height") ? "default_height" : "height";
        try {
            // Matching ignores case, so 'low' gives LOW; an unknown name such as 'orbit' falls
            // back to GROUND.
            return ShipDefinition.DeploymentHeight.valueOf(stringValue(deployment, key, "ground").toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return ShipDefinition.DeploymentHeight.GROUND;
        }
    }

    /**
     * getAsInt throws for non-numeric values, and loadDefinition turns that into a skipped
     * descriptor.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    /**
     * Flattens a text value into a plain string. Primitives are used as they are, and objects give
     * their 'text' value, else their 'translate' key string. Arrays concatenate their parts
     * recursively; anything else gives the fallback.
     */
    private static String componentText(JsonElement element, String fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("text")) {
                return object.get("text").getAsString();
            }
            if (object.has("translate")) {
                return object.get("translate").getAsString();
            }
        }
        if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (JsonElement child : element.getAsJsonArray()) {
                builder.append(componentText(child, ""));
            }
            // An array whose parts all yield nothing, such as [{}], returns the fallback.
            return builder.isEmpty() ? fallback : builder.toString();
        }
        return fallback;
    }
}
