// Part of the Fabric-loader stand-in: the console lines for open screens: printing, clicking, closing and trading.
package net.fabricmc.loader.impl.launch;

final class ScreenLines {
    private ScreenLines() {}

    static void register(Harness harness) {
    }
}
