// Stand-in for Minecraft 1.21.1: the feature flags a world enables by default.
package net.minecraft.world.flag;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS = new FeatureFlagSet("vanilla");

    private FeatureFlags() {}
}
