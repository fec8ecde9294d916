// Stand-in for Minecraft's CommandBuildContext: the registry lookups handed to command registration (unused by the mod).
package net.minecraft.commands;

public interface CommandBuildContext {}
