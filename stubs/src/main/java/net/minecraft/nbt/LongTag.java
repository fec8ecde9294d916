// Stand-in for Minecraft's LongTag: a long tag.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override
    public String toString() {
        return value + "L";
    }
}
