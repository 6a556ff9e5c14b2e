// Stand-in for Registrate: handle to an object already registered in a game registry.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;

public class RegistryEntry<R, T extends R> implements Supplier<T> {
    private final T value;

    public RegistryEntry(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
