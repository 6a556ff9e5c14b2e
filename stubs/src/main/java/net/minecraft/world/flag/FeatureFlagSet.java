// Stand-in for Minecraft 1.21.1: a set of enabled feature flags (only the vanilla default exists here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private final String name;

    FeatureFlagSet(String name) {
        this.name = name;
    }

    @Override public String toString() { return "FeatureFlagSet[" + name + "]"; }
}
