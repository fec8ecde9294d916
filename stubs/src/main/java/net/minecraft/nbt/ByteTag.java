// Stand-in for Minecraft's ByteTag: a byte tag.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public String toString() {
        return value + "b";
    }
}
