// Stand-in for DataFixerUpper's Dynamic: working replacement; a value of some format together with its DynamicOps.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key));
    }

    /** Replaces the entry key (when this is a map that has it) by what f makes of it. */
    public Dynamic<T> update(String key, Function<Dynamic<?>, Dynamic<?>> f) {
        Optional<Map<String, T>> map = ops.getMap(value).result();
        if (map.isEmpty() || !map.get().containsKey(key)) return this;
        Map<String, T> entries = new LinkedHashMap<>(map.get());
        entries.put(key, valueOf(f.apply(new Dynamic<>(ops, entries.get(key)))));
        return new Dynamic<>(ops, ops.createMap(entries));
    }

    /** The elements, when this is a list; otherwise none. */
    public Stream<Dynamic<T>> asStream() {
        return ops.getStream(value).result().orElseGet(Stream::empty).map(v -> new Dynamic<>(ops, v));
    }

    public Dynamic<T> createList(Stream<? extends Dynamic<?>> elements) {
        return new Dynamic<>(ops, ops.createList(elements.map(this::valueOf)));
    }

    @SuppressWarnings("unchecked")
    private T valueOf(Dynamic<?> other) {
        if (other.ops != ops) throw new IllegalArgumentException("A Dynamic of another format: " + other.ops);
        return (T) other.value;
    }
}
