// Stand-in for FML's mod loading: reads neoforge.mods.toml, builds the mod bus, constructs the @Mod
// class, registers the @EventBusSubscriber classes, and loads the registered configs.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.Toml;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a single mod from the class path it runs on; FML instead discovers every mod file and
 * gives each mod its own container.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private ModLoader() {
    }

    /**
     * Loads the mod of the first META-INF/neoforge.mods.toml on the class path (its first [[mods]]
     * entry): sets the game directory, lists the mod and otherLoadedModIds in ModList, builds the
     * mod bus, constructs the @Mod class and registers the mod's @EventBusSubscriber classes for
     * this dist. Configs are loaded afterwards by loadConfigs.
     */
    public static ModContainer loadMod(Path gameDir, Dist dist, Set<String> otherLoadedModIds) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = dist;
        ClassLoader classLoader = ModLoader.class.getClassLoader();
        URL modsToml = classLoader.getResource(MODS_TOML);
        if (modsToml == null) {
            throw new IllegalStateException(MODS_TOML + " is not on the class path");
        }
        Map<String, Object> toml = Toml.read(readText(modsToml), modsToml.toString());
        if (!(toml.get("mods[0].modId") instanceof String modId)) {
            throw new IllegalStateException(modsToml + " has no [[mods]] entry with a modId");
        }
        String version = toml.get("mods[0].version") instanceof String text ? text : "1";
        String displayName = toml.get("mods[0].displayName") instanceof String text ? text : modId;
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer(new ModInfo(modId, version, displayName), modBus);
        ModList.set(container, otherLoadedModIds);
        LOGGER.info("Loading mod {} ({}) version {} as {}", modId, displayName, version, dist);

        // Like FML, only the mod file (the class path entry holding the toml) is scanned; a class
        // is loaded only when its bytes name the annotation.
        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        forEachClass(modsToml, (className, bytes) -> {
            // Finds annotations by searching the class bytes, read as one char per byte, for the
            // descriptor text, where FML parses each class with ASM; a class that merely holds the
            // text also matches, so the annotation is checked again after loading.
            String constants = new String(bytes, StandardCharsets.ISO_8859_1);
            if (constants.contains(MOD_DESCRIPTOR)) {
                modClasses.add(className);
            }
            if (constants.contains(SUBSCRIBER_DESCRIPTOR)) {
                subscriberClasses.add(className);
            }
        });
        Class<?> modClass = null;
        for (String className : modClasses) {
            Class<?> candidate = load(className, classLoader);
            Mod mod = candidate.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = candidate;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") next to " + modsToml);
        }
        construct(modClass, modBus, container, dist);

        String modPackage = modClass.getPackageName() + ".";
        subscriberClasses.sort(Comparator.naturalOrder());
        for (String className : subscriberClasses) {
            // Only subscribers in the @Mod class's package or below it are registered; FML takes
            // every annotated class of the mod file whose modid matches.
            if (className.startsWith(modPackage)) {
                registerSubscriber(load(className, classLoader), modId, modBus, dist);
            }
        }
        return container;
    }

    /**
     * Loads each config the mod registered from FMLPaths.CONFIGDIR/<modid>-<type>.toml: writes the
     * defaults when the file is missing, else reads it (a missing or bad value takes its default,
     * and the file is then written again). CLIENT configs only on Dist.CLIENT; SERVER configs
     * (loaded with a world in the real game) are not loaded here.
     */
    public static void loadConfigs(ModContainer container, Dist dist) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER
                    || config.getType() == ModConfig.Type.CLIENT && !dist.isClient()) {
                continue;
            }
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            try {
                Map<String, Object> fileValues = Files.exists(file)
                        ? Toml.read(Files.readString(file), file.toString())
                        : null;
                if (config.getSpec().load(fileValues)) {
                    LOGGER.info(fileValues == null ? "Writing config {}" : "Correcting config {}", file);
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, config.getSpec().toToml());
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Cannot load config " + file, exception);
            }
        }
    }

    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container, Dist dist) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException("@Mod class " + modClass.getName() + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Types must match exactly; FML's container also accepts a parameter of type
            // FMLModContainer.
            if (types[i] == IEventBus.class) {
                arguments[i] = modBus;
            } else if (types[i] == ModContainer.class) {
                arguments[i] = container;
            } else if (types[i] == Dist.class) {
                arguments[i] = dist;
            } else {
                throw new IllegalStateException("@Mod class " + modClass.getName() + " constructor takes " + types[i].getName()
                        + "; only IEventBus, ModContainer and Dist can be given");
            }
        }
        try {
            constructor.newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Constructing mod " + container.getModId() + " failed", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct mod " + container.getModId(), exception);
        }
    }

    /** Each static @SubscribeEvent method goes on the mod bus when its event is an IModBusEvent, else on the game bus. */
    private static void registerSubscriber(Class<?> subscriber, String modId, IEventBus modBus, Dist dist) {
        EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
        if (annotation == null || !(annotation.modid().isEmpty() || annotation.modid().equals(modId))) {
            return;
        }
        if (annotation.value().length > 0 && !Arrays.asList(annotation.value()).contains(dist)) {
            return;
        }
        Method[] methods = subscriber.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            Class<?> eventType = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : Object.class;
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            bus.register(method);
            LOGGER.debug("Registered {}.{} on the {} bus", subscriber.getName(), method.getName(), bus == modBus ? "mod" : "game");
        }
    }

    private static Class<?> load(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Cannot load " + className, exception);
        }
    }

    private static String readText(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read " + url, exception);
        }
    }

    private interface ClassVisitor {
        void visit(String className, byte[] bytes);
    }

    /** Visits each class of the class path entry (directory or jar) that holds the given resource. */
    private static void forEachClass(URL modsToml, ClassVisitor visitor) {
        try {
            if (modsToml.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) modsToml.openConnection()).getJarFileURL().toURI());
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        String name = entry.getName();
                        if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")) {
                            try (InputStream in = zip.getInputStream(entry)) {
                                visitor.visit(name.substring(0, name.length() - 6).replace('/', '.'), in.readAllBytes());
                            }
                        }
                    }
                }
            } else {
                // <root>/META-INF/neoforge.mods.toml
                Path root = Path.of(modsToml.toURI()).getParent().getParent();
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(path -> path.toString().endsWith(".class")).toList();
                }
                for (Path file : files) {
                    String relative = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                    if (!relative.startsWith("META-INF/") && !relative.endsWith("module-info.class")) {
                        visitor.visit(relative.substring(0, relative.length() - 6).replace('/', '.'), Files.readAllBytes(file));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot scan the mod file of " + modsToml, exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException("Cannot scan the mod file of " + modsToml, exception);
        }
    }
}
