package com.ixrerel.shopkeepers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shops are written to world/shopkeepers.dat and come back on the next start; an unreadable file is kept aside. */
class SaveLoadTest {

    @TempDir
    Path dir;

    /** The editor's slot showing the inventory slot that holds the item: the hotbar is 63-71, the rest 36-62. */
    private static String slot(String inventory, String item) {
        Matcher m = Pattern.compile("slot (\\d+)[^:]*: \\d+ minecraft:" + item).matcher(inventory);
        assertTrue(m.find(), inventory);
        int slot = Integer.parseInt(m.group(1));
        return String.valueOf(slot < 9 ? 63 + slot : 27 + slot);
    }

    @Test
    void shopsComeBackAfterARestartAndABrokenFileIsKeptAside() throws IOException {
        Path file = dir.resolve("world/shopkeepers.dat");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "not a shop file");
        try (Server server = Server.start(dir)) {
            assertTrue(server.run("join Alice op", "Alice /shopkeeper list all").contains("All shops (0)\nNone."));
            String inventory = server.run("Alice give chest", "Alice use 0 63 0 up", "Alice /shopkeeper give Alice",
                    "Alice use 0 64 0 up", "Alice use 2 63 2 up", "Alice give bread 5", "Alice give emerald 3", "Alice inventory");
            String bread = slot(inventory, "bread"), emerald = slot(inventory, "emerald");
            // In the editor: 5 bread for 2 emeralds, then a name typed in chat.
            server.run("Alice click " + bread + " 0 PICKUP", "Alice click 0 0 PICKUP", "Alice click " + bread + " 0 PICKUP",
                    "Alice click " + emerald + " 1 PICKUP", "Alice click 9 0 PICKUP", "Alice click " + emerald + " 0 PICKUP",
                    "Alice click 31 0 PICKUP", "Alice say Bakery", "tick",
                    // An admin shop turned into a sign.
                    "Alice pos 8 64 8", "Alice /shopkeeper admin", "Alice click 32 1 PICKUP", "Alice close");
        }
        try (var files = Files.list(file.getParent())) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("shopkeepers\\.dat\\.unreadable-\\d+")));
        }
        // Written as by an older game version: the items go through the data fixer on loading.
        CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        saved.putInt("DataVersion", 3955);
        NbtIo.writeCompressed(saved, file);
        try (Server server = Server.start(dir)) {
            String out = server.run("join Alice op", "Alice /shopkeeper list all", "block 0 64 0", "block 8 64 8",
                    "Alice /shopkeeper edit 1", "Alice screen", "Alice close", "Alice give chest", "Alice use 4 63 4 up",
                    "Alice /shopkeeper give Alice", "Alice use 4 64 4 up", "Alice use 6 63 6 up", "Alice /shopkeeper list");
            assertTrue(out.contains("All shops (2)\n#1 Bakery - 1 trades, overworld 2 64 2\n#2 Admin shop - 0 trades, overworld 8 64 8"), out);
            assertTrue(out.contains("0 64 0: minecraft:chest["), out);
            assertTrue(out.contains("8 64 8: minecraft:dark_oak_sign[") && out.contains("front: Shop | Admin shop"), out);
            assertTrue(out.contains("0: 5 minecraft:bread") && out.contains("9: 2 minecraft:emerald") && out.contains("At 0 64 0 | Connected"), out);
            // The next id carries on after the loaded shops.
            assertTrue(out.contains("#3 Alice's shop - 0 trades, overworld 6 64 6"), out);
        }
    }
}
