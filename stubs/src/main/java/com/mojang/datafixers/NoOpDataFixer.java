// Stand-in for the game's data fixer: the stand-in game has only one data version and no fixes, so data comes back unchanged.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public final class NoOpDataFixer implements DataFixer {
    @Override
    public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        return input;
    }
}
