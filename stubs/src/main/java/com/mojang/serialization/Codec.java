// Stand-in for DataFixerUpper: an Encoder and Decoder for one type, with primitive codecs and field builders.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Objects;
import java.util.function.Supplier;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Integer> INT = of(
            new Encoder<>() {
                @Override
                public <T> DataResult<T> encode(Integer input, DynamicOps<T> ops, T prefix) {
                    return onlyEmpty(ops, prefix, ops.createInt(input));
                }
            },
            new Decoder<>() {
                @Override
                public <T> DataResult<Pair<Integer, T>> decode(DynamicOps<T> ops, T input) {
                    return ops.getNumberValue(input).map(n -> Pair.of(n.intValue(), ops.empty()));
                }
            });

    /** A primitive can only be written where nothing has been written yet. */
    private static <T> DataResult<T> onlyEmpty(DynamicOps<T> ops, T prefix, T value) {
        if (prefix.equals(ops.empty())) return DataResult.success(value);
        return DataResult.error(() -> "Cannot append a primitive value to " + prefix);
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    /** A codec built on first use (lets codecs refer to each other or to late-initialised statics). */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) codec = Objects.requireNonNull(delegate.get(), "lazy codec");
                return codec;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    /** A field that may be absent: absent decodes to defaultValue, and defaultValue is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }
}
