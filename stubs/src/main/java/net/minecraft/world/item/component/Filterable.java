// Stand-in for Minecraft's Filterable: a text as written, and the chat-filtered version when there is one.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T raw) {
        return new Filterable<>(raw, Optional.empty());
    }

    /** Saved as the raw value alone, or as {"raw", "filtered"} when a filtered version exists. */
    public static <T> Codec<Filterable<T>> codec(Codec<T> codec) {
        return new Codec<>() {
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, Filterable<T> value) {
                // When no filtered version exists, this stub saves the bare raw value, whereas
                // Minecraft's codec writes the {"raw"} map form and only accepts the bare value as
                // an alternative when reading.
                if (value.filtered().isEmpty()) return codec.encodeStart(ops, value.raw());
                Map<String, O> map = new LinkedHashMap<>();
                return codec.encodeStart(ops, value.raw())
                        .apply2((raw, filtered) -> {
                            map.put("raw", raw);
                            map.put("filtered", filtered);
                            return ops.createMap(map);
                        }, codec.encodeStart(ops, value.filtered().get()));
            }

            public <O> DataResult<Filterable<T>> parse(DynamicOps<O> ops, O input) {
                Optional<Map<String, O>> map = ops.getMap(input).result().filter(m -> m.containsKey("raw"));
                if (map.isEmpty()) return codec.parse(ops, input).map(Filterable::passThrough);
                DataResult<T> raw = codec.parse(ops, map.get().get("raw"));
                if (!map.get().containsKey("filtered")) return raw.map(Filterable::passThrough);
                return raw.apply2((r, f) -> new Filterable<>(r, Optional.of(f)), codec.parse(ops, map.get().get("filtered")));
            }
        };
    }
}
