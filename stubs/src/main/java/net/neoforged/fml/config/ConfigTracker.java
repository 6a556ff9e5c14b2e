// Stand-in for FML (NeoForge 21.1): keeps the registered configs, reads/writes their TOML files, posts config events.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.slf4j.Logger;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<String, List<ModConfig>> byMod = new LinkedHashMap<>();

    private ConfigTracker() {
    }

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
        String fileName = container.getModId() + "-" + type.extension() + ".toml";
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        byMod.computeIfAbsent(container.getModId(), k -> new ArrayList<>()).add(config);
        return config;
    }

    List<ModConfig> configsOf(String modId) {
        return List.copyOf(byMod.getOrDefault(modId, List.of()));
    }

    /** Loads every config of the type from configDir (writing default files first), posting ModConfigEvent.Loading. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : List.copyOf(configs)) {
            if (config.getType() == type) {
                loadConfig(config, configDir.resolve(config.getFileName()), ModConfigEvent.Loading::new);
            }
        }
    }

    private static void loadConfig(ModConfig modConfig, Path path, Function<ModConfig, ModConfigEvent> eventConstructor) {
        IConfigSpec spec = modConfig.getSpec();
        CommentedConfig config;
        if (Files.notExists(path)) {
            config = spec.correct(TomlFormat.newConfig());
            write(config, path);
        } else {
            // a broken file throws (ParsingException) out of here
            config = TomlFormat.instance().createParser().parse(path, FileNotFoundAction.THROW_ERROR, StandardCharsets.UTF_8);
            if (!spec.isCorrect(config)) {
                LOGGER.warn("Configuration file {} is not correct. Correcting", path);
                config = spec.correct(config);
                write(config, path);
            }
        }
        // The file is read once: unlike FML, nothing watches it afterwards or posts
        // ModConfigEvent.Reloading when it changes on disk.
        spec.acceptConfig(config);
        modConfig.loadedPath = path;
        IEventBus bus = modConfig.getContainer().getEventBus();
        if (bus != null) {
            bus.post(eventConstructor.apply(modConfig));
        }
    }

    private static void write(CommentedConfig config, Path path) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, path, WritingMode.REPLACE, StandardCharsets.UTF_8);
    }
}
