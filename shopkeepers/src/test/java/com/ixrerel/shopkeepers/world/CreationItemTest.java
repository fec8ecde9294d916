/*
 * Checks the creation item's behaviour when used in the air. An ordinary use steps through the
 * allowed mob forms and then the sign forms, while sneaking switches an operator between player
 * and admin mode. It also covers admin shops made in that mode and by command. The shared config
 * helper is also used by other tests in this package.
 */
package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The creation item in the air cycles the forms; sneaking toggles admin mode for operators only; admin shops by that mode and by command. */
class CreationItemTest {

    @TempDir
    Path dir;

    /**
     * Writes the given JSON as the server config; callers run it before Server.start so the
     * settings apply.
     */
    static void config(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shopkeepers.json"), json);
    }

    @Test
    void airUseCyclesFormsAndSneakTogglesAdminModeForOps() throws IOException {
        // Two allowed mobs put the pig after the villager at the front of the form cycle.
        config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\", \"minecraft:pig\"]}");
        try (Server server = Server.start(dir)) {
            // The first three air uses step the form; the sneaking uses then switch modes instead.
            String out = server.run("join Alice op", "join Bob", "/shopkeeper give Alice", "/shopkeeper give Bob",
                    "Alice use", "Alice use", "Alice use", "Alice sneak on", "Alice use", "Alice use");
            // The order shows that the cycle goes from the mobs into the sign forms.
            assertTrue(out.contains("[Alice overlay] Shop mob: Pig\n[Alice overlay] Shop mob: Oak sign\n"
                    + "[Alice overlay] Shop mob: Spruce sign\n[Alice overlay] Creating ADMIN shops"), out);
            // A second sneaking use switches back to player mode.
            assertTrue(out.contains("[Alice overlay] Creating PLAYER shops"), out);
            // Not an operator: sneaking changes nothing, the form cycles.
            out = server.run("Bob sneak on", "Bob use");
            assertTrue(out.contains("[Bob overlay] Shop mob: Pig"), out);
            assertFalse(out.contains("ADMIN"), out);
        }
    }

    @Test
    void adminShopsByAdminModeAndCommand() throws IOException {
        config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\", \"minecraft:pig\"]}");
        try (Server server = Server.start(dir)) {
            // Admin mode needs no container, and the item is kept.
            String out = server.run("join Carol op", "Carol pos 0.5 64 0.5 0 0", "/shopkeeper give Carol",
                    "Carol sneak on", "Carol use", "Carol sneak off", "tick 2", "Carol use 0 63 3 up", "Carol close",
                    "Carol inventory", "entities");
            // In admin mode the shop is created without selecting a container.
            assertTrue(out.contains("[Carol] Shop created!"), out);
            // The single creation item is still in hand, because admin creation does not use it
            // up.
            assertTrue(out.contains("slot 0 (hand): 1 minecraft:knowledge_book"), out);
            assertTrue(out.contains("e1 minecraft:villager at 0.50 64 3.50"), out);
            out = server.run("Carol pos 10.5 64 0.5", "Carol /shopkeeper admin pig", "Carol close",
                    "Carol /shopkeeper admin minecraft:no_such_mob", "join Dave", "Dave /shopkeeper admin", "entities",
                    "/shopkeeper list admin");
            // The command places the pig shop as id 2 at Carol's position.
            assertTrue(out.contains("Created admin shop #2"), out);
            assertTrue(out.contains("minecraft:pig at 10.50 64 0.50 yaw 0 tags shopkeepers.shop,shopkeepers.id.2"), out);
            // An unknown mob id is reported back by name.
            assertTrue(out.contains("no_such_mob"), out);
            // Dave is not an operator, so his command creates no third shop.
            assertFalse(out.contains("#3"), out);
        }
    }
}
