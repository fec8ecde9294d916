/*
 * Checks that a renamed owner's shops follow the new name once the owner joins, and that leaving
 * and joining update the stored last-seen time. That time is read straight from the saved NBT data
 * file, not through the mod. The file is only up to date after the server writes it, which happens
 * on leave and on close in this test.
 */
package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An owner who joins under a new name has it shown on their shops; joining and leaving count as seen. */
class OwnerNameTest {

    @TempDir
    Path dir;

    /**
     * Reads world/shopkeepers.dat as compressed NBT with no size limit.
     */
    private long lastSeen() throws IOException {
        CompoundTag data = NbtIo.readCompressed(dir.resolve("world/shopkeepers.dat"), NbtAccounter.unlimitedHeap());
        CompoundTag seen = (CompoundTag) data.get("owner_last_seen");
        // Takes the first key in owner_last_seen, which works only because Alice is the single
        // owner here.
        return ((LongTag) seen.get(seen.keySet().iterator().next())).value();
    }

    @Test
    void renamedOwnerAndLastSeen() throws IOException {
        try (Server server = Server.start(dir)) {
            server.run("join Alice", "Alice pos 0.5 64 0.5", "Alice give chest", "Alice use 2 63 2 up",
                    "/shopkeeper give Alice", "Alice use 2 64 2 up", "Alice use 0 63 3 up", "Alice close");
            // Taken before the leave command, so the time stored on leaving must be at least this.
            long left = System.currentTimeMillis();
            String out = server.run("leave Alice", "tick 600", "rename Alice Alicia", "/shopkeeper list Alice");
            assertTrue(lastSeen() >= left, "leaving counts as seen");
            // While the owner is offline after the rename, the shop still lists the old name.
            assertTrue(out.contains("The account Alice is now called Alicia") && out.contains("#1 Alice's shop"), out);
            long joined = System.currentTimeMillis();
            out = server.run("join Alicia", "/shopkeeper list Alicia", "/shopkeeper list Alice");
            assertTrue(out.contains("#1 Alicia's shop"), out);
            // The old name now owns nothing, because the shop moved with the account.
            assertTrue(out.contains("Alice's shops (0)"), out);
            // Closing here makes the server write the data file before it is read; the try block
            // closes the server again afterwards.
            server.close();
            assertTrue(lastSeen() >= joined, "joining counts as seen");
        }
    }
}
