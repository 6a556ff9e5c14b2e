// Stand-in for Minecraft 1.21.1: registry answering a default entry (air) for unknown ids.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
