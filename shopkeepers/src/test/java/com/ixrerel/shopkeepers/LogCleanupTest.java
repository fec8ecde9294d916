/*
 * Checks that daily purchase logs older than purchaseLogDays are deleted at startup, on
 * /shopkeeper reload, and when the first purchase of a new day is logged. The test shifts the JVM
 * default time zone to move "today" forward. It then seeds and polls the log folder, because
 * deletions happen on the log thread.
 */
package com.ixrerel.shopkeepers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Daily purchase logs older than purchaseLogDays go at start, on reload and with the first purchase of a new day. */
class LogCleanupTest {

    /**
     * Captured once at class load so each test can restore the JVM-wide default it changes.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @TempDir
    Path dir;

    @AfterEach
    void resetZone() {
        TimeZone.setDefault(ZONE);
    }

    private Path logs() {
        return dir.resolve("config/shopkeepers/logs");
    }

    private void seed(LocalDate... days) throws IOException {
        Files.createDirectories(logs());
        for (LocalDate day : days) Files.writeString(logs().resolve("purchases-" + day + ".csv"), "");
    }

    /** The log files left once the log thread has done its work (polled until they match). */
    private Set<String> waitFor(Set<String> expected) throws IOException, InterruptedException {
        // Each pass sleeps 20 ms and then lists the folder, for at most 100 passes (about 2
        // seconds). The last listing is returned, so a mismatch shows up in assertEquals.
        Set<String> names = Set.of();
        for (int i = 0; i < 100 && !names.equals(expected); i++) {
            Thread.sleep(20);
            try (Stream<Path> files = Files.list(logs())) {
                names = files.map(f -> f.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
            }
        }
        return names;
    }

    private static Set<String> files(LocalDate... days) {
        return Stream.of(days).map(d -> "purchases-" + d + ".csv").collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void oldLogsAreDeletedAtStartOnReloadAndOnANewDay() throws IOException, InterruptedException {
        // The server's clock starts at UTC-12; moving the zone to UTC+14 later turns it into a later day.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        // "today" is taken in UTC-12.
        LocalDate today = LocalDate.now();
        // With the default of 30 days, the 40- and 31-day logs go at startup. The 30-day log
        // stays, so a log exactly purchaseLogDays old is kept.
        seed(today.minusDays(40), today.minusDays(31), today.minusDays(30), today.minusDays(3));
        try (Server server = Server.start(dir)) {
            assertEquals(files(today.minusDays(30), today.minusDays(3)), waitFor(files(today.minusDays(30), today.minusDays(3))));

            Path config = dir.resolve("config/shopkeepers.json");
            // Edits the generated config text. This relies on its exact "purchaseLogDays": 30
            // formatting; if the text does not match, the limit stays 30 and the next check fails.
            Files.writeString(config, Files.readString(config).replace("\"purchaseLogDays\": 30", "\"purchaseLogDays\": 5"));
            assertTrue(server.run("/shopkeeper reload").contains("Config reloaded."));
            // With a limit of 5, the 30-day log goes and the 3-day log stays.
            assertEquals(files(today.minusDays(3)), waitFor(files(today.minusDays(3))));

            // An admin shop selling 5 bread for 3 emeralds.
            String inventory = server.run("join Alice op", "join Bob", "Alice pos 8 64 8", "Alice /shopkeeper admin",
                    "Alice give bread 5", "Alice give emerald 3", "Alice inventory");
            String bread = slot(inventory, "bread"), emerald = slot(inventory, "emerald");
            // Each item is picked up from Alice's inventory, clicked into the editor (slot 0 for
            // the result, slot 9 for the price) and put back into its own slot.
            server.run("Alice click " + bread + " 0 PICKUP", "Alice click 0 0 PICKUP", "Alice click " + bread + " 0 PICKUP",
                    "Alice click " + emerald + " 0 PICKUP", "Alice click 9 0 PICKUP", "Alice click " + emerald + " 0 PICKUP",
                    "Alice close");

            // This file is seeded mid-run and must survive until a new day triggers cleanup.
            seed(today.minusDays(20));
            // UTC+14 is 26 hours ahead of UTC-12, so "later" is one or two days after "today".
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            LocalDate later = LocalDate.now();
            // Bob's trade is the first purchase on the new day. Counted from "later", the 3-day
            // log is 4 or 5 days old and stays within 5. The 20-day log is deleted and a file for
            // "later" is written.
            String out = server.run("Bob give emerald 3", "Bob interact e1", "Bob trade 0");
            assertTrue(out.contains("[Bob trade] took 5 minecraft:bread"), out);
            assertEquals(files(today.minusDays(3), later), waitFor(files(today.minusDays(3), later)));
        }
    }

    /** The editor's slot showing the inventory slot that holds the item: the hotbar is 63-71, the rest 36-62. */
    private static String slot(String inventory, String item) {
        // Matches lines such as "slot 3: 5 minecraft:bread". [^:]* lets a marker like "(hand)" sit
        // before the colon.
        Matcher m = Pattern.compile("slot (\\d+)[^:]*: \\d+ minecraft:" + item).matcher(inventory);
        assertTrue(m.find(), inventory);
        int slot = Integer.parseInt(m.group(1));
        // Slot 0 becomes 63 and slot 8 becomes 71; slot 9 becomes 36 and slot 35 becomes 62.
        return String.valueOf(slot < 9 ? 63 + slot : 27 + slot);
    }
}
