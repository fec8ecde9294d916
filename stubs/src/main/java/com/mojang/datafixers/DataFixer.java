// Stand-in for DataFixerUpper's DataFixer: upgrades data of one type from an older data version to a newer one.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public interface DataFixer {
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
