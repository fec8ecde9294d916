// Stand-in for Minecraft's game version info: the data version written into saves.
package net.minecraft;

public record WorldVersion(DataVersion dataVersion) {}
