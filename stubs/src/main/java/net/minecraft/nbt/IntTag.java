// Stand-in for Minecraft's IntTag: an int tag.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
