// Stand-in for Minecraft's DataComponentPatch: the item data a stack sets or removes on top of its item's defaults.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** Saved as a map from component id to value; a removed component is written "!id" with an empty map. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        // Every component in the patch is encoded here, since this stub's component types carry no
        // transient flag; the game's codec leaves transient components out of what it writes.
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            DataResult<Map<String, T>> all = DataResult.success(new LinkedHashMap<>());
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.changes.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (entry.getValue().isEmpty()) {
                    all = all.map(m -> { m.put("!" + type.id(), ops.createMap(Map.of())); return m; });
                } else {
                    all = all.accumulate(encode(type, entry.getValue().get(), ops).mapError(e -> type.id() + ": " + e),
                            (m, t) -> m.put(type.id().toString(), t));
                }
            }
            return all.map(ops::createMap);
        }

        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                DataResult<Map<DataComponentType<?>, Optional<?>>> all = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    boolean removed = entry.getKey().startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? entry.getKey().substring(1) : entry.getKey());
                    DataComponentType<?> type = id == null ? null : DataComponents.byId(id);
                    if (type == null) {
                        all = all.accumulate(DataResult.error("Unknown component " + entry.getKey()), (m, x) -> {});
                    } else if (removed) {
                        all = all.map(m -> { m.put(type, Optional.empty()); return m; });
                    } else {
                        all = all.accumulate(type.codec().parse(ops, entry.getValue()).mapError(e -> entry.getKey() + ": " + e),
                                (m, value) -> m.put(type, Optional.of(value)));
                    }
                }
                return all.map(DataComponentPatch::new);
            });
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    private static <T, O> DataResult<O> encode(DataComponentType<T> type, Object value, DynamicOps<O> ops) {
        return type.codec().encodeStart(ops, (T) value);
    }

    Map<DataComponentType<?>, Optional<?>> changes() {
        return changes;
    }

    /** The values this patch sets, and the components it removes. */
    public SplitResult split() {
        DataComponentMap.Builder added = DataComponentMap.builder();
        Set<DataComponentType<?>> removed = new LinkedHashSet<>();
        changes.forEach((type, value) -> {
            if (value.isPresent()) put(added, type, value.get());
            else removed.add(type);
        });
        return new SplitResult(added.build(), removed);
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && changes.equals(p.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return changes.toString();
    }

    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {}

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public Builder remove(DataComponentType<?> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes));
        }
    }
}
