/*
 * Configures three allowed mob types, then opens the looks screen of a new admin shop. It changes
 * the villager's profession, biome and age, the sheep's wool and the pillager's hand item, and
 * finally switches to a sign and changes its wood. Each stage uses slot 22 to return to the
 * editor, 32 to cycle the shop type and 33 to reopen the looks screen. The shop entity or block is
 * checked after each change.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The looks screen changes the shop's villager, sheep, hand item and sign; the arrow goes back to the editor. */
class LooksTest {

    @TempDir
    Path dir;

    @Test
    void looksChangeTheShopEntityAndSign() throws IOException {
        // The allowed types are listed in the order the mob cycle (slot 32) steps through them:
        // villager, then sheep, then pillager.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/shopkeepers.json"),
                "{\"allowedEntityTypes\": [\"minecraft:villager\", \"minecraft:sheep\", \"minecraft:pillager\"]}");
        try (Server server = Server.start(dir)) {
            String out = server.run("join Alice op", "Alice pos 0.5 64 0.5 0 0", "Alice give diamond_sword 1",
                    "Alice /shopkeeper admin", "Alice click 33 0 PICKUP", "Alice screen");
            // 63 slots are the 27 of the 9x3 screen plus 36 inventory slots, so slot 54 is the
            // first hotbar slot.
            assertTrue(out.contains("[Alice screen] \"Mob looks\" (generic_9x3, 63 slots)"), out);
            assertTrue(out.contains("10: 1 minecraft:lectern \"Profession: none\""), out);
            assertTrue(out.contains("11: 1 minecraft:grass_block \"Biome type: plains\""), out);
            // Slot 10 changes the profession, slot 11 with a right-click changes the biome, and
            // slot 12 toggles baby.
            out = server.run("Alice click 10 0 PICKUP", "Alice click 11 1 PICKUP", "Alice click 12 0 PICKUP", "Alice screen", "entities");
            assertTrue(out.contains("Profession: shepherd") && out.contains("Biome type: jungle") && out.contains("Baby: yes"), out);
            // The villager's tags carry the shop's id, and its profession is set on the entity
            // itself.
            assertTrue(out.contains("minecraft:villager at 0.50 64 0.50 yaw 0 tags shopkeepers.shop,shopkeepers.id.1 profession shepherd"), out);
            assertTrue(out.contains("baby"), out);

            // back to the editor, on to the sheep: its wool colour cycles both ways
            out = server.run("Alice click 22 0 PICKUP", "Alice click 32 0 PICKUP", "Alice click 33 0 PICKUP",
                    "Alice click 11 0 PICKUP", "Alice click 11 0 PICKUP", "Alice click 11 1 PICKUP", "Alice screen", "entities");
            assertTrue(out.contains("11: 1 minecraft:orange_wool \"Wool colour: orange\""), out);
            assertTrue(out.contains("minecraft:sheep at 0.50 64 0.50"), out);

            // the pillager takes a copy of the cursor stack into its hand
            out = server.run("Alice click 22 0 PICKUP", "Alice click 32 0 PICKUP", "Alice click 33 0 PICKUP",
                    "Alice click 54 0 PICKUP", "Alice click 10 0 PICKUP", "Alice click 54 0 PICKUP", "Alice screen");
            assertTrue(out.contains("10: 1 minecraft:diamond_sword \"Diamond Sword\" lore: In the mob's main hand"), out);
            assertTrue(out.contains("54: 1 minecraft:diamond_sword"), out);

            // the sign: its wood changes; a hanging sign needs something to hang from
            out = server.run("Alice click 22 0 PICKUP", "Alice click 32 0 PICKUP", "Alice click 33 0 PICKUP",
                    "Alice screen", "Alice click 10 0 PICKUP", "Alice click 11 0 PICKUP", "block 0 64 0");
            assertTrue(out.contains("[Alice screen] \"Sign looks\""), out);
            assertTrue(out.contains("[Alice overlay] A hanging sign can't go here"), out);
            // The refused hanging sign leaves a spruce standing sign, with rotation 0 matching the
            // shop's yaw of 0.
            assertTrue(out.contains("0 64 0: minecraft:spruce_sign[rotation=0"), out);
        }
    }
}
