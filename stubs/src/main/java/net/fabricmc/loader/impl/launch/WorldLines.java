// Part of the Fabric-loader stand-in: the console lines for the world: items in hand, using and breaking blocks, entities, explosions, lightning, golems.
package net.fabricmc.loader.impl.launch;

final class WorldLines {
    private WorldLines() {}

    static void register(Harness harness) {
    }
}
