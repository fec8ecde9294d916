// Stand-in for Minecraft's permission set of a player or command source: here just the operator level (0-4).
package net.minecraft.commands;

public final class PermissionSet {
    private final int level;

    public PermissionSet(int level) {
        this.level = level;
    }

    public int level() { return level; }
}
