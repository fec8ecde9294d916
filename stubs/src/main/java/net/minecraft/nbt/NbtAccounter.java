// Stand-in for Minecraft's NbtAccounter: counts the bytes read from an NBT file against a limit.
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    void accountBytes(long bytes) throws IOException {
        used += bytes;
        if (used > quota) throw new IOException("NBT data larger than " + quota + " bytes");
    }
}
