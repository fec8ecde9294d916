/*
 * Checks that /shopkeeper give gives the sender, named players or selectors a count of shop
 * creation items. These stack in the first hotbar slot. It also checks the error replies for a
 * count over 64, an unknown player, the console giving to itself and a non-operator.
 */
package com.ixrerel.shopkeepers.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper give [targets] [amount] puts creation items into the targets' inventories. */
class GiveCommandTest {

    @TempDir
    Path dir;

    @Test
    void givesCreationItemsByTargetsAndAmount() {
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "join Bob", "join Carol");
            // With no target, the item goes to the sender.
            assertEquals("[Alice] [Shopkeepers] Gave 1 shop creation item to 1 player.\n", server.run("Alice /shopkeeper give"));
            assertEquals("[Alice] [Shopkeepers] Gave 1 shop creation item to 1 player.\n", server.run("Alice /shopkeeper give Bob"));
            // @a matches all three players, and each gets 5.
            assertEquals("[Alice] [Shopkeepers] Gave 5 shop creation items to 3 players.\n", server.run("Alice /shopkeeper give @a 5"));
            assertEquals("[console] [Shopkeepers] Gave 2 shop creation items to 1 player.\n", server.run("/shopkeeper give Carol 2"));
            String inventories = server.run("Alice inventory", "Bob inventory", "Carol inventory");
            // Alice and Bob each hold 1 + 5 = 6 and Carol holds 5 + 2 = 7, all stacked in slot 0.
            assertTrue(inventories.contains("[Alice inventory] slot 0 (hand): 6 minecraft:knowledge_book \"Shopkeeper\""), inventories);
            assertTrue(inventories.contains("[Bob inventory] slot 0 (hand): 6 minecraft:knowledge_book \"Shopkeeper\""), inventories);
            assertTrue(inventories.contains("[Carol inventory] slot 0 (hand): 7 minecraft:knowledge_book \"Shopkeeper\""), inventories);

            // The argument parser caps the count at 64, so 65 is rejected before the command runs.
            assertEquals("[Alice] Integer must not be more than 64, found 65\n[Alice] ... give Bob 65<--[HERE]\n",
                server.run("Alice /shopkeeper give Bob 65"));
            assertEquals("[Alice] No player was found\n", server.run("Alice /shopkeeper give Dave"));
            // The console has no player of its own to receive the item.
            assertEquals("[console] A player is required to run this command here\n", server.run("/shopkeeper give"));
            // Bob is not an operator, so the command is refused and his count stays at 6.
            assertTrue(server.run("Bob /shopkeeper give").startsWith("[Bob] Incorrect argument for command"));
            assertTrue(server.run("Bob inventory").contains(": 6 minecraft:knowledge_book"));
        }
    }
}
