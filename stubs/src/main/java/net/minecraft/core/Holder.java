// Stand-in for Minecraft's Holder: a value, with its registry key when it is a registered entry.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    boolean is(ResourceKey<T> key);

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value that is not a registry entry. */
    record Direct<T>(T value) implements Holder<T> {
        public boolean is(ResourceKey<T> key) {
            return false;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A registered entry: its key and its value. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        public boolean is(ResourceKey<T> other) {
            return key == other;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
