// Stand-in for NeoForge 21.1: a registry entry that is filled in when its DeferredRegister registers.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    void bind(T value) {
        this.value = value;
    }

    /** The registered value; throws before registration. */
    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Trying to access unbound value: " + key.location());
        }
        return value;
    }
}
