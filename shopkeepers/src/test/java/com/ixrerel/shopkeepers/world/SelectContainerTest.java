package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only a chest or barrel this player placed in the last ten minutes (both halves), not another shop's, is selected. */
class SelectContainerTest {

    @TempDir
    Path dir;

    private static final String NOT_RECENT = "[Alice] You can only use a container you placed in the last";
    private static final String SELECTED = "[Alice] Container selected.";

    @Test
    void onlyOwnRecentFreeContainers() {
        try (Server server = Server.start(dir)) {
            server.run("join Alice", "join Bob", "Alice pos 0.5 64 0.5",
                    "Alice give chest", "Alice use 40 63 40 up", "tick 12020",
                    "Bob give chest", "Bob use 10 63 10 up", "Alice give chest 3", "Alice use 11 63 10 up",
                    "Alice use 20 63 20 up", "Alice use 21 63 20 up", "Alice give barrel", "Alice use 2 63 2 up",
                    "/shopkeeper give Alice 2");
            String[] answers = {
                "Alice use 40 64 40 up", NOT_RECENT,   // placed more than ten minutes ago
                "Alice use 10 64 10 up", NOT_RECENT,   // Bob's
                "Alice use 11 64 10 up", NOT_RECENT,   // her half of a double chest with Bob's
                "Alice use 20 64 20 up", SELECTED,     // both halves hers
                "Alice use 2 64 2 up", SELECTED,       // a barrel
                "Alice use 0 63 3 up", "[Alice] Shop created!",
                "Alice use 2 64 2 up", "[Alice] That container already stocks shop #1 Alice's shop.",
                "Alice use 5 64 5 up", "[Alice] First right-click a chest or barrel"};
            server.run("Alice close");
            for (int i = 0; i < answers.length; i += 2) {
                String out = server.run(answers[i], "Alice close");
                assertEquals(answers[i + 1], out.substring(0, Math.min(out.length(), answers[i + 1].length())), out);
            }
        }
    }
}
