// Stand-in for Minecraft's permission check: a test on a permission set, such as Commands.LEVEL_GAMEMASTERS.
package net.minecraft.commands;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);
}
