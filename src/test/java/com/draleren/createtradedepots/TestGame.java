package com.draleren.createtradedepots;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;

/**
 * Starts the game the way the README's start does, in the test's working directory (the game
 * folder), and feeds it the player's input lines.
 */
final class TestGame {
    static final Path GAME_DIR = Path.of("").toAbsolutePath();

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Main game;

    private TestGame(boolean jei) {
        game = Main.start(GAME_DIR, new PrintStream(output, true, StandardCharsets.UTF_8), jei);
    }

    private static boolean loaded;

    /**
     * A new world, then the start in this JVM. The first start in the JVM also clears the config and
     * default files, which the mod writes while it loads (once per process).
     */
    static TestGame fresh() {
        return fresh(false);
    }

    static TestGame fresh(boolean jei) {
        return fresh(jei, "");
    }

    /** As fresh(), the mod's common config starting from these lines when this is the JVM's first start. */
    static TestGame fresh(boolean jei, String commonConfig) {
        if (!loaded) {
            clean();
            try {
                Files.createDirectories(GAME_DIR.resolve("config"));
                Files.writeString(GAME_DIR.resolve("config/create_trade_depots-common.toml"), commonConfig);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            loaded = true;
        }
        delete(GAME_DIR.resolve("world"));
        return new TestGame(jei);
    }

    /** Runs the input lines and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            game.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Holds the first hotbar stack of the item, as the player would pick it. */
    String hold(String itemId) {
        for (int slot = 0; slot < 9; slot++) {
            if (net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(game.player().getInventory().getItem(slot).getItem()).toString().equals(itemId)) {
                return run("hold " + slot);
            }
        }
        throw new AssertionError("No " + itemId + " on the hotbar");
    }

    static void clean() {
        for (String folder : List.of("world", "config", "defaultconfigs")) {
            delete(GAME_DIR.resolve(folder));
        }
    }

    static void delete(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** A whole start in its own process, as the README runs it: the input on stdin; what it printed and logged. */
    static String process(String... lines) {
        try {
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Main.class.getName())
                    .directory(GAME_DIR.toFile())
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().write(String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IllegalStateException("The start failed:\n" + printed);
            }
            return printed;
        } catch (IOException | InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String read(String file) {
        try {
            return Files.readString(GAME_DIR.resolve(file));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** One block of a structure file: its position, block id and block-entity data (or null). */
    record StructureBlock(int x, int y, int z, String id, net.minecraft.nbt.CompoundTag nbt) {
    }

    /** Writes a structure in the vanilla format (gzip NBT: size, palette, blocks, no entities). */
    static void writeStructure(Path file, int sizeX, int sizeY, int sizeZ, List<StructureBlock> blocks) {
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("size", ints(sizeX, sizeY, sizeZ));
        List<String> ids = blocks.stream().map(StructureBlock::id).distinct().toList();
        net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
        for (String id : ids) {
            net.minecraft.nbt.CompoundTag state = new net.minecraft.nbt.CompoundTag();
            state.putString("Name", id);
            palette.add(state);
        }
        root.put("palette", palette);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (StructureBlock block : blocks) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.put("pos", ints(block.x(), block.y(), block.z()));
            tag.putInt("state", ids.indexOf(block.id()));
            if (block.nbt() != null) {
                tag.put("nbt", block.nbt());
            }
            list.add(tag);
        }
        root.put("blocks", list);
        root.put("entities", new net.minecraft.nbt.ListTag());
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(root, file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static net.minecraft.nbt.ListTag ints(int... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int value : values) {
            list.add(net.minecraft.nbt.IntTag.valueOf(value));
        }
        return list;
    }

    /** Replaces the `key = value` line of a config file. */
    static void setConfig(String file, String key, String value) {
        write(GAME_DIR.resolve("config").resolve(file), key, value);
    }

    static void write(Path path, String key, String value) {
        try {
            List<String> lines = Files.readAllLines(path).stream()
                    .map(line -> line.startsWith(key + " =") ? key + " = " + value : line)
                    .toList();
            Files.write(path, lines);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
