// Stand-in for DataFixerUpper: codec for a value stored as entries of a map (record fields).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Encodes into and decodes from a whole map value of T, where DataFixerUpper's MapCodec works
 * through a RecordBuilder and a MapLike.
 */
public abstract class MapCodec<A> {
    /** Adds the entries for input to map (ops.empty() counts as an empty map). */
    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** Same codec, but a decoding error gives value instead. */
    public MapCodec<A> orElse(A value) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                return self.encode(input, ops, map);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                DataResult<A> result = self.decode(ops, map);
                return result.isSuccess() ? result : DataResult.success(value);
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                if (optional && Objects.equals(input, defaultValue)) return DataResult.success(map);
                return codec.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(map, ops.createString(name), v));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                DataResult<Optional<T>> found = find(ops, map, name);
                return found.flatMap(value -> {
                    if (value.isPresent()) return codec.parse(ops, value.get());
                    if (optional) return DataResult.success(defaultValue);
                    return DataResult.error(() -> "No key " + name + " in " + map);
                });
            }
        };
    }

    private static <T> DataResult<Optional<T>> find(DynamicOps<T> ops, T map, String name) {
        if (map.equals(ops.empty())) return DataResult.success(Optional.empty());
        return ops.getMapValues(map).map(entries -> entries
                .filter(p -> ops.getStringValue(p.getFirst()).result().filter(name::equals).isPresent())
                .map(Pair::getSecond)
                .findFirst());
    }
}
