// Stand-in for NeoForge SPI 21.1: a loaded mod's metadata (id and version).
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
