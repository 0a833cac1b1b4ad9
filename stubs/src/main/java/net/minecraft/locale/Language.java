// Stand-in for Minecraft's net.minecraft.locale.Language (the en_us translations of every assets namespace).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Loaded on first use from every assets/<namespace>/lang/en_us.json on the class path. */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;

    private final Map<String, String> entries;
    private final java.util.Set<String> translatedNamespaces = new java.util.HashSet<>();

    private Language(Map<String, String> entries) {
        this.entries = entries;
        // A namespace counts as translated once any key names it as its second dot part
        // ("item.create.cogwheel" marks create), and that turns off the id-words fallback for it;
        // the game simply returns the key.
        entries.keySet().stream().map(key -> key.split("\\.", 3)).filter(parts -> parts.length == 3)
                .forEach(parts -> translatedNamespaces.add(parts[1]));
    }

    public static Language getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    // The translation, or the key itself when there is none. The stand-in ships no language files for
    // Minecraft and the other mods, so a name key of a namespace without one ("item.create.cogwheel")
    // reads as its id's words ("Cogwheel").
    public String getOrDefault(String key) {
        String translation = entries.get(key);
        if (translation != null) {
            return translation;
        }
        String[] parts = key.split("\\.", 3);
        if (parts.length == 3 && List.of("item", "block", "entity").contains(parts[0]) && !translatedNamespaces.contains(parts[1])) {
            return Stream.of(parts[2].split("[_.]")).filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(java.util.stream.Collectors.joining(" "));
        }
        return key;
    }

    // Each class-path root holding an assets folder: a directory, or a jar (scanned for lang files).
    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        try {
            // Merges the en_us files of every namespace on the class path into one map, a later
            // file overwriting earlier keys; the game's default language reads only Minecraft's
            // own file.
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces.toList()) {
                            Path file = namespace.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) {
                                try (InputStream input = Files.newInputStream(file)) {
                                    readInto(input, entries);
                                }
                            }
                        }
                    }
                } else if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        List<JarEntry> langFiles = jar.stream().filter(entry -> LANG_FILE.matcher(entry.getName()).matches()).toList();
                        for (JarEntry entry : langFiles) {
                            try (InputStream input = jar.getInputStream(entry)) {
                                readInto(input, entries);
                            }
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read the language files", exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException("Could not read the language files", exception);
        }
        return new Language(entries);
    }

    private static void readInto(InputStream input, Map<String, String> entries) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Values are kept as written; the game's loader also rewrites numeric format
                    // specifiers such as %d to %s, and fails on non-string values instead of
                    // skipping them.
                    entries.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}
