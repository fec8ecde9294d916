// Stand-in for DataFixerUpper's DSL: only the names of the data types a fixer knows.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
