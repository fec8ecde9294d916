/*
 * Starts the mod in an empty game directory and checks two things. First, the first start writes
 * shopkeepers.json and messages.json with their defaults and answers /shopkeeper with the command
 * list. Second, a malformed messages file is renamed aside with a broken- suffix and rewritten,
 * and an out-of-range maxTradePages is clamped.
 */
package com.ixrerel.shopkeepers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixrerel.shopkeepers.config.ShopConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first start writes the settings and texts; broken files are parked, bad settings clamped. */
class StartTest {

    @TempDir
    Path dir;

    @Test
    void firstStartWritesDefaultsAndAnswersHelp() throws IOException {
        try (Server server = Server.start(dir)) {
            String out = server.run("join Alice op", "Alice /shopkeeper");
            assertTrue(out.contains("[Alice] [Shopkeepers] Commands"), out);
        }
        Path config = dir.resolve("config/shopkeepers.json");
        // This is read after close, so the check covers the defaults written to disk.
        assertEquals(10, JsonParser.parseString(Files.readString(config)).getAsJsonObject().get("maxShopsPerPlayer").getAsInt());
        assertTrue(Files.readString(dir.resolve("config/shopkeepers/messages.json")).contains("\"help.list\""));
    }

    @Test
    void brokenMessagesAreParkedAndSettingsClamped() throws IOException {
        Path messages = dir.resolve("config/shopkeepers/messages.json");
        Files.createDirectories(messages.getParent());
        Files.writeString(messages, "{ not json");
        // Only this one setting is given. The others fall back to their defaults.
        Files.writeString(dir.resolve("config/shopkeepers.json"), "{\"maxTradePages\": 50}");
        try (Server server = Server.start(dir)) {
            // The requested 50 is clamped to 20, read from the live config while the server runs.
            assertEquals(20, ShopConfig.get().maxTradePages);
        }
        try (var files = Files.list(messages.getParent())) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("messages.json.broken-")));
        }
        assertTrue(Files.readString(messages).contains("\"help.list\""));
    }
}
