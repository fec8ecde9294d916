// Stand-in for DataFixerUpper's DynamicOps: working replacement; how codecs create and read one data format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    /** A number of the kind given (Integer, Long, Float, Double, Byte, Short). */
    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map, in their order. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> map.containsKey(key)
                ? DataResult.success(map.get(key)) : DataResult.error("No key " + key));
    }
}
