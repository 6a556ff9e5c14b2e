// Stand-in for Minecraft 1.21.1: id <-> value registry, iterated in registration order.
package net.minecraft.core;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    boolean containsKey(ResourceLocation id);

    /** Members of a tag in their data order (empty when the tag is unknown). */
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
}
