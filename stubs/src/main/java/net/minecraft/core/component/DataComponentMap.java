// Stand-in for Minecraft 1.21.1: read-only component values of a stack, equal when the values are equal.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    static DataComponentMap of(Map<DataComponentType<?>, Object> values) {
        return new Snapshot(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }

    /** Value snapshot: equals/hashCode are those of the underlying map. */
    record Snapshot(Map<DataComponentType<?>, Object> values) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    }
}
