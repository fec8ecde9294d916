/*
 * Clicks the editor's rename button on an admin shop and sends chat lines as Alice, with Bob
 * present as a listener. It checks a valid name, a name that is too long, cancel, name removal and
 * timeout. The test also checks which chat lines are taken and which reach Bob. Each rename waits
 * for a "tick" line before the result shows.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor's rename button takes the next chat line as the shop's name. */
class RenameTest {

    @TempDir
    Path dir;

    @Test
    void renameByChat() {
        try (Server server = Server.start(dir)) {
            // The rename button (slot 31) closes the screen, and the name line is said before the
            // tick that applies it.
            String out = server.run("join Alice op", "join Bob", "Alice pos 0.5 64 0.5", "Alice /shopkeeper admin",
                    "Alice click 31 0 PICKUP", "Alice screen", "Alice say &aBest &lshop", "tick", "Alice /shopkeeper edit 1");
            assertTrue(out.contains("[Alice] Type the shop's new name in chat."), out);
            assertTrue(out.contains("[Alice screen] (no screen open)"), out);
            // the name line is taken, not shown to others; the rename happens on the next tick
            assertFalse(out.contains("[Bob] <Alice>"), out);
            // The reply shows "Best shop" without the & codes that were typed.
            assertTrue(out.contains("[Alice] Shop renamed to Best shop"), out);
            assertTrue(server.run("Alice screen").contains("\"Edit Best shop\""));

            // 33 characters is one over the 32 limit. "CANCEL" and "-" end the rename in other
            // ways. "hello" then reaches Bob as normal chat, which shows no rename is still
            // pending.
            out = server.run("Alice click 31 0 PICKUP", "Alice say " + "x".repeat(33), "tick",
                    "Alice /shopkeeper edit 1", "Alice click 31 0 PICKUP", "Alice say CANCEL", "tick",
                    "Alice /shopkeeper edit 1", "Alice click 31 0 PICKUP", "Alice say -", "tick", "Alice say hello");
            assertTrue(out.contains("[Alice] That name is too long (max 32 characters)."), out);
            assertTrue(out.contains("[Alice] Rename cancelled."), out);
            assertTrue(out.contains("[Alice] Shop name removed."), out);
            assertTrue(out.contains("[Bob] <Alice> hello"), out);

            // After 1220 ticks the pending rename has timed out, so "late" is ordinary chat.
            out = server.run("Alice /shopkeeper edit 1", "Alice click 31 0 PICKUP", "tick 1220", "Alice say late", "tick");
            assertTrue(out.contains("[Alice] Shop rename timed out."), out);
            assertTrue(out.contains("[Bob] <Alice> late"), out);
        }
    }
}
