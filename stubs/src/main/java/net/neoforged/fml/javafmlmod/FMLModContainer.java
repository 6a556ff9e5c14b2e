// Stand-in for FML (NeoForge 21.1): the container of a Java @Mod, built by the launcher with its mod bus.
package net.neoforged.fml.javafmlmod;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class FMLModContainer extends ModContainer {
    private final IEventBus modBus;

    /**
     * The caller supplies the id, version and bus; FML's container reads mod metadata and builds
     * its own bus.
     */
    public FMLModContainer(String modId, String version, IEventBus modBus) {
        super(new IModInfo() {
            private final ArtifactVersion parsed = new DefaultArtifactVersion(version);

            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return parsed;
            }
        });
        this.modBus = modBus;
    }

    @Override
    public IEventBus getEventBus() {
        return modBus;
    }
}
