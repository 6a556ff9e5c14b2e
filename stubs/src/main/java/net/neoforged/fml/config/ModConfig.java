// Stand-in for FML (NeoForge 21.1): one registered config file of a mod (type, spec, file name, loaded path).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    Path loadedPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file the config was last loaded from; null before it is loaded. */
    public Path getFullPath() {
        return loadedPath;
    }

    ModContainer getContainer() {
        return container;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
