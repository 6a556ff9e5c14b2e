// Stand-in for FML (NeoForge 21.1): the game directory and the config directory under it.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets every path under the given game directory (the launcher calls this); creates the config directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        Path base = gameDir.toAbsolutePath().normalize();
        for (FMLPaths p : values()) {
            p.absolute = p.relative.isEmpty() ? base : base.resolve(p.relative);
        }
        try {
            Files.createDirectories(CONFIGDIR.absolute);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The absolute path; before loadAbsolutePaths it is relative to the working directory, as the game's default. */
    public Path get() {
        return absolute != null ? absolute : Path.of(relative).toAbsolutePath().normalize();
    }
}
