// Stand-in for Minecraft's ShortTag: a short tag.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    @Override
    public String toString() {
        return value + "s";
    }
}
