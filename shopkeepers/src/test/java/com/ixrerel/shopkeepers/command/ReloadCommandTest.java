/*
 * Starts the server and expects it to have written config/shopkeepers.json and messages.json,
 * because the test reads both. It edits them on disk while the server runs, then checks that
 * nothing changes until an operator reloads. After the reload it checks that the new message
 * prefix, the disabled sign shops and the new entity order all take effect.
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

/** /shopkeeper reload makes changed config/shopkeepers.json and messages.json take effect at once. */
class ReloadCommandTest {

    @TempDir
    Path dir;

    @Test
    void reloadAppliesChangedFiles() throws IOException {
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "join Bob");
            Path config = dir.resolve("config/shopkeepers.json");
            Path messages = dir.resolve("config/shopkeepers/messages.json");
            // These replaces need the exact default text. If the default format changes, they
            // silently do nothing and the later assertions fail. The pig is placed before the
            // villager in the allowed list.
            Files.writeString(config, Files.readString(config).replace("\"allowSignShops\": true", "\"allowSignShops\": false")
                .replace("\"minecraft:villager\",", "\"minecraft:pig\", \"minecraft:villager\","));
            Files.writeString(messages, Files.readString(messages).replace("\"&8[&aShopkeepers&8] &r\"", "\"[Shops] \"")
                .replace("\"&aConfig reloaded.\"", "\"Reloaded!\""));

            // Bob may not reload. The help he sees next still carries the old prefix, so the
            // edited files are not read on their own.
            assertTrue(server.run("Bob /shopkeeper reload").startsWith("[Bob] Incorrect argument for command"));
            assertTrue(server.run("Bob /shopkeeper").contains("[Shopkeepers] Commands"));
            assertEquals("[Alice] [Shops] Reloaded!\n", server.run("Alice /shopkeeper reload"));

            String help = server.run("Bob /shopkeeper");
            assertTrue(help.startsWith("[Bob] [Shops] Commands"), help);
            assertTrue(help.endsWith("then a block.\n"), help); // no sign shops: no "pick the mob or a sign"
            // After the reload, a new admin shop made by the console is a pig, the first entry in
            // the edited allowed list.
            assertTrue(server.run("/shopkeeper admin", "entities").contains("e1 minecraft:pig at 0.50 64 0.50"));
            // The console may reload too, and its reply uses the new prefix and text.
            assertEquals("[console] [Shops] Reloaded!\n", server.run("/shopkeeper reload"));
        }
    }
}
