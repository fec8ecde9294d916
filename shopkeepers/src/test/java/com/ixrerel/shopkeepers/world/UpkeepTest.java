/*
 * Checks the per-tick upkeep of shops and how shop entities are handled when the world is saved
 * and loaded. The first test disturbs a shop mob and a shop sign and watches both get restored.
 * The second saves a world, confirms the shop mob was left out of entities.dat, and then adds a
 * tagged copy to that file by hand. On restart the server drops that copy when loading and spawns
 * exactly one fresh shop entity in its place.
 */
package com.ixrerel.shopkeepers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrerel.shopkeepers.Server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Shop upkeep each tick; stale shop entities are discarded when loaded; shop entities are never saved. */
class UpkeepTest {

    @TempDir
    Path dir;

    @Test
    void shopEntitiesAndSignsAreKeptUp() throws IOException {
        CreationItemTest.config(dir, "{\"allowedEntityTypes\": [\"minecraft:villager\"]}");
        try (Server server = Server.start(dir)) {
            // An admin mob shop is made where Alice stands, then an admin sign shop at 6 64 6.
            server.run("join Alice op", "Alice pos 0.5 64 0.5", "Alice /shopkeeper admin", "Alice click 33 0 PICKUP",
                    "Alice click 12 0 PICKUP", "Alice close", "Alice pos 3.5 64 0.5", "/shopkeeper give Alice",
                    "Alice sneak on", "Alice use", "Alice sneak off", "Alice use", "tick 2", "Alice use 6 63 6 up", "Alice close");
            // The shop mob is moved off its spot and set on fire.
            String out = server.run("move e1 10 64 10", "ignite e1", "entities");
            assertTrue(out.contains("e1 minecraft:villager at 10 64 10") && out.contains("on fire"), out);
            out = server.run("tick 20", "entities");
            // Within 20 ticks, upkeep has put the mob back at 0.5 64 0.5 with its stored head
            // direction.
            assertTrue(out.contains("e1 minecraft:villager at 0.50 64 0.50 yaw 0 tags shopkeepers.shop,shopkeepers.id.1 profession none head -90"), out);
            // Upkeep also put the fire out.
            assertFalse(out.contains("on fire"), out);
            // A baby grows up over time unless kept one: 4020 ticks would bring -24000 to -19980.
            out = server.run("tick 4020", "entities");
            // Reads the baby's age from the entity listing.
            Matcher age = Pattern.compile(" baby age (-\\d+)").matcher(out);
            // The age stays below −20000, so the baby did not age by the ticks that passed.
            assertTrue(age.find() && Integer.parseInt(age.group(1)) < -20000, out);
            // Removed: a new entity stands in its place.
            out = server.run("discard e1", "tick 20", "entities");
            // The replacement gets a new entity id, e2, but carries the same shop id tag.
            assertTrue(out.contains("e2 minecraft:villager at 0.50 64 0.50 yaw 0 tags shopkeepers.shop,shopkeepers.id.1"), out);
            // The sign comes back with its text, waxed.
            out = server.run("setblock 6 64 6 air", "block 6 64 6", "tick 20", "block 6 64 6");
            assertTrue(out.contains("6 64 6: minecraft:air\n6 64 6: minecraft:oak_sign[rotation="), out);
            // The restored sign shows the admin shop text.
            assertTrue(out.contains("  front: Shop | Admin shop | Right-click | to trade") && out.contains("waxed: true"), out);
        }
    }

    @Test
    void staleShopEntitiesAreDiscardedAndShopEntitiesNeverSaved() throws IOException {
        try (Server server = Server.start(dir)) {
            // Creates an admin shop mob and a plain farmer villager; closing the server saves the
            // world.
            server.run("join Alice op", "Alice pos 0.5 64 0.5", "Alice /shopkeeper admin", "summon villager 5 64 5 farmer");
        }
        // The entity save holds one compressed NBT list per dimension.
        Path file = dir.resolve("world/entities.dat");
        ListTag saved = (ListTag) NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("minecraft:overworld");
        // Only the farmer is saved; the shop mob is left out.
        assertEquals(1, saved.size(), saved.toString());
        assertFalse(saved.toString().contains("shopkeepers"), saved.toString());
        // An old copy of the shop's entity, as a world saved without the mod's hooks would hold it.
        CompoundTag stale = new CompoundTag();
        stale.putString("id", "minecraft:villager");
        stale.putString("UUID", UUID.randomUUID().toString());
        ListTag tags = new ListTag();
        tags.add(new StringTag("shopkeepers.shop"));
        tags.add(new StringTag("shopkeepers.id.1"));
        stale.put("Tags", tags);
        saved.add(stale);
        CompoundTag world = new CompoundTag();
        world.put("minecraft:overworld", saved);
        NbtIo.writeCompressed(world, file);
        try (Server server = Server.start(dir)) {
            String out = server.run("entities");
            // After the restart, only the farmer is loaded, so the stale shop copy was dropped on
            // load.
            assertEquals("e1 minecraft:villager at 5 64 5 yaw 0 profession farmer head 0 pitch 0\n", out);
            out = server.run("tick 20", "entities");
            // After 20 ticks, exactly one tagged shop entity exists, spawned by upkeep.
            assertEquals(1, out.split("tags shopkeepers.shop", -1).length - 1, out);
        }
    }
}
