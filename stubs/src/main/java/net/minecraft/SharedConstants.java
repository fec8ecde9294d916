// Stand-in for Minecraft's SharedConstants: the running game's version.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(4671));

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
