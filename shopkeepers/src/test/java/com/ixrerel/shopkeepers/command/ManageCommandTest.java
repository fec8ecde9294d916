/*
 * Sets the per-player limit to one shop, then creates shops #1 (Bob), #2 (Carol) and the admin
 * shop #3. It drives edit, remove and transfer both by id and by the shop the player looks at. It
 * checks each refusal message first, then the successful paths. Ownership and the shop limit carry
 * over from step to step, so the order of the calls matters.
 */
package com.ixrerel.shopkeepers.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper edit|remove|transfer by id and by the shop looked at, with their refusals. */
class ManageCommandTest {

    @TempDir
    Path dir;

    @Test
    void editRemoveTransferByIdAndByLook() throws IOException {
        // The config is written before the server starts, so the limit of one shop per player
        // applies from the first command.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shopkeepers.json"), "{\"maxShopsPerPlayer\": 1}");
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "join Bob", "join Carol");
            server.run(PlayerShop.lines("Bob", 6, 5)); // #1, Bob at 6.5 64 5 looking at it
            server.run(PlayerShop.lines("Carol", 20, 5)); // #2
            server.run("Alice pos 40.5 64 40.5 0 0", "Alice /shopkeeper admin", "Alice close"); // #3

            // Someone else's shop, by id and by look.
            assertEquals("[Carol] You can't edit that shop.\n", server.run("Carol /shopkeeper edit 1"));
            assertEquals("[Carol] You can't remove that shop.\n", server.run("Carol /shopkeeper remove 1"));
            // Carol stands where Bob stood with yaw 0, so she faces Bob's shop at z 8 and no id is
            // needed.
            assertEquals("[Carol] You can't give away that shop.\n",
                server.run("Carol pos 6.5 64 5 0 0", "Carol /shopkeeper transfer Carol"));
            assertEquals("[Bob] Bob already owns that shop.\n", server.run("Bob /shopkeeper transfer 1 Bob"));
            // Carol already owns shop #2 and the limit is 1, so the transfer is refused.
            assertEquals("[Bob] Carol already owns the maximum of 1 shops.\n", server.run("Bob /shopkeeper transfer 1 Carol"));
            assertEquals("[Alice] Admin shops have no owner.\n", server.run("Alice /shopkeeper transfer 3 Bob"));
            assertEquals("[Alice] There is no shop #9.\n", server.run("Alice /shopkeeper remove 9"));
            // Yaw 180 turns Bob north, away from his shop at z 8, so nothing is looked at and the
            // usage hint is printed.
            assertEquals("[Bob] Look at a shop, or give its id (see /shopkeeper list).\n",
                server.run("Bob pos 6.5 64 5 180 0", "Bob /shopkeeper edit"));
            // An unknown player name is reported in the command parser's own wording.
            assertEquals("[Bob] No player was found\n", server.run("Bob pos 6.5 64 5 0 0", "Bob /shopkeeper transfer Dave"));

            // The owner edits by look; Carol removes hers by look and gets the item back; Bob hands his over by look.
            assertTrue(server.run("Bob /shopkeeper edit", "Bob screen").startsWith("[Bob screen] \"Edit shop\""));
            server.run("Bob close");
            // Carol faces her own shop at x 20, z 8. Removing it puts the creation item back in
            // her hand slot.
            String removed = server.run("Carol pos 20.5 64 5 0 0", "Carol /shopkeeper remove", "Carol inventory");
            assertTrue(removed.startsWith("[Carol] [Shopkeepers] Removed shop #2 Carol's shop.\n"
                + "[Carol inventory] slot 0 (hand): 1 minecraft:knowledge_book \"Shopkeeper\""), removed);
            // Carol owned no shops after the removal, so the limit of 1 no longer blocks the
            // transfer. Both the giver and the new owner get a message, and the shop's name
            // already shows Carol as owner.
            assertEquals("[Bob] [Shopkeepers] Shop #1 Carol's shop now belongs to Carol.\n"
                + "[Carol] [Shopkeepers] You now own shop #1 Carol's shop.\n", server.run("Bob /shopkeeper transfer Carol"));
            // After the transfer, Bob is refused like any other player who is not the owner.
            assertEquals("[Bob] You can't edit that shop.\n", server.run("Bob /shopkeeper edit"));
            // The console removes by id with no ownership refusal. It cannot act by look, as the
            // next line checks.
            assertEquals("[console] [Shopkeepers] Removed shop #1 Carol's shop.\n", server.run("/shopkeeper remove 1"));
            assertEquals("[console] A player is required to run this command here\n", server.run("/shopkeeper remove"));
        }
    }
}
