// Stand-in for FML (NeoForge 21.1): the list of loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Set<String> loadedIds = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loadedIds.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Launcher: adds a constructed mod (its id counts as loaded). */
    public void addMod(ModContainer container) {
        containers.put(container.getModId(), container);
        loadedIds.add(container.getModId());
    }

    /** Launcher: marks a mod id as present without a container (e.g. "create", "jei"). */
    public void setLoaded(String modId) {
        loadedIds.add(modId);
    }
}
