/*
 * Checks that /shopkeeper history pages a shop's sales newest first, ten to a page, and refuses
 * players who do not own the shop. seedLogs writes the CSV files before Server.start, so the mod
 * finds them on disk. The history helper then ticks until the reply arrives from the log thread.
 */
package com.ixrerel.shopkeepers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.log.PurchaseLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A shop's sales from the daily purchase logs, newest first, ten a page. */
class HistoryTest {

    @TempDir
    Path dir;

    /** Seven sales yesterday and five today at shop #1, in the format the mod writes. */
    private void seedLogs() throws IOException {
        // The mod reads its daily purchase files from this folder under the game directory.
        Path logs = Files.createDirectories(dir.resolve("config/shopkeepers/logs"));
        LocalDate today = LocalDate.now();
        for (int day = 0; day < 2; day++) {
            LocalDate date = today.minusDays(day);
            List<String> lines = new ArrayList<>(List.of(PurchaseLog.HEADER));
            // Today (day 0) gets Carl1 to Carl5 and yesterday gets Bob1 to Bob7, so shop #1 has 12
            // sales in total.
            for (int i = 1; i <= (day == 0 ? 5 : 7); i++) {
                String buyer = (day == 0 ? "Carl" : "Bob") + i;
                // The second column is the shop id, 1. Today's rows carry a second price item
                // (book, 1), while yesterday's leave both of those fields empty. This is why only
                // Carl rows show "+ 1x book".
                lines.add(date + "T10:0" + i + ":00,1,,villager,admin,admin," + buyer + ",u,minecraft:bread," + i
                        + ",,minecraft:emerald,2," + (day == 0 ? "minecraft:book,1" : ",") + ",minecraft:overworld,5,64,5");
            }
            Files.write(logs.resolve("purchases-" + date + ".csv"), lines);
        }
    }

    /** Runs a history line and ticks until its reply (read from the logs on the log thread) has arrived. */
    private static String history(Server server, String line) {
        String out = server.run(line, "tick");
        // Up to 100 extra ticks, stopping at either the sales header or the refusal text. If
        // neither arrives, the partial output is returned and the assertion prints it.
        for (int i = 0; i < 100 && !out.contains("Sales of") && !out.contains("only see"); i++) out += server.run("tick");
        return out;
    }

    @Test
    void pagesNewestFirstAndRefusesOthers() throws IOException {
        seedLogs();
        try (Server server = Server.start(dir)) {
            // The two admin shops get ids #1 and #2. Only #1 has logged rows.
            server.run("join Alice op", "join Bob", "Alice pos 5 64 5", "Alice /shopkeeper admin", "Alice /shopkeeper admin");

            String first = history(server, "Alice /shopkeeper history 1");
            // 12 rows at ten per page gives 2 pages.
            assertTrue(first.contains("Sales of #1 Admin shop (page 1 of 2, 12 in total)"), first);
            // Newest first: Carl5 to Carl1 and then Bob7 to Bob3 fill page 1, which leaves Bob2
            // and Bob1 for page 2.
            assertTrue(first.indexOf("Carl5 got 5x bread for 2x emerald + 1x book") < first.indexOf("Carl1 got"), first);
            assertTrue(first.contains("Bob3 got 3x bread for 2x emerald"), first);
            assertFalse(first.contains("Bob2"), first);
            assertTrue(first.contains("Next: /shopkeeper history 1 2"), first);

            String second = history(server, "Alice /shopkeeper history 1 2");
            assertTrue(second.contains("(page 2 of 2, 12 in total)") && second.contains("Bob1 got 1x bread"), second);
            assertFalse(second.contains("Next:"), second);

            String past = history(server, "Alice /shopkeeper history 1 3");
            // A page past the last one still gets the header with the real total.
            assertTrue(past.contains("(page 3 of 2, 12 in total)") && past.contains("No sales on this page."), past);

            String none = history(server, "Alice /shopkeeper history 2");
            assertTrue(none.contains("Sales of #2 Admin shop (page 1 of 1, 0 in total)") && none.contains("No sales logged yet."), none);

            String refused = history(server, "Bob /shopkeeper history 1");
            // Bob is not an operator and does not own admin shop #1.
            assertTrue(refused.contains("[Bob] You can only see the history of your own shops."), refused);
        }
    }
}
