// Stand-in for FML (NeoForge 21.1): lookup of the configs a mod registered.
package net.neoforged.fml.config;

import java.util.List;

public final class ModConfigs {
    private ModConfigs() {
    }

    public static List<ModConfig> getModConfigs(String modId) {
        return ConfigTracker.INSTANCE.configsOf(modId);
    }
}
