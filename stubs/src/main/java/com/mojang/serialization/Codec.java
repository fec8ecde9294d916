// Stand-in for DataFixerUpper's Codec: working replacement; encodes a value through a DynamicOps and parses it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Here encodeStart and parse are the two abstract methods; in DataFixerUpper, Codec extends
 * Encoder and Decoder, whose encode and decode take a prefix and hand back the rest of the input
 * in a Pair, and encodeStart and parse are defaults built on those.
 */
public interface Codec<A> {
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) {
            return DataResult.success(ops.createString(value));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.error("Missing field " + name);
                return codec.parse(ops, input.get(name)).mapError(e -> name + ": " + e);
            }

            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return put(codec, name, value, ops, out);
            }
        };
    }

    /** A field that may be absent: absent reads as empty, empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.success(Optional.empty());
                return codec.parse(ops, input.get(name)).mapError(e -> name + ": " + e)
                        .map(Optional::of).setPartial(Optional.empty());
            }

            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> out) {
                return value.isEmpty() ? DataResult.success(out) : put(codec, name, value.get(), ops, out);
            }
        };
    }

    /** A field that may be absent: absent reads as the default (so does a broken value), the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.success(defaultValue);
                return codec.parse(ops, input.get(name)).mapError(e -> name + ": " + e).setPartial(defaultValue);
            }

            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return Objects.equals(value, defaultValue) ? DataResult.success(out) : put(codec, name, value, ops, out);
            }
        };
    }

    /** A list; elements that cannot be read or written are reported and left out. */
    default Codec<List<A>> listOf() {
        Codec<A> codec = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> values) {
                DataResult<List<T>> all = DataResult.success(new ArrayList<>());
                for (A value : values) all = all.accumulate(codec.encodeStart(ops, value), List::add);
                return all.map(list -> ops.createList(list.stream()));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> items = stream.toList();
                    DataResult<List<A>> all = DataResult.success(new ArrayList<>());
                    for (int i = 0; i < items.size(); i++) {
                        String at = "[" + i + "] ";
                        all = all.accumulate(codec.parse(ops, items.get(i)).mapError(e -> at + e), List::add);
                    }
                    return all;
                });
            }
        };
    }

    /** A map whose key codec writes strings; entries that cannot be read or written are reported and left out. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> map) {
                DataResult<Map<String, T>> all = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    DataResult<Map.Entry<String, T>> written = keyCodec.encodeStart(ops, entry.getKey())
                            .flatMap(ops::getStringValue)
                            .apply2(Map::entry, valueCodec.encodeStart(ops, entry.getValue()));
                    all = all.accumulate(written, (m, e) -> m.put(e.getKey(), e.getValue()));
                }
                return all.map(ops::createMap);
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    DataResult<Map<K, V>> all = DataResult.success(new LinkedHashMap<>());
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        DataResult<Map.Entry<K, V>> read = keyCodec.parse(ops, ops.createString(entry.getKey()))
                                .apply2(Map::entry, valueCodec.parse(ops, entry.getValue()))
                                .mapError(e -> entry.getKey() + ": " + e);
                        all = all.accumulate(read, (m, e) -> m.put(e.getKey(), e.getValue()));
                    }
                    return all;
                });
            }
        };
    }

    /** The same data read and written as another type; an exception from either function is an error. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return Codec.<S, A>attempt(from, value).flatMap(a -> codec.encodeStart(ops, a));
            }

            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(a -> Codec.<A, S>attempt(to, a));
            }
        };
    }

    /**
     * All four number codecs write through createNumeric, while DataFixerUpper's INT, LONG, FLOAT
     * and DOUBLE call createInt, createLong, createFloat and createDouble, so an ops whose typed
     * methods differ from createNumeric writes a different value here.
     */
    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N value) {
                return DataResult.success(ops.createNumeric(value));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    private static <A, T> DataResult<Map<String, T>> put(Codec<A> codec, String name, A value, DynamicOps<T> ops, Map<String, T> out) {
        if (value == null) return DataResult.error(name + ": no value", out);
        return codec.encodeStart(ops, value).mapError(e -> name + ": " + e)
                .map(t -> { out.put(name, t); return out; }).setPartial(out);
    }

    /**
     * In DataFixerUpper, xmap catches nothing, so an exception thrown by either function escapes
     * encodeStart or parse; here any RuntimeException becomes an error result carrying its
     * message, or its toString when the message is null.
     */
    private static <X, Y> DataResult<Y> attempt(Function<? super X, ? extends Y> f, X value) {
        try {
            return DataResult.success(f.apply(value));
        } catch (RuntimeException e) {
            return DataResult.error(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
