/*
 * Drives a scripted server end to end to check buying at a player's shop. Each test first writes a
 * config that allows villagers as shop mobs. Alice then sets up a chest-stocked shop, and Bob
 * trades through the merchant screen. The printed output is checked by substring and by occurrence
 * counts, with count doing the counting. After the server is closed, the dated purchase CSV under
 * the temp directory is read. The second test checks that a screen opened while stock existed
 * still refuses goods the chest no longer holds.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buying at a player's mob shop and sign shop: stock and payment through the chest, owner notice, log, sound. */
class TradingTest {

    /**
     * JUnit hands each test method a new empty directory, which Server.start uses as its root, so
     * config files and purchase logs never carry over from one test to the next.
     */
    @TempDir
    Path dir;

    /**
     * Counts the non-overlapping literal occurrences of part in out.
     */
    private static int count(String out, String part) {
        // Pattern.quote makes brackets, dots and parentheses literal, and limit -1 keeps trailing
        // empty pieces, so a match at the very end still counts; for example "x ab ab" split on
        // "ab" gives three pieces, that is two matches.
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void tradingMovesStockNotifiesLogsAndCloses() throws IOException {
        // The config must be on disk before Server.start below, so the started server allows
        // villagers as shop mobs.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shopkeepers.json"), "{\"allowedEntityTypes\": [\"minecraft:villager\"]}");
        // The try block closes the server before the CSV is read after it.
        try (Server server = Server.start(dir)) {
            // Alice's shop sells 1 diamond for 2 emeralds; she puts 3 diamonds into its chest
            server.run("join Alice", "join Bob", "Alice pos 0.5 64 0.5 0 0", "Alice give diamond 3", "Alice give emerald 1",
                    "Alice give chest 1", "Alice use 2 63 0 up", "/shopkeeper give Alice", "Alice use 2 64 0 up",
                    "Alice use 0 63 3 up", "Alice click 64 0 PICKUP", "Alice click 0 1 PICKUP", "Alice click 64 0 PICKUP",
                    "Alice click 65 0 PICKUP", "Alice click 9 1 PICKUP", "Alice click 9 1 PICKUP", "Alice click 65 0 PICKUP",
                    "Alice close", "Alice use 2 64 0 up", "Alice click 28 0 QUICK_MOVE", "Alice close",
                    "Bob give emerald 10", "Bob pos 0.5 64 1.5 0 0");
            // Lists every entity so the shop mob's generated id can be taken from the output
            // rather than assumed.
            String out = server.run("entities");
            // (?s) lets .* run across lines, and the greedy leading .* makes the last villager
            // line win; for a line "e1 minecraft:villager at ...", the result is "e1".
            String shopEntity = out.replaceAll("(?s).*\\b(e\\d+) minecraft:villager.*", "$1");

            // With three diamonds in stock, Bob's first two trades land in the same tick, the
            // third comes after ten ticks, and the fourth, made after the screen is listed again,
            // finds the shop empty.
            out = server.run("Bob interact " + shopEntity, "Bob screen", "Bob trade 0", "Bob trade 0", "tick 10", "Bob trade 0",
                    "Bob screen", "Bob trade 0", "block 2 64 0");
            assertTrue(out.contains("[Bob screen] \"Alice's shop\" (merchant, 39 slots)"), out);
            assertTrue(out.contains("offer 0: 2 minecraft:emerald \"Emerald\" -> 1 minecraft:diamond \"Diamond\"\n"), out);
            // Exactly three trades succeed, matching the three diamonds stocked, and Alice gets
            // one notice per purchase.
            assertEquals(3, count(out, "[Bob trade] took 1 minecraft:diamond"), out);
            assertEquals(3, count(out, "[Alice] [Shop] Bob bought 1x Diamond for 2x Emerald"), out);
            // two trades in the same tick: one sound; the third, ten ticks later, plays again
            assertEquals(2, count(out, "sound minecraft:entity.villager.yes at 0.5 64.0 3.5"), out);
            // The second screen listing, taken after the third trade, already marks the offer out
            // of stock.
            assertTrue(out.contains("-> 1 minecraft:diamond \"Diamond\" (out of stock)"), out);
            assertTrue(out.contains("[Bob trade] offer 0 cannot be taken (out of stock)"), out);
            // The chest holds 3 trades × 2 emeralds = 6 emeralds in slot 1.
            assertTrue(out.contains("2 64 0: minecraft:chest") && out.contains("slot 1: 6 minecraft:emerald"), out);
            // No slot 0 line means the slot that held the diamonds is now empty.
            assertTrue(!out.contains("slot 0:"), out);

            // Moving Bob 20 blocks away and running one tick is enough for his trade screen to
            // close.
            out = server.run("Bob pos 20 64 20", "tick", "Bob screen");
            assertTrue(out.contains("[Bob screen] (no screen open)"), out);

            // the same shop as a sign: used like a block; removing the shop closes the screen
            out = server.run("Alice /shopkeeper edit 1", "Alice click 32 0 PICKUP", "Alice close", "block 0 64 3",
                    "Bob pos 0.5 64 1.5 0 0", "Bob use 0 64 3 north", "Bob screen",
                    "Alice /shopkeeper remove 1", "tick", "Bob screen");
            // After the edit, a sign stands at 0 64 3, where the shop was, and Bob opens it by
            // using the block.
            assertTrue(out.contains("0 64 3: minecraft:oak_sign"), out);
            // The chest is still empty, so the sign's offer shows out of stock at once.
            assertTrue(out.contains("offer 0: 2 minecraft:emerald \"Emerald\" -> 1 minecraft:diamond \"Diamond\" (out of stock)"), out);
            // Checking the end of the output proves that the last screen query, made after the
            // removal, found nothing open.
            assertTrue(out.endsWith("[Bob screen] (no screen open)\n"), out);
        }
        // The log file name carries today's date from LocalDate.now(), so it is read on the same
        // day the server wrote it.
        List<String> log = Files.readAllLines(dir.resolve("config/shopkeepers/logs/purchases-" + LocalDate.now() + ".csv"));
        // Three purchases give three rows; index 1 is checked as a purchase, so the first line
        // precedes the rows.
        assertEquals(4, log.size(), String.join("\n", log));
        // The row records the seller Alice, the buyer Bob, 1 diamond for 2 emeralds, and the block
        // 0 64 3 in the overworld, which is where the shop mob at 0.5 64 3.5 stands.
        assertTrue(log.get(1).matches(".*,1,,player_trading,Alice,.*,Bob,.*,minecraft:diamond,1,,minecraft:emerald,2,,,minecraft:overworld,0,64,3"), log.get(1));
    }

    /**
     * Two offers are in stock when Bob's screen opens; the diamonds are then removed behind his
     * back.
     */
    @Test
    void staleScreenSellsOnlyWhatTheChestStillHolds() throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shopkeepers.json"), "{\"allowedEntityTypes\": [\"minecraft:villager\"]}");
        try (Server server = Server.start(dir)) {
            // 1 diamond for 2 emeralds and 1 gold ingot for 1 emerald, both in stock when Bob opens the screen
            server.run("join Alice", "join Bob", "Alice pos 0.5 64 0.5 0 0", "Alice give diamond 3", "Alice give emerald 1",
                    "Alice give gold_ingot 2", "Alice give chest 1", "Alice use 2 63 0 up", "/shopkeeper give Alice",
                    "Alice use 2 64 0 up", "Alice use 0 63 3 up", "Alice click 64 0 PICKUP", "Alice click 0 1 PICKUP",
                    "Alice click 64 0 PICKUP", "Alice click 66 0 PICKUP", "Alice click 1 1 PICKUP", "Alice click 66 0 PICKUP",
                    "Alice click 65 0 PICKUP", "Alice click 9 1 PICKUP", "Alice click 9 1 PICKUP", "Alice click 10 1 PICKUP",
                    "Alice click 65 0 PICKUP", "Alice close", "Alice use 2 64 0 up", "Alice click 28 0 QUICK_MOVE",
                    "Alice click 30 0 QUICK_MOVE", "Alice close", "Bob give emerald 10", "Bob pos 0.5 64 1.5 0 0", "Bob interact e1");
            // Alice takes the diamonds out while Bob's screen is open
            String out = server.run("Alice use 2 64 0 up", "Alice click 0 0 QUICK_MOVE", "Alice close", "Bob trade 0",
                    "Bob trade 1", "Bob close", "Bob inventory", "block 2 64 0");
            // Trading from the already-open screen still checks the chest, so the diamond offer is
            // refused.
            assertTrue(out.contains("[Bob trade] offer 0 cannot be taken (out of stock)"), out);
            // Zero occurrences of "Diamond" rules out both a diamond handed over and a diamond
            // notice or offer line in this output.
            assertEquals(0, count(out, "Diamond"), out);
            assertTrue(out.contains("[Bob trade] took 1 minecraft:gold_ingot"), out);
            // Bob keeps 10 − 1 = 9 emeralds, and the chest holds the 1 emerald paid plus 1 of the
            // 2 gold ingots.
            assertTrue(out.contains("9 minecraft:emerald") && out.contains("slot 0: 1 minecraft:emerald\n  slot 1: 1 minecraft:gold_ingot\n"), out);
        }
        List<String> log = Files.readAllLines(dir.resolve("config/shopkeepers/logs/purchases-" + LocalDate.now() + ".csv"));
        // One purchase row follows the first line, so the refused trade left no entry in the log.
        assertEquals(2, log.size(), String.join("\n", log));
    }
}
