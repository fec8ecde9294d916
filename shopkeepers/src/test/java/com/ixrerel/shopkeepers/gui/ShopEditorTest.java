/*
 * Alice, who is not an operator, places a chest and a player shop with the creation item, then
 * works in the editor. She sets trades by clicking, dragging, using a number key and
 * shift-clicking, with the editor copying items instead of taking them. She then pages, switches
 * the shop type with a confirming second click, cycles the mob and closes to save. Finally she
 * deletes the shop and gets the item back. Each step works on the state the one before left.
 */
package com.ixrerel.shopkeepers.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shop editor of a new player shop: trades from the cursor, pages, type switch, mob cycle, save, delete. */
class ShopEditorTest {

    @TempDir
    Path dir;

    @Test
    void editorSetsTradesSavesAndDeletes() {
        try (Server server = Server.start(dir)) {
            // The chest placed on 2 63 0 ends up at 2 64 0, and the shop placed on 0 63 3 stands
            // at 0.5 64 3.5.
            String out = server.run("join Alice", "Alice pos 0.5 64 0.5 0 0", "Alice give emerald 10", "Alice give diamond 4",
                    "Alice give chest 1", "Alice use 2 63 0 up", "/shopkeeper give Alice", "Alice use 2 64 0 up",
                    "Alice use 0 63 3 up", "Alice screen");
            // hand (menu slot 63) holds the creation item's place, 64 the emeralds, 65 the diamonds
            assertTrue(out.contains("[Alice screen] \"Edit shop\" (generic_9x4, 72 slots)"), out);
            // Slot 34 links the shop to the chest it stocks from, at the chest's block position.
            assertTrue(out.contains("34: 1 minecraft:chest \"Stock container\" lore: At 2 64 0 | Connected"), out);
            out = server.run(
                    "Alice click 65 0 PICKUP", "Alice click 0 0 PICKUP", "Alice click 0 1 PICKUP", "Alice click 65 0 PICKUP",
                    // a drag splitting 10 emeralds over three price fields
                    "Alice click 64 0 PICKUP", "Alice click -999 0 QUICK_CRAFT", "Alice click 9 1 QUICK_CRAFT",
                    "Alice click 10 1 QUICK_CRAFT", "Alice click 11 1 QUICK_CRAFT", "Alice click -999 2 QUICK_CRAFT",
                    "Alice click 64 0 PICKUP",
                    // number key 2 copies the emeralds; shift-click on the diamonds starts a new trade
                    "Alice click 1 1 SWAP", "Alice click 65 0 QUICK_MOVE", "Alice screen");
            assertTrue(out.contains("0: 5 minecraft:diamond"), out);
            assertTrue(out.contains("1: 10 minecraft:emerald"), out);
            assertTrue(out.contains("3: 4 minecraft:diamond"), out);
            assertTrue(out.contains("9: 3 minecraft:emerald") && out.contains("11: 3 minecraft:emerald"), out);
            // the editor copies: the inventory keeps its items, the cursor is empty
            assertTrue(out.contains("64: 10 minecraft:emerald") && out.contains("65: 4 minecraft:diamond"), out);
            assertTrue(out.contains("cursor: empty"), out);

            // Slot 29 turns to page 2, where the first trade is no longer shown. Slot 27 then goes
            // back.
            out = server.run("Alice click 29 0 PICKUP", "Alice screen", "Alice click 27 0 PICKUP");
            assertTrue(out.contains("Previous page\" lore: Page 2 of 5"), out);
            assertFalse(out.contains("0: 5 minecraft:diamond"), out);

            // Slot 28 needs a second click to confirm, and the second pair of clicks moves the
            // type on again. Slot 32 then cycles the mob to a wandering trader.
            out = server.run("Alice click 28 0 PICKUP", "Alice click 28 0 PICKUP", "Alice screen", "Alice click 28 0 PICKUP",
                    "Alice click 28 0 PICKUP", "Alice click 32 0 PICKUP", "entities", "Alice close", "Alice /shopkeeper list");
            assertTrue(out.contains("[Alice overlay] Click again to make this a book shop."), out);
            assertTrue(out.contains("Shop type: Books"), out);
            assertTrue(out.contains("minecraft:wandering_trader at 0.50 64 3.50"), out);
            // Closing the editor saves the shop and drops 2 incomplete trades, which leaves 2
            // trades in the list.
            assertTrue(out.contains("[Alice] 2 incomplete trades were removed"), out);
            assertTrue(out.contains("#1 Alice's shop - 2 trades"), out);

            // A plain click on slot 35 only shows the hint, and the shift-click deletes the shop.
            out = server.run("Alice /shopkeeper edit 1", "Alice click 35 0 PICKUP", "Alice click 35 0 QUICK_MOVE",
                    "Alice inventory", "Alice /shopkeeper list");
            assertTrue(out.contains("[Alice overlay] Shift-click to delete this shop."), out);
            assertTrue(out.contains("[Alice] Shop deleted. Your shop item was returned."), out);
            assertTrue(out.contains("minecraft:knowledge_book \"Shopkeeper\""), out);
            assertTrue(out.contains("Your shops (0)"), out);
        }
    }
}
