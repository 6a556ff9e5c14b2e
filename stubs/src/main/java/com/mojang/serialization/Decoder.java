// Stand-in for DataFixerUpper: reads a value back from a serialized form of some DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface Decoder<A> {
    /** Decodes input; the pair holds the value and what is left of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
