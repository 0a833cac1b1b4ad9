// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the data files on the class path (data/<ns>/<dir>/...).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;

public final class ResourceManager {
    private ResourceManager() {
    }

    /** Every data/<ns>/<directory>/<path><suffix> resource, keyed by ns:path (the suffix dropped), with its text. */
    public static Map<ResourceLocation, String> listResources(String directory, String suffix) {
        // Minecraft's ResourceManager is an interface whose listResources takes a predicate, keeps
        // the directory and suffix in each key and returns Resource objects, with pack order
        // deciding overlaps.
        Map<ResourceLocation, String> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = ResourceManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    try (ZipFile zip = new ZipFile(Path.of(((JarURLConnection) root.openConnection()).getJarFileURL().toURI()).toFile())) {
                        zip.stream().forEach(entry -> add(found, entry.getName(), directory, suffix, () -> {
                            try (InputStream input = zip.getInputStream(entry)) {
                                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                            }
                        }));
                    }
                } else {
                    Path dataRoot = Path.of(root.toURI());
                    try (Stream<Path> walk = Files.walk(dataRoot)) {
                        walk.filter(Files::isRegularFile).forEach(file -> add(found,
                                "data/" + dataRoot.relativize(file).toString().replace('\\', '/'), directory, suffix, () -> Files.readString(file)));
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Could not list data resources", exception);
        }
        return found;
    }

    private static void add(Map<ResourceLocation, String> found, String name, String directory, String suffix, TextReader reader) {
        String[] parts = name.split("/", 3);
        String prefix = directory + "/";
        if (parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(prefix) || !parts[2].endsWith(suffix)) {
            return;
        }
        String path = parts[2].substring(prefix.length(), parts[2].length() - suffix.length());
        try {
            found.put(ResourceLocation.fromNamespaceAndPath(parts[1], path), reader.read());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @FunctionalInterface
    private interface TextReader {
        String read() throws IOException;
    }
}
