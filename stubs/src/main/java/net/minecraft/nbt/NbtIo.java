// Stand-in for Minecraft's NbtIo: reads and writes a compound tag as a gzip file (own binary layout: a type byte, then the payload).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            // The root here is a bare type byte followed by its payload; Minecraft's files also
            // carry a name string between the root's type byte and its payload.
            if (read(in, accounter, 0) instanceof CompoundTag compound) return compound;
            throw new IOException("Root tag must be a compound: " + path);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            write(out, tag);
        }
    }

    private static void write(DataOutputStream out, Tag tag) throws IOException {
        switch (tag) {
            case ByteTag t -> { out.writeByte(1); out.writeByte(t.value()); }
            case ShortTag t -> { out.writeByte(2); out.writeShort(t.value()); }
            case IntTag t -> { out.writeByte(3); out.writeInt(t.value()); }
            case LongTag t -> { out.writeByte(4); out.writeLong(t.value()); }
            case FloatTag t -> { out.writeByte(5); out.writeFloat(t.value()); }
            case DoubleTag t -> { out.writeByte(6); out.writeDouble(t.value()); }
            case StringTag t -> { out.writeByte(8); writeString(out, t.value()); }
            // Each element writes its own type byte here; Minecraft writes the element type once,
            // before the count.
            case ListTag t -> {
                out.writeByte(9);
                out.writeInt(t.size());
                for (Tag element : t) write(out, element);
            }
            // The entry count comes first here; Minecraft writes each entry as type byte, name and
            // payload, and closes the compound with an end byte.
            case CompoundTag t -> {
                out.writeByte(10);
                out.writeInt(t.keySet().size());
                for (String key : t.keySet()) {
                    writeString(out, key);
                    write(out, t.get(key));
                }
            }
        }
    }

    private static Tag read(DataInputStream in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        int type = in.readByte();
        accounter.accountBytes(1);
        return switch (type) {
            case 1 -> { accounter.accountBytes(1); yield new ByteTag(in.readByte()); }
            case 2 -> { accounter.accountBytes(2); yield new ShortTag(in.readShort()); }
            case 3 -> { accounter.accountBytes(4); yield new IntTag(in.readInt()); }
            case 4 -> { accounter.accountBytes(8); yield new LongTag(in.readLong()); }
            case 5 -> { accounter.accountBytes(4); yield new FloatTag(in.readFloat()); }
            case 6 -> { accounter.accountBytes(8); yield new DoubleTag(in.readDouble()); }
            case 8 -> new StringTag(readString(in, accounter));
            case 9 -> {
                int size = readSize(in, accounter);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(in, accounter, depth + 1));
                yield list;
            }
            case 10 -> {
                int size = readSize(in, accounter);
                CompoundTag compound = new CompoundTag();
                for (int i = 0; i < size; i++) {
                    String key = readString(in, accounter);
                    compound.put(key, read(in, accounter, depth + 1));
                }
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    /**
     * This writes an int length and standard UTF-8; Minecraft uses DataOutput.writeUTF, which
     * writes a two-byte length and modified UTF-8.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in, NbtAccounter accounter) throws IOException {
        int length = readSize(in, accounter);
        accounter.accountBytes(length);
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) throw new EOFException("String cut short");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readSize(DataInputStream in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(4);
        int size = in.readInt();
        if (size < 0) throw new IOException("Negative size " + size);
        return size;
    }
}
