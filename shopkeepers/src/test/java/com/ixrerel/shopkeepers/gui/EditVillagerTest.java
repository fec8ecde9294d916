/*
 * Tests the villager trade editor. The first test checks each refusal, then has Alice set one
 * trade of 1 book for 3 emeralds on a librarian. It checks that Bob is locked out while the editor
 * is open, that the trade is saved and tagged on close, that Bob pays the full price, and that a
 * CSV log line is written. The second test saves a trade, restarts the server in the same
 * directory and checks that the trade survives.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper editvillager edits a working villager's trades, saved on close with fixed prices; its refusals. */
class EditVillagerTest {

    /**
     * Each test method gets its own directory. The second test restarts inside the same one.
     */
    @TempDir
    Path dir;

    /**
     * Returns the id, such as "e3", from the first "Summoned eN" in the output. If there is none,
     * the test fails with the whole output.
     */
    private static String summoned(String out) {
        Matcher m = Pattern.compile("Summoned (e\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void editVillagerTradesWithFixedPrices() throws IOException {
        try (Server server = Server.start(dir)) {
            // The first try finds nothing in view. The admin shop then stands at z -3.5, and
            // turning to yaw 180 faces it, which gives "That's a shop".
            String out = server.run("join Alice op", "join Bob op", "Alice give book 5", "Alice give emerald 20",
                    "Bob give emerald 20", "Alice pos 0.5 64 0.5 0 0", "Alice /shopkeeper editvillager",
                    "Alice pos 0.5 64 -3.5", "Alice /shopkeeper admin", "Alice close", "Alice pos 0.5 64 0.5 180 0",
                    "Alice /shopkeeper editvillager");
            assertTrue(out.contains("[Alice] Look at a villager or wandering trader within 6 blocks."), out);
            assertTrue(out.contains("[Alice] That's a shop."), out);

            out = server.run("summon villager 0.5 64 3.5", "Alice pos 0.5 64 0.5 0 0", "Alice /shopkeeper editvillager");
            assertTrue(out.contains("[Alice] This villager has no job"), out);
            // The jobless villager is killed, so the librarian summoned at the same spot is the
            // only villager Alice looks at.
            server.run("kill " + summoned(out));
            String librarian = summoned(server.run("summon villager 0.5 64 3.5 librarian"));

            // hand (menu slot 72) holds the emeralds, 73 the books: 1 book for 3 emeralds
            out = server.run("Alice /shopkeeper editvillager", "Alice screen", "Alice click 73 0 PICKUP", "Alice click 0 1 PICKUP",
                    "Alice click 73 0 PICKUP", "Alice click 72 0 PICKUP", "Alice click 9 1 PICKUP", "Alice click 9 1 PICKUP",
                    "Alice click 9 1 PICKUP", "Alice click 72 0 PICKUP", "Bob pos 0.5 64 1.5 0 0", "Bob /shopkeeper editvillager",
                    "Bob interact " + librarian, "Alice close", "entities");
            // 81 slots are the 45 of the 9x5 grid plus 36 inventory slots, which puts the hotbar
            // at 72 and up.
            assertTrue(out.contains("[Alice screen] \"Trades of Villager\" (generic_9x5, 81 slots)"), out);
            assertTrue(out.contains("[Bob] Someone is editing this villager's trades right now."), out);
            // While Alice's editor is open, Bob is turned away both by the command and by
            // right-clicking the villager.
            assertTrue(out.contains("[Bob overlay] Someone is editing this villager's trades right now."), out);
            // The trade is only saved when Alice closes the screen.
            assertTrue(out.contains("[Alice] Saved 1 trades for this Villager."), out);
            assertTrue(out.contains("tags shopkeepers.edited_trades,shopkeepers.fixed_prices profession librarian"), out);

            // the villager's usual discount is undone: Bob pays the base price
            out = server.run("Bob interact " + librarian, "Bob screen", "Bob trade 0", "Bob close", "Bob inventory");
            assertTrue(out.contains("offer 0: 3 minecraft:emerald \"Emerald\" -> 1 minecraft:book \"Book\""), out);
            assertTrue(out.contains("[Bob trade] took 1 minecraft:book"), out);
            // Bob had 20 emeralds and paid the fixed 3, which leaves 17.
            assertTrue(out.contains("17 minecraft:emerald"), out);
        }
        // The log is read after the try block has closed the server. The expected line holds the
        // block 0 64 3 under the villager at 0.5 64 3.5 and the trade as text.
        String edits = Files.readString(dir.resolve("config/shopkeepers/logs/villager-edits.csv"));
        assertTrue(edits.contains(",Alice,") && edits.contains(",minecraft:librarian,minecraft:overworld,0,64,3,,3x emerald -> 1x book,unlimited,false"), edits);
    }

    @Test
    void editedTradesComeBackAfterARestart() {
        // The first server sets and saves the same 1 book for 3 emeralds trade, then shuts down.
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "Alice give book 5", "Alice give emerald 20", "summon villager 0.5 64 3.5 librarian",
                    "Alice pos 0.5 64 0.5 0 0", "Alice /shopkeeper editvillager", "Alice click 73 0 PICKUP", "Alice click 0 1 PICKUP",
                    "Alice click 73 0 PICKUP", "Alice click 72 0 PICKUP", "Alice click 9 1 PICKUP", "Alice click 9 1 PICKUP",
                    "Alice click 9 1 PICKUP", "Alice click 72 0 PICKUP", "Alice close");
        }
        // A second server on the same directory can only know the trade from what the first one
        // saved.
        try (Server server = Server.start(dir)) {
            // (?s) lets .* cross lines, and the greedy match keeps the id written just before the
            // villager entry.
            String librarian = server.run("entities").replaceAll("(?s).*\\b(e\\d+) minecraft:villager.*", "$1");
            // Bob gets exactly 3 emeralds, so the trade only goes through if the price is still 3.
            String out = server.run("join Bob", "Bob give emerald 3", "Bob pos 0.5 64 1.5 0 0", "Bob interact " + librarian,
                    "Bob screen", "Bob trade 0");
            assertTrue(out.contains("offer 0: 3 minecraft:emerald \"Emerald\" -> 1 minecraft:book \"Book\"\n"), out);
            assertTrue(out.contains("[Bob trade] took 1 minecraft:book"), out);
        }
    }
}
