/*
 * Checks shop protection on a scripted server. It covers the shop mob, a sign shop with its
 * supporting block, and the stock chest, against breaking, opening, hoppers, copper golems,
 * explosions, lightning and despawning. Each threat is applied both to shop parts and to a plain
 * twin, such as a second chest or a summoned villager. Comparing the two shows that only the shop
 * is spared.
 */
package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop entities, signs and containers are protected from players, hoppers, golems, explosions, lightning, despawning. */
class ProtectionTest {

    @TempDir
    Path dir;

    @Test
    void shopsAreProtected() throws IOException {
        // Villagers are the only allowed mob, so the first sign form is the oak sign.
        CreationItemTest.config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\"]}");
        try (Server server = Server.start(dir)) {
            // Two chests on hoppers, each with diamonds and emeralds; the one at 5 65 5 stocks Alice's shop.
            server.run("join Alice op", "join Bob", "Alice pos 0.5 64 0.5");
            // For each x/z pair, # is swapped for a y level: the hopper lands at y 64 and the
            // chest on top of it at y 65.
            for (String xz : new String[] {"5 # 5", "20 # 20"}) {
                // Sneaking makes the use on the hopper place the chest on it rather than open the
                // hopper.
                server.run("Alice give hopper", "Alice use " + xz.replace("#", "63") + " up", "Alice give chest", "Alice sneak on",
                        "Alice use " + xz.replace("#", "64") + " up", "Alice sneak off", "Alice give emerald 3", "Alice give diamond 10",
                        "Alice use " + xz.replace("#", "65") + " up", "Alice click 27 0 QUICK_MOVE", "Alice click 28 0 QUICK_MOVE", "Alice close");
            }
            // The shop is stocked from the chest at 5 65 5 and stands at 2 64 2; a plain villager
            // is summoned next to it for comparison.
            server.run("/shopkeeper give Alice 2", "Alice use 5 65 5 up", "Alice use 2 63 2 up", "Alice close",
                    "summon villager 3 64 2", "tick 10");
            String out = server.run("block 5 64 5", "block 20 64 20", "golem 5 65 5", "golem 20 65 20");
            // The hopper under the shop chest has pulled nothing.
            assertTrue(out.contains("5 64 5: minecraft:hopper\n  (empty)"), out);
            // The hopper under the other chest has already pulled 2 diamonds.
            assertTrue(out.contains("20 64 20: minecraft:hopper\n  slot 0: 2 minecraft:diamond"), out);
            // The golem takes nothing from the shop chest but takes the 10 − 2 = 8 diamonds left
            // in the other chest.
            assertTrue(out.contains("The copper golem took nothing\nThe copper golem took 8 minecraft:diamond"), out);

            out = server.run("Bob use 5 65 5 up", "Bob screen", "Bob break 5 65 5", "Bob give hopper", "Bob use 6 63 5 up",
                    "Bob give chest", "Bob use 4 64 5 up", "block 6 64 5", "block 4 64 5");
            // Bob is refused access to the shop chest, so no screen opens.
            assertTrue(out.contains("[Bob overlay] This container belongs to Alice's shop.\n[Bob screen] (no screen open)"), out);
            assertTrue(out.contains("Bob breaks 5 65 5: cancelled"), out);
            // A hopper or chest placed beside the shop chest is refused, and both spots stay air.
            assertTrue(out.contains("[Bob overlay] You can't place that next to Alice's shop container.\n"
                    + "[Bob overlay] You can't place that next to Alice's shop container.\n6 64 5: minecraft:air\n4 64 5: minecraft:air"), out);

            // The shop mob has id e1 and the summoned villager e2.
            out = server.run("Bob attack e1", "kill e1", "lightning 2.5 64 2.5", "entities");
            assertTrue(out.contains("Bob attacks e1: cancelled\nCould not kill e1"), out);
            // Lightning leaves the shop mob at its place and not on fire.
            assertTrue(out.contains("e1 minecraft:villager at 2.50 64 2.50 yaw -180 tags shopkeepers.shop,shopkeepers.id.1 profession none head"), out);
            // The plain villager struck by the same lightning is burning.
            assertTrue(out.contains("e2 minecraft:villager at 3 64 2 yaw 0 profession none head 0 pitch 0 on fire"), out);
            assertFalse(out.contains("shopkeepers.id.1 profession none head -180 pitch 0 on fire"), out);

            // A sign shop: neither it nor its support breaks; an explosion spares them and the stock chest.
            out = server.run("Alice sneak on", "Alice use", "Alice sneak off", "Alice use", "Alice use 10 63 10 up", "Alice close",
                    "Bob break 10 64 10", "Bob break 10 63 10", "explode 7 65 7 6", "block 10 64 10", "block 10 63 10",
                    "block 5 65 5", "block 7 63 7");
            assertTrue(out.contains("[Bob overlay] This sign is a shop.") && out.contains("[Bob overlay] This block holds up a shop sign."), out);
            // No sign or chest item dropped, so neither was broken.
            assertFalse(out.contains("drop 1 minecraft:oak_sign") || out.contains("drop 1 minecraft:chest"), out);
            assertTrue(out.contains("10 64 10: minecraft:oak_sign[") && out.contains("10 63 10: minecraft:grass_block"), out);
            // The stock chest keeps its 10 diamonds.
            assertTrue(out.contains("5 65 5: minecraft:chest[facing=north,type=single,waterlogged=false]\n  slot 0: 10 minecraft:diamond"), out);
            // The ground at 7 63 7 was destroyed, which proves the explosion did break blocks
            // around the protected ones.
            assertTrue(out.contains("7 63 7: minecraft:air"), out);

            // A wall hanging sign is held by the block at its side, and that block is the one protected.
            out = server.run("/shopkeeper give Alice", "tick 2", "setblock 12 64 12 minecraft:stone", "setblock 11 64 11 minecraft:stone",
                    "Alice use", "Alice use", "Alice use", "Alice use", "Alice use 12 64 12 north", "Alice close",
                    "Bob break 11 64 11", "block 12 64 11");
            // Breaking the neighbour at 11 64 11 is cancelled, and the sign stays in place.
            assertTrue(out.contains("Bob breaks 11 64 11: cancelled\n12 64 11: minecraft:oak_wall_hanging_sign[facing=north"), out);

            // Far from every player, a plain mob despawns and a shop mob stays.
            out = server.run("Alice pos 30.5 64 30.5", "Alice /shopkeeper admin pig", "Alice close", "summon pig 30 64 33",
                    "Alice pos 300 64 300", "Bob pos 300 64 300", "tick", "entities");
            // The admin pig shop stays at the spot where the command created it.
            assertTrue(out.contains("minecraft:pig at 30.50 64 30.50"), out);
            // The summoned pig has despawned.
            assertFalse(out.contains("minecraft:pig at 30 64 33"), out);
        }
    }
}
