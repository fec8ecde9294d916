/*
 * Sets removeInactiveShopsAfterDays to 2 and has Bob build a player shop linked to a chest. It
 * then shifts the mod's clock through the shopkeepers.clockOffsetDays property. /shopkeeper
 * inactive lists Bob once he has been away three days, but the daily check removes nothing on the
 * run that began counting logins. A second start removes the shop, keeps the chest and appends a
 * row to inactive-removals.csv.
 */
package com.ixrerel.shopkeepers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shops of owners away too long are listed, and removed by the daily check on a later run (never the first). */
class InactiveTest {

    @TempDir
    Path dir;

    @AfterEach
    void resetClock() {
        // The property is JVM-wide, so it is cleared to stop later tests running three days ahead.
        System.clearProperty("shopkeepers.clockOffsetDays");
    }

    @Test
    void listsAwayOwnersAndRemovesTheirShopsOnALaterRun() throws IOException, InterruptedException {
        Files.createDirectories(dir.resolve("config"));
        // This is written before the first start so that the setting is read at startup.
        Files.writeString(dir.resolve("config/shopkeepers.json"), "{\"removeInactiveShopsAfterDays\": 2}");
        try (Server server = Server.start(dir)) {
            // Bob places a chest at 0 64 0, uses the creation item on it and then at 2 63 2. The
            // removal row confirms the shop sits at 2 64 2 with its container at 0 64 0.
            server.run("join Alice op", "join Bob", "Bob give chest", "Bob use 0 63 0 up", "Alice /shopkeeper give Bob",
                    "Bob use 0 64 0 up", "Bob use 2 63 2 up", "Bob close");
            // Bob is not an operator, so the subcommand is not offered to him. Leaving starts his
            // offline time.
            String refused = server.run("Bob /shopkeeper inactive", "leave Bob");
            assertTrue(refused.contains("[Bob] Incorrect argument for command"), refused);

            String fresh = server.run("Alice /shopkeeper inactive");
            assertTrue(fresh.contains("Shops removeInactiveShopsAfterDays (2 days) would remove (0, nothing was removed)\nNone."), fresh);
            assertTrue(fresh.contains("Logins are counted from this server start on"), fresh);

            // Three days later, still on the run that started counting: listed, but the daily check removes nothing.
            System.setProperty("shopkeepers.clockOffsetDays", "3");
            // The argument 2 overrides the configured days. The 100 ticks give the daily check a
            // chance to run, yet "list all" still shows the shop on this run.
            String away = server.run("Alice /shopkeeper inactive 2", "tick 100", "Alice /shopkeeper list all");
            assertTrue(away.contains("Shops of owners offline for 2+ days (1, nothing was removed)\n"
                    + "#1 Bob's shop - Bob, last online 3 days ago, overworld 2 64 2"), away);
            assertTrue(away.contains("All shops (1)"), away);
            // Three days away is under a threshold of 4, so nobody is listed.
            assertTrue(server.run("Alice /shopkeeper inactive 4").contains("(0, nothing was removed)\nNone."));
        }
        try (Server server = Server.start(dir)) {
            // The offset is still 3 days on this second run, so the daily check removes Bob's
            // shop. The chest at 0 64 0 stays.
            String out = server.run("join Alice op", "tick 100", "Alice /shopkeeper list all", "block 0 64 0");
            assertTrue(out.contains("All shops (0)\nNone."), out);
            assertTrue(out.contains("0 64 0: minecraft:chest["), out);
        }
        Path removals = dir.resolve("config/shopkeepers/logs/inactive-removals.csv");
        // Written by the log thread.
        for (int i = 0; i < 100 && (!Files.exists(removals) || Files.readAllLines(removals).size() < 2); i++) Thread.sleep(20);
        List<String> lines = Files.readAllLines(removals);
        assertTrue(lines.get(0).startsWith("time,shop_id,shop_name,shop_type,owner_name"), lines.toString());
        // The row holds shop id 1, an empty name, the player_trading type, owner Bob, the 2-day
        // threshold, the world, then the shop and container positions.
        assertTrue(lines.size() == 2 && lines.get(1).contains(",1,,player_trading,Bob,") && lines.get(1).endsWith(",2,minecraft:overworld,2,64,2,0,64,0"), lines.toString());
    }
}
