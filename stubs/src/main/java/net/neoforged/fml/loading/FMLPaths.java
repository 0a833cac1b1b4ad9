// Stand-in for FML's net.neoforged.fml.loading.FMLPaths (the game directory and the folders under it).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    static {
        loadAbsolutePaths(Path.of(""));
    }

    /** Sets the game directory (at first the working directory); the others lie under it. */
    public static void loadAbsolutePaths(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths entry : values()) {
            entry.path = root.resolve(entry.relative);
        }
    }

    public Path get() {
        return path;
    }
}
