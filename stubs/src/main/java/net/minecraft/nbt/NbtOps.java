// Stand-in for Minecraft 1.21.1: DynamicOps over NBT tags, plus codecs for values that convert to/from a Tag.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    /**
     * The tag type follows the boxed number in this stub (float to double, short and others to
     * int); the game's createNumeric always gives a DoubleTag and leaves exact types to
     * createByte, createInt and the like.
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float || n instanceof Double) return DoubleTag.valueOf(n.doubleValue());
        return IntTag.valueOf(n.intValue());
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    @Override public String toString() { return "NBT"; }

    /** Codec for a value stored as a Tag; other formats get the tag converted (lists are read back from NBT only). */
    public static <A> Codec<A> tagCodec(Function<A, Tag> write, Function<Tag, A> read) {
        return Codec.of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                if (!prefix.equals(ops.empty())) return DataResult.error(() -> "Cannot merge a tag value into " + prefix);
                return DataResult.success(convert(ops, write.apply(input)));
            }
        }, new Decoder<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                Tag tag = toTag(ops, input);
                return tag == null ? DataResult.error(() -> "Cannot read as NBT: " + input)
                        : DataResult.success(Pair.of(read.apply(tag), ops.empty()));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(DynamicOps<T> ops, Tag tag) {
        if (ops == INSTANCE) return (T) tag;
        if (tag instanceof StringTag s) return ops.createString(s.getAsString());
        if (tag instanceof NumericTag n) return ops.createNumeric(n.getAsNumber());
        if (tag instanceof ListTag l) return ops.createList(l.stream().map(t -> convert(ops, t)));
        if (tag instanceof CompoundTag c) {
            Map<T, T> map = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) map.put(ops.createString(k), convert(ops, c.get(k)));
            return ops.createMap(map);
        }
        return ops.empty();
    }

    private static <T> Tag toTag(DynamicOps<T> ops, T input) {
        if (ops == INSTANCE) return (Tag) input;
        if (ops.getMapValues(input).result().isPresent()) {
            CompoundTag c = new CompoundTag();
            for (Pair<T, T> p : ops.getMapValues(input).getOrThrow().toList()) {
                Tag v = toTag(ops, p.getSecond());
                if (v == null) return null;
                c.put(ops.getStringValue(p.getFirst()).getOrThrow(), v);
            }
            return c;
        }
        if (ops.getNumberValue(input).result().isPresent()) return INSTANCE.createNumeric(ops.getNumberValue(input).getOrThrow());
        return ops.getStringValue(input).result().map(StringTag::valueOf).orElse(null);
    }
}
