// Stand-in for DataFixerUpper: builds a record codec from fields (each a MapCodec plus a getter).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.function.Function;

/** Writes the fields of an O into a map and reads an F back from one. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    private interface FieldWriter<O> {
        <T> DataResult<T> write(O input, DynamicOps<T> ops, T map);
    }

    private interface FieldReader<F> {
        <T> DataResult<F> read(DynamicOps<T> ops, T map);
    }

    private final FieldWriter<O> writer;
    private final FieldReader<F> reader;

    private RecordCodecBuilder(FieldWriter<O> writer, FieldReader<F> reader) {
        this.writer = writer;
        this.reader = reader;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new FieldWriter<>() {
            @Override
            public <T> DataResult<T> write(O input, DynamicOps<T> ops, T map) {
                return codec.encode(getter.apply(input), ops, map);
            }
        }, codec::decode);
    }

    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T prefix) {
                // a record whose fields were all left out is still an (empty) map
                return record.writer.write(input, ops, prefix)
                        .map(m -> m.equals(ops.empty()) ? ops.createMap(new LinkedHashMap<>()) : m);
            }

            @Override
            public <T> DataResult<Pair<O, T>> decode(DynamicOps<T> ops, T input) {
                return record.reader.read(ops, input).map(o -> Pair.of(o, input));
            }
        };
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        /**
         * Only the three-field group exists here, with apply3 behind it; DataFixerUpper's Instance
         * offers group for one to sixteen fields.
         */
        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(
                App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        @Override
        public <A, B, C, R> App<RecordCodecBuilder.Mu<O>, R> apply3(Function3<A, B, C, R> function,
                App<RecordCodecBuilder.Mu<O>, A> a, App<RecordCodecBuilder.Mu<O>, B> b,
                App<RecordCodecBuilder.Mu<O>, C> c) {
            RecordCodecBuilder<O, A> fa = unbox(a);
            RecordCodecBuilder<O, B> fb = unbox(b);
            RecordCodecBuilder<O, C> fc = unbox(c);
            FieldWriter<O> writer = new FieldWriter<>() {
                @Override
                public <T> DataResult<T> write(O input, DynamicOps<T> ops, T map) {
                    return fa.writer.write(input, ops, map)
                            .flatMap(m -> fb.writer.write(input, ops, m))
                            .flatMap(m -> fc.writer.write(input, ops, m));
                }
            };
            FieldReader<R> reader = new FieldReader<>() {
                @Override
                public <T> DataResult<R> read(DynamicOps<T> ops, T map) {
                    return fa.reader.read(ops, map).flatMap(va -> fb.reader.read(ops, map)
                            .flatMap(vb -> fc.reader.read(ops, map).map(vc -> function.apply(va, vb, vc))));
                }
            };
            return new RecordCodecBuilder<>(writer, reader);
        }
    }
}
