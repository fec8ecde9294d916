// Stand-in for Minecraft's DataVersion: the number of the save-data format.
package net.minecraft;

public record DataVersion(int version) {}
