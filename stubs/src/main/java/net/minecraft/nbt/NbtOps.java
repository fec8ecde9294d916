// Stand-in for Minecraft's NbtOps: working replacement; lets codecs write and read NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag createNumeric(Number value) {
        // The tag is chosen by the boxed type here; Minecraft's NbtOps turns any number given to
        // this method into a DoubleTag and builds narrower tags through createByte, createInt and
        // the like.
        return switch (value) {
            case Byte b -> new ByteTag(b);
            case Short s -> new ShortTag(s);
            case Integer i -> new IntTag(i);
            case Long l -> new LongTag(l);
            case Float f -> new FloatTag(f);
            default -> new DoubleTag(value.doubleValue());
        };
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // This always gives a ListTag; Minecraft gives byte, int or long array tags for lists made
        // only of those.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case ByteTag t -> DataResult.success(t.value());
            case ShortTag t -> DataResult.success(t.value());
            case IntTag t -> DataResult.success(t.value());
            case LongTag t -> DataResult.success(t.value());
            case FloatTag t -> DataResult.success(t.value());
            case DoubleTag t -> DataResult.success(t.value());
            case null, default -> DataResult.error("Not a number: " + input);
        };
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error("Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error("Not a compound: " + input);
        Map<String, Tag> entries = new LinkedHashMap<>();
        for (String key : compound.keySet()) entries.put(key, compound.get(key));
        return DataResult.success(entries);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
