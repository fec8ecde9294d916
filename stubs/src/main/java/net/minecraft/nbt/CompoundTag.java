// Stand-in for Minecraft's CompoundTag: named tags, kept in the order they were put.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    /**
     * Tags keep their insertion order here, so iteration and toString follow put order;
     * Minecraft's CompoundTag keeps its tags in a HashMap, whose order is not defined.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putByte(String key, byte value) {
        put(key, new ByteTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public int getIntOr(String key, int fallback) {
        return NbtOps.INSTANCE.getNumberValue(tags.get(key)).result().map(Number::intValue).orElse(fallback);
    }

    public byte getByteOr(String key, byte fallback) {
        return NbtOps.INSTANCE.getNumberValue(tags.get(key)).result().map(Number::byteValue).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return NbtOps.INSTANCE.getBooleanValue(tags.get(key)).result().orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag s ? s.value() : fallback;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
