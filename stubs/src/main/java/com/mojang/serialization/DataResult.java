// Stand-in for DataFixerUpper's DataResult: working replacement; a value, or errors with what could still be read.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class DataResult<A> {
    private final Optional<A> value; // the result, or on errors the partial result (if any)
    private final List<String> errors;

    private DataResult(Optional<A> value, List<String> errors) {
        this.value = value;
        this.errors = errors;
    }

    public static <A> DataResult<A> success(A value) {
        return new DataResult<>(Optional.ofNullable(value), List.of());
    }

    public static <A> DataResult<A> error(String message) {
        return new DataResult<>(Optional.empty(), List.of(message));
    }

    public static <A> DataResult<A> error(String message, A partial) {
        return new DataResult<>(Optional.ofNullable(partial), List.of(message));
    }

    /** The value when there was no error. */
    public Optional<A> result() {
        return errors.isEmpty() ? value : Optional.empty();
    }

    /** Reports each error, then gives the value or the partial value. */
    public Optional<A> resultOrPartial(Consumer<String> onError) {
        errors.forEach(onError);
        return value;
    }

    public <B> DataResult<B> map(Function<? super A, ? extends B> f) {
        return new DataResult<>(value.map(f), errors);
    }

    public <B> DataResult<B> flatMap(Function<? super A, DataResult<B>> f) {
        if (value.isEmpty()) return new DataResult<>(Optional.empty(), errors);
        DataResult<B> next = f.apply(value.get());
        return new DataResult<>(next.value, join(errors, next.errors));
    }

    /** Combines two results: a value only when both have one, the errors of both. */
    public <B, R> DataResult<R> apply2(BiFunction<? super A, ? super B, ? extends R> f, DataResult<B> other) {
        Optional<R> both = value.isPresent() && other.value.isPresent()
                ? Optional.ofNullable(f.apply(value.get(), other.value.get())) : Optional.empty();
        return new DataResult<>(both, join(errors, other.errors));
    }

    /** Adds the other result's value (if it has one) into this value; the errors of both are kept. */
    public <B> DataResult<A> accumulate(DataResult<B> other, BiConsumer<? super A, ? super B> add) {
        if (value.isPresent() && other.value.isPresent()) add.accept(value.get(), other.value.get());
        return new DataResult<>(value, join(errors, other.errors));
    }

    public DataResult<A> mapError(UnaryOperator<String> f) {
        return new DataResult<>(value, errors.stream().map(f).toList());
    }

    /** On an error that left no value, uses this one as the partial value. */
    public DataResult<A> setPartial(A partial) {
        return errors.isEmpty() || value.isPresent() ? this : new DataResult<>(Optional.ofNullable(partial), errors);
    }

    private static List<String> join(List<String> a, List<String> b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return List.copyOf(all);
    }

    @Override
    public String toString() {
        return errors.isEmpty() ? "DataResult[" + value.orElse(null) + "]"
                : "DataResult[errors=" + errors + ", partial=" + value.orElse(null) + "]";
    }
}
