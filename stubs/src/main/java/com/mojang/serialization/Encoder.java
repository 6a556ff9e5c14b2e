// Stand-in for DataFixerUpper: turns a value into a serialized form of some DynamicOps.
package com.mojang.serialization;

public interface Encoder<A> {
    /** Encodes input, merging it into prefix (ops.empty() when there is nothing to merge into). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
