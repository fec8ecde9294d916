// Stand-in for Minecraft's Biome: a biome; the flat world is all one biome, told apart by its key.
package net.minecraft.world.level.biome;

public final class Biome {
}
