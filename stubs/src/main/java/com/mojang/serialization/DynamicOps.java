// Stand-in for DataFixerUpper: builds and reads values of one serialized format T (JSON, NBT...).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    /** Returns map with key set to value; an empty() prefix counts as an empty map. */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> entries = new LinkedHashMap<>();
        if (!map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> existing = getMapValues(map);
            if (existing.isError()) return DataResult.error(() -> "Not a map: " + map);
            existing.getOrThrow().forEach(p -> entries.put(p.getFirst(), p.getSecond()));
        }
        entries.put(key, value);
        return DataResult.success(createMap(entries));
    }
}
