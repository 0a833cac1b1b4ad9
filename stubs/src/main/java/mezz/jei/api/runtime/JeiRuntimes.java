// Stand-in for JEI's start-up (not part of JEI's API): the launcher calls start() when "jei" is listed as
// loaded. Like JEI, it finds the @JeiPlugin classes in the mod file (the class path entry holding
// META-INF/neoforge.mods.toml), constructs each and hands it the runtime; stop() withdraws the runtime.
package mezz.jei.api.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.mojang.logging.LogUtils;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.gui.recipes.RecipesGui;

import org.slf4j.Logger;

public final class JeiRuntimes {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String PLUGIN_DESCRIPTOR = "Lmezz/jei/api/JeiPlugin;";
    private static final List<IModPlugin> PLUGINS = new ArrayList<>();

    private JeiRuntimes() {
    }

    /** Constructs the mod's plugins and calls onRuntimeAvailable on each. */
    public static void start() {
        stop();
        ClassLoader classLoader = JeiRuntimes.class.getClassLoader();
        // Only the first neoforge.mods.toml found on the class path is used, so only that one mod
        // file is scanned for plugins, whereas JEI gathers @JeiPlugin classes from every loaded
        // mod.
        URL modsToml = classLoader.getResource(MODS_TOML);
        if (modsToml == null) {
            throw new IllegalStateException(MODS_TOML + " is not on the class path");
        }
        List<String> classNames = new ArrayList<>();
        forEachClass(modsToml, (className, bytes) -> {
            // A class is picked when its raw bytes contain the annotation's descriptor text, and
            // construct then checks the real annotation; JEI instead reads the annotated classes
            // from the mod loader's scan data.
            if (new String(bytes, StandardCharsets.ISO_8859_1).contains(PLUGIN_DESCRIPTOR)) {
                classNames.add(className);
            }
        });
        classNames.sort(null);
        for (String className : classNames) {
            IModPlugin plugin = construct(className, classLoader);
            if (plugin != null) {
                PLUGINS.add(plugin);
                LOGGER.info("JEI plugin {} ({})", plugin.getPluginUid(), className);
            }
        }
        IJeiRuntime runtime = new Runtime();
        for (IModPlugin plugin : PLUGINS) {
            // Only onRuntimeAvailable is called here; JEI first runs each plugin's registration
            // methods (categories, recipes and the like) before handing out the runtime.
            plugin.onRuntimeAvailable(runtime);
        }
    }

    /** Calls onRuntimeUnavailable on each started plugin. */
    public static void stop() {
        for (IModPlugin plugin : PLUGINS) {
            plugin.onRuntimeUnavailable();
        }
        PLUGINS.clear();
    }

    private static IModPlugin construct(String className, ClassLoader classLoader) {
        try {
            Class<?> type = Class.forName(className, false, classLoader);
            if (!type.isAnnotationPresent(JeiPlugin.class)) {
                return null;
            }
            if (!IModPlugin.class.isAssignableFrom(type)) {
                LOGGER.error("@JeiPlugin class {} does not implement IModPlugin", className);
                return null;
            }
            return (IModPlugin) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.error("Failed to load JEI plugin {}", className, exception);
            return null;
        }
    }

    private interface ClassVisitor {
        void visit(String className, byte[] bytes) throws IOException;
    }

    /** Visits each class of the class path entry (directory or jar) that holds the given resource. */
    private static void forEachClass(URL resource, ClassVisitor visitor) {
        try {
            if (resource.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) resource.openConnection()).getJarFileURL().toURI());
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                            try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
                                visitor.visit(name.substring(0, name.length() - 6).replace('/', '.'), in.readAllBytes());
                            }
                        }
                    }
                }
                return;
            }
            // <root>/META-INF/neoforge.mods.toml
            Path root = Path.of(resource.toURI()).getParent().getParent();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(path -> path.toString().endsWith(".class")).toList();
            }
            for (Path file : files) {
                String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                if (!relative.startsWith("META-INF/")) {
                    visitor.visit(relative.substring(0, relative.length() - 6).replace('/', '.'), Files.readAllBytes(file));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot scan the mod file of " + resource, exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException("Cannot scan the mod file of " + resource, exception);
        }
    }

    private static final class Runtime implements IJeiRuntime, IJeiHelpers, IFocusFactory {
        private final RecipesGui recipesGui = new RecipesGui();

        @Override
        public IRecipesGui getRecipesGui() {
            return recipesGui;
        }

        @Override
        public IJeiHelpers getJeiHelpers() {
            return this;
        }

        @Override
        public IFocusFactory getFocusFactory() {
            return this;
        }

        @Override
        public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
            if (!ingredientType.getIngredientClass().isInstance(ingredient)) {
                throw new IllegalArgumentException("Ingredient " + ingredient + " is not a " + ingredientType.getIngredientClass().getName());
            }
            return new Focus<>(role, new TypedIngredient<>(ingredientType, ingredient));
        }
    }

    private record TypedIngredient<V>(IIngredientType<V> type, V ingredient) implements ITypedIngredient<V> {
        @Override
        public IIngredientType<V> getType() {
            return type;
        }

        @Override
        public V getIngredient() {
            return ingredient;
        }
    }

    private record Focus<V>(RecipeIngredientRole role, ITypedIngredient<V> typedValue) implements IFocus<V> {
        @Override
        public ITypedIngredient<V> getTypedValue() {
            return typedValue;
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }
    }
}
