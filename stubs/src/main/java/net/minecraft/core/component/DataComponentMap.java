// Stand-in for Minecraft 1.21.1: read-only component values of a stack, equal when the values are equal.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = of(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    static DataComponentMap of(Map<DataComponentType<?>, Object> values) {
        return new Snapshot(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    /** Value snapshot: equals/hashCode are those of the underlying map. */
    record Snapshot(Map<DataComponentType<?>, Object> values) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

        @Override public Set<DataComponentType<?>> keySet() { return values.keySet(); }
    }
}
