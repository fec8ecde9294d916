// Stand-in for DataFixerUpper's RecordCodecBuilder: working replacement; builds a record codec from fields with getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One field of a record O: how to read and write it (flat in the record's map), and how to get it from an O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    /** Reads every field (reporting each error) and builds the record when every field has a value. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new RecordCodecBuilder<>(o -> o, new MapCodec<>() {
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                DataResult<List<Object>> values = DataResult.success(new ArrayList<>());
                for (RecordCodecBuilder<O, ?> field : fields) {
                    values = values.apply2((list, v) -> { list.add(v); return list; }, field.codec.decode(ops, input));
                }
                return values.map(list -> constructor.apply(list.toArray()));
            }

            public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                DataResult<Map<String, T>> all = DataResult.success(out);
                for (RecordCodecBuilder<O, ?> field : fields) all = all.accumulate(field.encodeFrom(value, ops, out), (a, b) -> {});
                return all;
            }
        });
    }

    private <T> DataResult<Map<String, T>> encodeFrom(O record, DynamicOps<T> ops, Map<String, T> out) {
        return codec.encode(getter.apply(record), ops, out);
    }

    /** The lambda parameter of create / mapCodec: groups the fields of one record. */
    public static final class Instance<O> {
        private Instance() {}

        /**
         * Only groups of 3, 4, 5 and 14 fields exist in this stub, whereas DataFixerUpper's
         * Instance has a group overload for every count from 1 to 16.
         */
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            return new P3<>(List.of(t1, t2, t3));
        }

        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            return new P4<>(List.of(t1, t2, t3, t4));
        }

        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            return new P5<>(List.of(t1, t2, t3, t4, t5));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12, RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14) {
            return new P14<>(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14));
        }
    }

    public record P3<O, T1, T2, T3>(List<RecordCodecBuilder<O, ?>> fields) {
        /**
         * The instance argument is ignored here (likewise in P4, P5 and P14), whereas
         * DataFixerUpper's apply uses it to lift the constructor function into the instance's
         * applicative.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public record P4<O, T1, T2, T3, T4>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<T1, T2, T3, T4, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
        }
    }

    public record P5<O, T1, T2, T3, T4, T5>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public record P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }
}
