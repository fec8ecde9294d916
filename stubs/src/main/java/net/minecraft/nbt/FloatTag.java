// Stand-in for Minecraft's FloatTag: a float tag.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    @Override
    public String toString() {
        return value + "f";
    }
}
