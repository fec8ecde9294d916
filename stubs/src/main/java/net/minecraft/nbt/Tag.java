// Stand-in for Minecraft's Tag: one value of the NBT data tree.
package net.minecraft.nbt;

public sealed interface Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag, StringTag, ListTag, CompoundTag {}
