// Stand-in for Minecraft's Registry: ids mapped to values in registration order, with an optional default entry.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Runnable beforeLookup;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    /**
     * defaultId (nullable) names the entry that stands for unknown ids and unregistered values; beforeLookup runs
     * before every lookup (the game's bootstrap, which makes sure the entries are registered).
     */
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable beforeLookup) {
        this.key = key;
        this.defaultId = defaultId;
        this.beforeLookup = beforeLookup;
    }

    /** Adds an entry; an id or a value can be registered only once. */
    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Already registered in " + key.identifier() + ": " + id);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        beforeLookup.run();
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    /** The value, or the default entry's value (null without one) for an unknown id. */
    public T getValue(Identifier id) {
        beforeLookup.run();
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    /** The id of a value, or the default id (null without one) for an unregistered value. */
    public Identifier getKey(T value) {
        beforeLookup.run();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().identifier() : defaultId;
    }

    public boolean containsKey(Identifier id) {
        beforeLookup.run();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        beforeLookup.run();
        return Collections.unmodifiableSet(byId.keySet());
    }

    /** The registered entry for a value, or a plain holder when it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        beforeLookup.run();
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }
}
