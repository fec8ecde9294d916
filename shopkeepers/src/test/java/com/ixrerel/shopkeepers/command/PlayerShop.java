package com.ixrerel.shopkeepers.command;

/** The console lines by which a player places a chest and makes a shop with the creation item, as a player would. */
final class PlayerShop {

    private PlayerShop() {}

    /** The player stands at (x+0.5, 64, z) facing south; the chest goes 3 blocks ahead and one west, the shop 3 ahead. */
    static String[] lines(String player, int x, int z) {
        return new String[] {
            player + " give minecraft:chest", player + " pos " + (x + 0.5) + " 64 " + z + " 0 0",
            player + " use " + (x - 1) + " 63 " + (z + 3) + " up", "/shopkeeper give " + player,
            player + " use " + (x - 1) + " 64 " + (z + 3) + " up", player + " use " + x + " 63 " + (z + 3) + " up",
            player + " close"};
    }
}
