/*
 * Alice sets up two book shops: an admin shop (#1, entity e1) that sells her signed book, and a
 * player shop (#2, e2) whose chest holds the book and one blank book and quill. Bob then buys from
 * both. The test checks the generation of each copy, that a blank book is used up per sale, and
 * that a copy of a copy cannot be offered. Menu slot numbers are positions in the open screen, and
 * button 1 on PICKUP is a right-click that moves one item.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Book shops: an admin shop copies its stored book, a player shop copies the chest's book onto a chest quill. */
class BookShopTest {

    @TempDir
    Path dir;

    @Test
    void bookShopsSellCopiesButNotCopiesOfCopies() {
        // All later steps depend on ids, stock and inventories from earlier steps, so one server
        // serves the whole test.
        try (Server server = Server.start(dir)) {
            // admin shop #1 (e1): Alice's signed book "Tales" for 1 emerald
            String out = server.run("join Alice op", "join Bob", "Alice give emerald 10", "Alice give writable_book 1",
                    "Alice sign Tales", "Alice pos 5.5 64 0.5 0 0", "Alice /shopkeeper admin", "Alice click 28 0 PICKUP",
                    "Alice click 63 0 PICKUP", "Alice click 0 0 PICKUP", "Alice click 63 0 PICKUP", "Alice click 64 0 PICKUP",
                    "Alice click 9 1 PICKUP", "Alice click 64 0 PICKUP", "Alice screen", "Alice close");
            assertTrue(out.contains("[Alice overlay] This is now a book shop."), out);
            // The book stored in the admin trade is the original, generation 0.
            assertTrue(out.contains("0: 1 minecraft:written_book \"Tales\" book \"Tales\" by Alice generation 0"), out);

            // player shop #2 (e2): the book and a blank book and quill go into its chest; a copy costs 2 emeralds
            out = server.run("Alice pos 0.5 64 0.5 0 0", "Alice give chest 1", "Alice use 2 63 0 up", "/shopkeeper give Alice",
                    "Alice use 2 64 0 up", "Alice use 0 63 3 up", "Alice click 28 0 PICKUP", "Alice close",
                    "Alice give writable_book 1", "Alice use 2 64 0 up", "Alice click 27 0 QUICK_MOVE", "Alice click 29 0 QUICK_MOVE",
                    "Alice close", "Alice /shopkeeper edit 2", "Alice click 0 0 PICKUP", "Alice click 64 0 PICKUP",
                    "Alice click 9 1 PICKUP", "Alice click 9 1 PICKUP", "Alice click 64 0 PICKUP", "Alice screen", "Alice close");
            assertTrue(out.contains("[Alice overlay] These are the books in the shop's container."), out);
            // The editor counts the writable books in the chest, and exactly one was moved in.
            assertTrue(out.contains("Empty Book and Quills: 1"), out);

            // Both shops are villagers and are listed as e1 and e2 in the order they were created.
            out = server.run("Bob give emerald 10", "Bob pos 0.5 64 1.5 0 0", "entities", "Bob interact e1", "Bob trade 0",
                    "Bob close", "Bob interact e2", "Bob trade 0", "Bob trade 0", "Bob close", "block 2 64 0");
            assertTrue(out.contains("e1 minecraft:villager at 5.50 64 0.50") && out.contains("e2 minecraft:villager at 0.50 64 3.50"), out);
            // Two right-clicks on the price slot set 2 emeralds. The copy Bob takes is generation
            // 1, and the owner is told of the sale.
            assertTrue(out.contains("[Bob trade] took 1 minecraft:written_book \"Tales\" book \"Tales\" by Alice generation 1\n"
                    + "[Alice] [Shop] Bob bought 1x Tales for 2x Emerald"), out);
            // The single blank book was used by the first copy, so the second trade has no stock.
            assertTrue(out.contains("[Bob trade] offer 0 cannot be taken (out of stock)"), out);
            // the quill was used up, the original stays, the payment came in
            assertTrue(out.contains("slot 0: 2 minecraft:emerald\n  slot 1: 1 minecraft:written_book\n"), out);

            // a copy (generation 1) can be sold; its copy (generation 2) cannot
            out = server.run("Alice interact e1", "Alice trade 0", "Alice close", "Alice /shopkeeper edit 1",
                    "Alice click 63 0 PICKUP", "Alice click 1 0 PICKUP", "Alice click 63 0 PICKUP", "Alice click 64 0 PICKUP",
                    "Alice click 10 1 PICKUP", "Alice click 64 0 PICKUP", "Alice close", "Alice interact e1", "Alice trade 1",
                    "Alice close", "Alice /shopkeeper edit 1", "Alice click 64 0 PICKUP", "Alice click 2 0 PICKUP");
            // Alice buys a generation 1 copy from e1 and adds it as a second offer. Buying that
            // offer yields generation 2.
            assertTrue(out.contains("[Alice trade] took 1 minecraft:written_book \"Tales\" book \"Tales\" by Alice generation 2"), out);
            // Putting the generation 2 book into a trade is refused.
            assertTrue(out.contains("[Alice overlay] Copies of copies and tattered books can't be copied."), out);
        }
    }
}
