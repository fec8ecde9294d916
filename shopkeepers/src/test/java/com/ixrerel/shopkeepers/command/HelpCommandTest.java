/*
 * Starts a server in a fresh directory with one operator (Alice) and one plain player (Bob). It
 * then compares the help text printed by `/shopkeeper`, `/shopkeeper help` and the alias,
 * expecting them to match for each sender. Finally it checks that branches needing operator rights
 * are missing for Bob from the help text, from argument parsing and from tab completion.
 */
package com.ixrerel.shopkeepers.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shopkeeper, /shopkeeper help and the alias /shopkeepers list the subcommands the caller may use. */
class HelpCommandTest {

    /**
     * JUnit supplies a new empty directory for the test, and the server keeps its files there.
     */
    @TempDir
    Path dir;

    @Test
    void helpListsWhatTheCallerMayUse() {
        // Server is AutoCloseable, so try-with-resources shuts it down even when an assertion
        // throws.
        try (Server server = Server.start(dir)) {
            server.run("join Alice op", "join Bob");
            String op = server.run("Alice /shopkeeper");
            assertTrue(op.contains("/shopkeeper give [players] [amount]") && op.contains("/shopkeeper reload"), op);
            assertEquals(op, server.run("Alice /shopkeepers help"));
            // The console gets the operator's help. Swapping the sender prefix "[Alice]" for
            // "[console]" must be the only difference between the two outputs.
            assertEquals(op.replace("[Alice]", "[console]"), server.run("/shopkeepers"));

            String plain = server.run("Bob /shopkeeper help");
            assertEquals(plain, server.run("Bob /shopkeepers"));
            assertTrue(plain.contains("/shopkeeper transfer [id] <player>"), plain);
            assertTrue(!plain.contains("/shopkeeper give") && !plain.contains("reload") && !plain.contains("list <player"), plain);
            // Fewer lines than Alice's help shows that operator-only entries were dropped, not
            // just reworded.
            assertTrue(plain.lines().count() < op.lines().count(), plain);

            // Branches Bob may not use are hidden, as are unknown words.
            assertEquals("[Bob] Incorrect argument for command\n[Bob] ...hopkeepers give<--[HERE]\n",
                server.run("Bob /shopkeepers give"));
            // An unknown word gives the same argument error as a hidden branch, so Bob cannot tell
            // the two apart.
            assertTrue(server.run("Bob /shopkeeper bogus").startsWith("[Bob] Incorrect argument for command"));
            assertTrue(server.run("Bob /shopkeeperz").startsWith("[Bob] Unknown or incomplete command"));
            // Completion offers only the branches Bob may use, in alphabetical order. There is no
            // give, reload or admin.
            assertEquals("[Bob complete] edit help history list remove transfer\n", server.run("Bob complete /shopkeepers "));
        }
    }
}
