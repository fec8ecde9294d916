// Stand-in for DataFixerUpper's OptionalDynamic: working replacement; a looked-up entry that may be missing.
package com.mojang.serialization;

public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final DataResult<T> value;

    public OptionalDynamic(DynamicOps<T> ops, DataResult<T> value) {
        this.ops = ops;
        this.value = value;
    }

    /** The entry as a number, or the fallback when it is missing or not a number. */
    public int asInt(int fallback) {
        return value.flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(fallback);
    }
}
