// Stand-in for Maven's artifact versioning (shipped with FML): a version parsed from its text.
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
