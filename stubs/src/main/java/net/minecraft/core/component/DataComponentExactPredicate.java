// Stand-in for Minecraft's DataComponentExactPredicate: item data a stack must carry with exactly these values.
package net.minecraft.core.component;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

public final class DataComponentExactPredicate {
    private final DataComponentMap expected;

    private DataComponentExactPredicate(DataComponentMap expected) {
        this.expected = expected;
    }

    public static DataComponentExactPredicate allOf(DataComponentMap expected) {
        return new DataComponentExactPredicate(expected);
    }

    /**
     * Takes only an ItemStack here, where the game's predicate tests any holder of data
     * components.
     */
    public boolean test(ItemStack stack) {
        for (DataComponentType<?> type : expected.keySet()) {
            if (!Objects.equals(stack.get(type), expected.get(type))) return false;
        }
        return true;
    }

    /** The expected values as changes to apply to a new stack. */
    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (DataComponentType<?> type : expected.keySet()) put(builder, type);
        return builder.build();
    }

    private <T> void put(DataComponentPatch.Builder builder, DataComponentType<T> type) {
        builder.set(type, expected.get(type));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentExactPredicate p && expected.equals(p.expected);
    }

    @Override
    public int hashCode() {
        return expected.hashCode();
    }
}
