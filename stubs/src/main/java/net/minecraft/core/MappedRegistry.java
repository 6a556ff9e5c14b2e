// Stand-in for Minecraft 1.21.1: registry backed by insertion-ordered maps, with item tags bound from data.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * No frozen check here; the game's registry refuses new registrations once it is frozen.
     */
    public void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
    }

    /** Replaces the tag contents (the stand-in's tag loading). */
    public void bindTags(Map<TagKey<T>, List<T>> loaded) {
        tags.clear();
        loaded.forEach((k, v) -> tags.put(k, v.stream().map(Holder::direct).toList()));
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override public T get(ResourceLocation id) { return id == null ? null : byId.get(id); }

    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }

    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
