/*
 * Creates one admin shop as the operator Alice and one player shop as Bob. It then checks the
 * exact output of every list form for the owner, an operator and the console. Each expected line
 * holds the shop id, name, trade count, world and block position.
 */
package com.ixrerel.shopkeepers.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper list [all|admin|<player>]; only operators name an owner, the console must. */
class ListCommandTest {

    @TempDir
    Path dir;

    @Test
    void listsOwnAllAdminAndByOwner() {
        try (Server server = Server.start(dir)) {
            // The admin shop is created first, so it gets #1. Alice stands at 10.5 64 20.5, which
            // shows as block 10 64 20 in the list line.
            server.run("join Alice op", "join Bob", "Alice pos 10.5 64 20.5 0 0", "Alice /shopkeeper admin", "Alice close");
            // With x 6 and z 5, Bob stands at 6.5 64 5 facing south, and the shop goes 3 blocks
            // ahead at z 8. That gives "6 64 8" in the expected line.
            server.run(PlayerShop.lines("Bob", 6, 5));
            String bobs = "#2 Bob's shop - 0 trades, overworld 6 64 8\n";
            String admin = "#1 Admin shop - 0 trades, overworld 10 64 20\n";

            assertEquals("[Bob] [Shopkeepers] Your shops (1)\n" + bobs, server.run("Bob /shopkeeper list"));
            // Alice owns no shops, so the header count is 0 and "None." follows. A hint then
            // points to the admin listing because one admin shop exists.
            assertEquals("[Alice] [Shopkeepers] Your shops (0)\nNone.\n"
                + "Admin shops aren't owned by anyone: 1 exists. See /shopkeeper list admin.\n", server.run("Alice /shopkeeper list"));
            assertEquals("[Alice] [Shopkeepers] All shops (2)\n" + admin + bobs, server.run("Alice /shopkeeper list all"));
            assertEquals("[Alice] [Shopkeepers] Admin shops (1)\n" + admin, server.run("Alice /shopkeeper list admin"));
            // The lowercase "bob" is echoed in the header as typed, yet it still finds Bob's shop.
            assertEquals("[Alice] [Shopkeepers] bob's shops (1)\n" + bobs, server.run("Alice /shopkeeper list bob"));
            assertEquals("[console] [Shopkeepers] Bob's shops (1)\n" + bobs, server.run("/shopkeeper list Bob"));

            // With no owner named, the console gets the parser's requirement error instead of a
            // list.
            assertEquals("[console] A player is required to run this command here\n", server.run("/shopkeeper list"));
            // Bob may not name another owner or ask for all shops, so both fail as argument
            // errors.
            assertTrue(server.run("Bob /shopkeeper list Alice").startsWith("[Bob] Incorrect argument for command"));
            assertTrue(server.run("Bob /shopkeeper list all").startsWith("[Bob] Incorrect argument for command"));
        }
    }
}
