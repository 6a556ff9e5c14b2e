// Stand-in for Maven's artifact versioning (shipped with FML): a mod version; toString() gives its text.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
