package com.ixrerel.shopkeepers.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper remote <id> trades from anywhere; /shopkeeper tp <id> lands 2 blocks in front of the shop, facing it. */
class RemoteTpCommandTest {

    @TempDir
    Path dir;

    @Test
    void remoteTradesFromAfarAndTpLandsInFront() {
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "join Bob", "Alice pos 10.5 64 10.5 90 0", "Alice /shopkeeper admin", "Alice close");
            server.run("Alice pos 100 64 100 0 0");
            assertEquals("[Alice overlay] This shop has nothing for sale yet. Sneak + right-click to add trades.\n",
                server.run("Alice /shopkeeper remote 1"));

            // One trade, 5 emeralds for a diamond, set in the editor; then the trading screen opens from afar.
            server.run("Alice give minecraft:diamond", "Alice give minecraft:emerald 5", "Alice /shopkeeper edit 1",
                "Alice click 64 0 pickup", "Alice click 0 0 pickup", "Alice click 64 0 pickup",
                "Alice click 63 0 pickup", "Alice click 9 0 pickup", "Alice click 63 0 pickup", "Alice close");
            String screen = server.run("Alice /shopkeeper remote 1", "Alice screen");
            assertTrue(screen.startsWith("[Alice screen] \"Shop\" (merchant"), screen);
            assertTrue(screen.contains("offer 0: 5 minecraft:emerald \"Emerald\" -> 1 minecraft:diamond \"Diamond\""), screen);
            server.run("Alice close");

            assertEquals("[Alice] There is no shop #9.\n", server.run("Alice /shopkeeper remote 9"));
            assertEquals("[console] A player is required to run this command here\n", server.run("/shopkeeper tp 1"));
            assertTrue(server.run("Bob /shopkeeper remote 1").startsWith("[Bob] Incorrect argument for command"));
            assertTrue(server.run("Bob /shopkeeper tp 1").startsWith("[Bob] Incorrect argument for command"));

            // The shop faces west (yaw 90): Alice lands 2 blocks west of it, facing east, and looks right at it.
            String entities = server.run("Alice /shopkeeper tp 1", "entities");
            assertTrue(entities.contains("Alice minecraft:player at 8.50 64 10.50 yaw 270 "), entities);
            assertTrue(server.run("Alice /shopkeeper edit", "Alice screen").startsWith("[Alice screen] \"Edit admin shop\""));
        }
    }
}
