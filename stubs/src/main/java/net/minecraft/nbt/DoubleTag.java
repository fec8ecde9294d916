// Stand-in for Minecraft's DoubleTag: a double tag.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public String toString() {
        return value + "d";
    }
}
