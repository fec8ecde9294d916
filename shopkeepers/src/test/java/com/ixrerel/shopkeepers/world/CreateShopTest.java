/*
 * Checks player shop creation on a scripted server as a mob and as standing, wall and hanging
 * signs. Each attempt first selects a container, then places the shop. The expect helper runs one
 * command at a time and compares the start of its output, which walks every refusal message in
 * order. Inventory and entity listings then confirm that one creation item is used up per shop and
 * where each shop stands.
 */
package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player shop as a mob and as a sign (standing, wall, hanging), with every refusal; the item is used up. */
class CreateShopTest {

    @TempDir
    Path dir;

    /** Runs line pairs: the line, then the start of what it must print. */
    static void expect(Server server, String... pairs) {
        // The loop reads the array as pairs of command and expected prefix, so it needs an even
        // length.
        for (int i = 0; i < pairs.length; i += 2) {
            // A close command for the player named by the first word is sent after each command,
            // so a screen opened by one step cannot swallow the next.
            String out = server.run(pairs[i], pairs[i].split(" ")[0] + " close");
            // Only the expected prefix length is compared; Math.min keeps substring in range when
            // the output is shorter. An empty expected string matches any output.
            assertEquals(pairs[i + 1], out.substring(0, Math.min(out.length(), pairs[i + 1].length())), pairs[i] + "\n" + out);
        }
    }

    @Test
    void mobShopWithEveryRefusal() throws IOException {
        // Each player may own at most 2 shops.
        CreationItemTest.config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\"], \"maxShopsPerPlayer\": 2}");
        try (Server server = Server.start(dir)) {
            // Alice places six chests and gets five creation items; Bob, an operator, gets one.
            server.run("join Alice", "join Bob op", "Alice pos 0.5 64 0.5", "Alice give chest 6", "Alice use 2 63 2 up",
                    "Alice use 40 63 40 up", "Alice use 4 63 2 up", "Alice use 6 63 2 up", "Alice use 8 63 2 up",
                    "Alice use 10 63 2 up", "/shopkeeper give Alice 5", "/shopkeeper give Bob");
            // Steps: a spot with nothing selected; a container too far from 0 63 5; a broken
            // selection; Bob's shop claims 4 64 2; Alice is refused on that, on blocked and
            // occupied spots, then succeeds.
            expect(server,
                    "Alice use 0 63 5 up", "[Alice] First right-click a chest or barrel",
                    "Alice use 40 64 40 up", "[Alice] Container selected.",
                    "Alice use 0 63 5 up", "[Alice] The shop must be within 15 blocks of its container.",
                    "Alice use 6 64 2 up", "[Alice] Container selected.",
                    "Alice break 6 64 2", "drop 1 minecraft:chest",
                    "Alice use 0 63 5 up", "[Alice] The selected container is gone.",
                    "Alice use 4 64 2 up", "[Alice] Container selected.",
                    "Bob use 4 64 2 up", "[Bob] Container selected.",
                    "Bob use 4 63 6 up", "[Bob] Shop created!",
                    "Alice use 0 63 5 up", "[Alice] The selected container already stocks another shop.",
                    "Alice use 2 64 2 up", "[Alice] Container selected.",
                    "Alice use 2 63 2 up", "[Alice overlay] There's not enough room for a shop there.",
                    "Alice use 4 63 6 up", "[Alice overlay] There's already a shop there.",
                    "Alice use 0 63 5 up", "[Alice] Shop created!",
                    "Alice use 8 64 2 up", "[Alice] Container selected.");
            // Creating Alice's second shop opens its edit screen at once, a 9×4 generic screen.
            String out = server.run("Alice use 0 63 8 up", "Alice screen", "Alice close");
            assertTrue(out.contains("[Alice] Shop created!") && out.contains("[Alice screen] \"Edit shop\" (generic_9x4"), out);
            // The third attempt hits the limit of 2 set in the config.
            expect(server,
                    "Alice use 10 64 2 up", "[Alice] Container selected.",
                    "Alice use 0 63 11 up", "[Alice] You already own the maximum of 2 shops.");
            out = server.run("Alice use 8 64 2 up", "Alice inventory", "entities");
            // Alice's shops got ids 2 and 3 after Bob's 1, and the container at 8 64 2 went to her
            // second one.
            assertTrue(out.contains("That container already stocks shop #3"), out);
            // Five items minus two created shops leaves three.
            assertTrue(out.contains("slot 0 (hand): 3 minecraft:knowledge_book"), out);
            // Alice's first shop, id 2, faces the direction given by yaw -180.
            assertTrue(out.contains("minecraft:villager at 0.50 64 5.50 yaw -180 tags shopkeepers.shop,shopkeepers.id.2"), out);
        }
    }

    @Test
    void signShopsStandingWallAndHanging() throws IOException {
        // With villagers as the only mob, the first air use moves the form on to the oak sign.
        CreationItemTest.config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\"]}");
        try (Server server = Server.start(dir)) {
            // Stone at 8 63 8 and 8 64 8 forms a column, and clicking the east face of 8 65 8
            // places a third stone at 9 65 8. Three chests serve as containers.
            server.run("join Sam", "Sam pos 0.5 64 0.5", "Sam give stone 3", "Sam use 8 63 8 up", "Sam use 8 64 8 up",
                    "Sam use 8 65 8 east", "Sam give chest 3", "Sam use 5 63 5 up", "Sam use 6 63 8 up",
                    "Sam use 7 63 11 up", "/shopkeeper give Sam 8");
            // Steps: a standing sign is refused under 9 65 8, succeeds on top of 4 63 4, and a
            // wall sign goes on the north face of 8 64 8, which puts it at 8 64 7.
            expect(server,
                    "Sam use", "[Sam overlay] Shop mob: Oak sign",
                    "Sam use 5 64 5 up", "[Sam] Container selected.",
                    "Sam use 9 65 8 down", "[Sam overlay] Put a sign shop on a wall or on top of a block",
                    "Sam use 4 63 4 up", "[Sam] Shop created!",
                    "Sam use 6 64 8 up", "[Sam] Container selected.",
                    "Sam use 8 64 8 north", "[Sam] Shop created!",
                    "tick 2", "",
                    "Sam use 7 64 11 up", "[Sam] Container selected.");
            // Three more air uses move the form along so that the next use reports the oak hanging
            // sign.
            server.run("tick 2", "Sam use", "Sam use", "Sam use");
            // A hanging sign is refused on top of a block, then hung under the stone at 9 65 8,
            // where it ends up at 9 64 8.
            expect(server,
                    "Sam use", "[Sam overlay] Shop mob: Oak hanging sign",
                    "Sam use 3 63 3 up", "[Sam overlay] Put a hanging sign shop on a wall or under a block",
                    "Sam use 9 65 8 down", "[Sam] Shop created!");
            String out = server.run("block 4 64 4", "block 8 64 7", "block 9 64 8", "Sam inventory");
            assertTrue(out.contains("4 64 4: minecraft:oak_sign[rotation="), out);
            assertTrue(out.contains("8 64 7: minecraft:oak_wall_sign[facing=north"), out);
            assertTrue(out.contains("9 64 8: minecraft:oak_hanging_sign["), out);
            // Both faces carry the owner's name, and the sign is waxed.
            assertTrue(out.contains("  front: Shop | Sam | Right-click | to trade\n  back: Shop | Sam | Right-click | to trade\n  waxed: true"), out);
            // Eight items minus three signs created leaves five.
            assertTrue(out.contains("slot 0 (hand): 5 minecraft:knowledge_book"), out);
        }
    }
}
