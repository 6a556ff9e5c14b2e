// Stand-in for FML (NeoForge 21.1): one loaded mod (its info, its event bus, its configs).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    private final IModInfo modInfo;

    protected ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public final String getModId() {
        return modInfo.getModId();
    }

    public final IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod bus; null for a container without one. */
    public abstract IEventBus getEventBus();

    /** Registers a config file {@code <modid>-<type>.toml}; ConfigTracker loads it when its type is loaded. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        ConfigTracker.INSTANCE.registerConfig(type, configSpec, this);
    }
}
