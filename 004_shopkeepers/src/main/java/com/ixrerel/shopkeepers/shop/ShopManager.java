/*
 * Keeps every shop in one id-keyed map in insertion order, saves them to a single NBT file in the
 * world save folder, and keeps each shop's entity present in the world. load resets all state and
 * rebuilds the map and container index from disk, first running stored items through the data
 * fixer when the file's recorded data version is older than the game's. save writes a temporary
 * file and moves it over the old one. tick is called by the server: every 20 ticks it re-checks
 * entities, every 5 it turns them toward players when the config allows, and every 600 it saves
 * pending changes. Two side indexes map a world-and-position key and an entity UUID to a shop id;
 * createShop, removeShop, spawnEntity and forgetEntity keep them in step with the map.
 */
package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.Shopkeepers;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.class_1208;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_155;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3708;
import net.minecraft.class_3730;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Owns every shop: persistence, entity lifecycle, ownership indexes. */
public final class ShopManager {
    /** Marker tag on every shop entity, so it is recognizable on any type. */
    public static final String ENTITY_TAG = "shopkeepers.shop";

    /**
     * Each spawned entity also gets this prefix followed by its shop id as a second tag.
     */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";
    /**
     * Base name for the save file, its temp file and any backup copies.
     */
    private static final String SAVE_FILE = "shopkeepers.dat";
    /**
     * Top-level key that records the game data version the file was written with; upgradeItems
     * compares it with the running version.
     */
    private static final String DATA_VERSION = "DataVersion";

    /**
     * Both fields are optional with defaults, so an empty compound decodes to nextId 1 and no
     * shops.
     */
    private record SaveData(int nextId, List<Shop> shops) {
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                        Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops))
                .apply(instance, SaveData::new));
    }

    private static final ShopManager INSTANCE = new ShopManager();

    public static ShopManager get() {
        return INSTANCE;
    }

    public static boolean isShopEntity(class_1297 entity) {
        return entity.method_5752().contains(ENTITY_TAG);
    }

    /**
     * Set by load and cleared by shutdown; save does nothing while it is null, and saveFile
     * dereferences it.
     */
    private MinecraftServer server;
    /**
     * Insertion order is kept, so all(), ownedBy and save see shops in load-then-creation order.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    /**
     * Keys come from key(): a world id plus a packed block position. Only shops with a container
     * appear here.
     */
    private final Map<String, Integer> containerIndex = new HashMap<>();
    /**
     * Filled by spawnEntity and cleared by forgetEntity. Both getShop(entity) and the orphan check
     * in onEntityLoad depend on it.
     */
    private final Map<UUID, Integer> entityIndex = new HashMap<>();
    /**
     * load raises this above the highest stored id, so a stale counter can never hand out an id
     * twice.
     */
    private int nextId = 1;
    /**
     * Set by markDirty and cleared only after a successful write, so a failed save is retried by
     * tick.
     */
    private boolean dirty;

    // ---- persistence ----

    public void load(MinecraftServer server) {
        this.server = server;
        // Everything is reset first so nothing from an earlier load survives. If no file exists,
        // the manager stays empty with nextId 1.
        shops.clear();
        containerIndex.clear();
        entityIndex.clear();
        nextId = 1;
        dirty = false;

        Path file = saveFile();
        if (!Files.exists(file)) {
            return;
        }
        try {
            // From here on, an IOException or any runtime failure goes to the catch block. It logs
            // the error and backs up the file, and the manager keeps whatever was already read.
            class_2487 nbt = class_2507.method_30613(file, class_2505.method_53898());
            class_2520 upgraded = upgradeItems(server, nbt);
            // A one-element array lets the error lambda raise a flag, because a captured local
            // must be effectively final.
            boolean[] problems = {false};
            // Decode "partially": one broken shop must never wipe the rest off disk.
            SaveData data = SaveData.CODEC
                    .parse(server.method_30611().method_57093(class_2509.field_11560), upgraded)
                    .resultOrPartial(error -> {
                        problems[0] = true;
                        Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                    })
                    .orElse(new SaveData(1, List.of()));
            // Any reported error, even a partial one, copies the file aside before a later save
            // overwrites it with only the shops that could be read.
            if (problems[0]) {
                backUp(file, "unreadable");
            }
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                shops.put(shop.id, shop);
                // For example, if the file says next_id 3 but holds shop 7, nextId becomes 8.
                nextId = Math.max(nextId, shop.id + 1);
                // Only containerIndex is filled here; entityIndex stays empty until watch spawns
                // the entities.
                index(shop);
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            backUp(file, "unreadable");
        }
    }

    /** Runs every stored item through the game's data fixers after an update. */
    private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
        int current = currentDataVersion();
        Dynamic<class_2520> root = new Dynamic<>(class_2509.field_11560, nbt);
        // A file with no DataVersion is treated as current and returned unchanged.
        int saved = root.get(DATA_VERSION).asInt(current);
        if (saved >= current) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
        DataFixer fixer = server.method_3855();
        // Each item Dynamic is passed to the fixer under class_1208.field_5712, from the saved
        // version to the current one.
        UnaryOperator<Dynamic<?>> fixItem =
                item -> (Dynamic<?>) fixer.update(class_1208.field_5712, item, saved, current);
        // Walks from shops to trades and rewrites each trade's result, cost1 and cost2. All other
        // fields pass through unchanged.
        return root
                .update("shops", shops -> shops.createList(shops.asStream().map(shop -> shop.update(
                        "trades",
                        trades -> trades.createList(trades.asStream().map(trade -> trade.update("result", fixItem::apply)
                                .update("cost1", fixItem::apply)
                                .update("cost2", fixItem::apply)))))))
                .getValue();
    }

    private static int currentDataVersion() {
        return class_155.method_16673().comp_4026().comp_4038();
    }

    /** Keeps a copy of the save file so data is never silently overwritten. */
    private void backUp(Path file, String reason) {
        try {
            // The copy is named like "shopkeepers.dat.unreadable-<millis>"; the millisecond stamp
            // keeps repeated failures apart.
            Path copy = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
            // Without REPLACE_EXISTING this copy fails if the name is already taken; that failure
            // is caught and logged below.
            Files.copy(file, copy);
            Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", copy.getFileName());
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not back up {}", file, e);
        }
    }

    public void save() {
        // Does nothing before load or after shutdown.
        if (server == null) {
            return;
        }
        Path file = saveFile();
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()));
        Optional<class_2520> encoded = SaveData.CODEC
                .encodeStart(server.method_30611().method_57093(class_2509.field_11560), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // If encoding gives nothing, or gives something that is not a compound, nothing is
        // written. The old file stays and dirty stays set.
        if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
            return;
        }
        // The current data version is stamped so the next load knows whether items need upgrading.
        nbt.method_10569(DATA_VERSION, currentDataVersion());
        try {
            // Writing to a sibling file and moving it over the real one means a failed write
            // leaves the old file intact. If the filesystem cannot move atomically, Files.move
            // throws an IOException, which is logged.
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            class_2507.method_30614(nbt, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    public void shutdown() {
        // Saving happens first, while server is still set. Clearing server at the end turns any
        // later save call into a no-op.
        save();
        // Entity references are dropped here and entityIndex is cleared by the next load. Leftover
        // entities found on a later load are removed by onEntityLoad.
        for (Shop shop : shops.values()) {
            if (shop.entity != null) {
                shop.entity.method_31472();
            }
            shop.entity = null;
        }
        server = null;
    }

    public void markDirty() {
        dirty = true;
    }

    private Path saveFile() {
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    // ---- entities ----

    public void tick(MinecraftServer server) {
        int ticks = server.method_3780();
        // At the usual 20 ticks per second this runs once a second; the look-at pass runs four
        // times a second.
        if (ticks % 20 == 0) {
            for (Shop shop : shops.values()) {
                watch(shop);
            }
        }
        if (ShopConfig.get().lookAtPlayers && ticks % 5 == 0) {
            for (Shop shop : shops.values()) {
                lookAtNearestPlayer(shop);
            }
        }
        // Pending changes are saved at most once every 600 ticks (30 seconds at 20 per second).
        if (dirty && ticks % 600 == 0) {
            save();
        }
    }

    /** Makes sure the shop entity exists while its chunk is loaded - despawned or displaced = back. */
    private void watch(Shop shop) {
        class_3218 world = server.method_3847(shop.world);
        if (world == null) {
            return;
        }
        class_2338 pos = shop.blockPos();
        // Block coordinates become chunk coordinates through >> 4. For example, block x 37, z -5
        // is in chunk 2, -1.
        if (!world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) {
            // While the chunk is not loaded, only a reference whose entity already reports
            // method_31481 is dropped. Spawning waits until the chunk loads again.
            if (shop.entity != null && shop.entity.method_31481()) {
                forgetEntity(shop);
            }
            return;
        }
        class_1297 entity = shop.entity;
        // A new entity is spawned when there is none, when the current one reports method_31481,
        // or when it is in a different world from the shop.
        if (entity == null || entity.method_31481() || entity.method_37908() != world) {
            // A live entity in the wrong world is removed first, so two copies never coexist.
            if (entity != null && !entity.method_31481()) {
                entity.method_31472();
            }
            forgetEntity(shop);
            spawnEntity(shop, world);
            return;
        }
        // Once the entity drifts past the 0.01 threshold, it is put back at the stored position
        // and yaw and its motion is set to class_243.field_1353.
        if (entity.method_5707(shop.pos) > 0.01) {
            entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0);
            entity.method_18799(class_243.field_1353);
        }
        if (entity.method_5809()) {
            entity.method_5646();
        }
    }

    private void spawnEntity(Shop shop, class_3218 world) {
        // An id missing from the registry falls back to class_1299.field_6077.
        class_1299<?> type = class_7923.field_41177
                .method_17966(shop.entityType)
                .orElse(class_1299.field_6077);
        class_1297 entity = type.method_5883(world, class_3730.field_16462);
        // The code below casts to class_1309, so a type that fails to create or is not a
        // class_1309 is replaced by the fallback type. If even that fails, the shop stays without
        // an entity until the next watch.
        if (!(entity instanceof class_1309)) {
            if (entity != null) {
                entity.method_31472();
            }
            entity = class_1299.field_6077.method_5883(world, class_3730.field_16462);
            if (entity == null) {
                return;
            }
        }
        entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0);
        class_1309 living = (class_1309) entity;
        living.method_5847(shop.yaw);
        living.method_5636(shop.yaw);
        entity.method_5684(true);
        entity.method_5803(true);
        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
            mob.method_5971();
        }
        // Tags are added before spawning; the first one is what isShopEntity checks.
        entity.method_5780(ENTITY_TAG);
        entity.method_5780(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, entity);
        // The entity is recorded before method_8649 is called. If the spawn is rejected,
        // forgetEntity undoes both records.
        shop.entity = entity;
        entityIndex.put(entity.method_5667(), shop.id);
        // A rejected spawn leaves the shop without an entity; the watcher tries again.
        if (!world.method_8649(entity)) {
            forgetEntity(shop);
        }
    }

    private void applyAppearance(Shop shop, class_1297 entity) {
        // An empty name clears any custom name and hides it; any other name is set and made
        // visible.
        if (shop.name.isEmpty()) {
            entity.method_5665(null);
            entity.method_5880(false);
        } else {
            entity.method_5665(class_2561.method_43470(shop.name));
            entity.method_5880(true);
        }
        // Only class_1646 entities get a profession and type. An id missing from its registry
        // leaves that part of the data unchanged.
        if (entity instanceof class_1646 villager) {
            class_3850 data = villager.method_7231();
            Optional<class_6880.class_6883<class_3852>> profession =
                    class_7923.field_41195.method_10223(shop.profession);
            Optional<class_6880.class_6883<class_3854>> type = class_7923.field_41194.method_10223(shop.villagerType);
            if (profession.isPresent()) {
                data = data.method_16921(profession.get());
            }
            if (type.isPresent()) {
                data = data.method_16922(type.get());
            }
            // The data is always written back with method_16920(1) applied, even when neither id
            // resolved.
            villager.method_7195(data.method_16920(1));
        }
    }

    /** Rebuilds the entity if its type changed, otherwise reapplies its appearance. */
    public void refreshEntity(Shop shop) {
        class_1297 entity = shop.entity;
        // Without a live entity there is nothing to refresh; watch will later spawn one with the
        // current settings.
        if (entity == null || entity.method_31481()) {
            return;
        }
        class_2960 currentType = class_7923.field_41177.method_10221(entity.method_5864());
        if (!currentType.equals(shop.entityType)) {
            // The world is read from the old entity before it is removed, so the replacement
            // spawns in the same world.
            class_3218 world = (class_3218) entity.method_37908();
            entity.method_31472();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    /**
     * Only the references are dropped; callers that need the entity gone call method_31472
     * themselves.
     */
    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            entityIndex.remove(shop.entity.method_5667());
        }
        shop.entity = null;
    }

    private void lookAtNearestPlayer(Shop shop) {
        class_1297 entity = shop.entity;
        if (!(entity instanceof class_1309 living) || entity.method_31481()) {
            return;
        }
        // Looks for the nearest player within 6.0 of the entity.
        class_1657 player = entity.method_37908().method_18460(entity, 6.0);
        float yaw = shop.yaw;
        float pitch = 0;
        // With no player nearby, or one for whom method_7325 is true, the entity returns to the
        // stored yaw and pitch 0.
        if (player != null && !player.method_7325()) {
            double dx = player.method_23317() - entity.method_23317();
            double dz = player.method_23321() - entity.method_23321();
            double dy = player.method_23320() - entity.method_23320();
            // The angles from method_15349 are converted from radians to degrees with 180/π. Yaw
            // is offset by -90 and pitch is negated.
            yaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        }
        living.method_5847(yaw);
        entity.method_36457(pitch);
    }

    public void onEntityLoad(class_1297 entity) {
        if (!isShopEntity(entity)) {
            return;
        }
        // The lookup goes through entityIndex, which load clears. So an entity saved with a chunk
        // in an earlier session never matches and is removed.
        Shop shop = getShop(entity);
        if (shop == null || shop.entity != entity) {
            // Orphan (shop deleted or duplicate load) - leave no trace.
            entity.method_31472();
        }
    }

    // ---- queries ----

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(class_1297 entity) {
        Integer id = entityIndex.get(entity.method_5667());
        return id == null ? null : shops.get(id);
    }

    public boolean exists(Shop shop) {
        // Compares by identity, so a removed shop, or another object with the same id, gives
        // false.
        return shops.get(shop.id) == shop;
    }

    public Collection<Shop> all() {
        // Returns the map's live view, not a copy.
        return shops.values();
    }

    public List<Shop> ownedBy(UUID owner) {
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            // Admin shops are excluded even when the owner check passes.
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    // ---- containers ----

    /** Returns the shop whose container is at this position, or null. */
    public Shop protectingShop(class_1937 world, class_2338 pos) {
        Shop shop = byContainer(world.method_27983(), pos);
        if (shop != null) {
            return shop;
        }
        // The other half of a double chest is protected too.
        class_2680 state = world.method_8320(pos);
        // The neighbour in the direction from method_9758 is checked only when the chest's
        // field_10770 property is not field_12569.
        if (state.method_26204() instanceof class_2281
                && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
            return byContainer(world.method_27983(), pos.method_10093(class_2281.method_9758(state)));
        }
        return null;
    }

    private Shop byContainer(class_5321<class_1937> world, class_2338 pos) {
        Integer id = containerIndex.get(key(world, pos));
        return id == null ? null : shops.get(id);
    }

    public static boolean isContainerBlock(class_2680 state) {
        return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708;
    }

    /** Resolves the shop's container; null when shopless, unloaded or broken. */
    public class_1263 getContainer(Shop shop) {
        if (shop.container == null || server == null) {
            return null;
        }
        class_3218 world = server.method_3847(shop.world);
        // Returns null when the world is missing or method_8477 is false for the container
        // position.
        if (!(world != null && world.method_8477(shop.container))) {
            return null;
        }
        class_2680 state = world.method_8320(shop.container);
        if (state.method_26204() instanceof class_2281 chest) {
            return class_2281.method_17458(chest, state, world, shop.container, true); // combines double chests
        }
        if (state.method_26204() instanceof class_3708) {
            class_2586 blockEntity = world.method_8321(shop.container);
            // A class_3708 block whose block entity is not a class_1263 gives null.
            return blockEntity instanceof class_1263 container ? container : null;
        }
        return null;
    }

    // ---- authority ----

    /** Who manages the shop's trades: admins for admin shops, the owner or a bypass holder otherwise. */
    public static boolean canEdit(class_1657 player, Shop shop) {
        // For admin shops only the admin permission counts; bypass holders cannot edit them.
        if (shop.isAdmin()) {
            return Perms.has(player, "shopkeepers.admin");
        }
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    /** Who may open the container to fill or empty it. */
    public static boolean canAccessContainer(class_1657 player, Shop shop) {
        // Unlike canEdit, this has no admin-shop branch: only the owner or a bypass holder passes.
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    // ---- lifecycle ----

    public Shop createShop(Shop.Kind kind, class_3222 owner, class_3218 world, class_243 pos, float yaw,
            class_2960 entityType, class_2338 container) {
        // Post-increment gives the shop the current counter value. For example, with nextId 5 the
        // shop gets id 5 and the counter moves to 6.
        Shop shop = new Shop(
                nextId++,
                kind,
                kind == Shop.Kind.PLAYER ? owner.method_5667() : null,
                kind == Shop.Kind.PLAYER ? owner.method_5477().getString() : "",
                world.method_27983(),
                pos,
                yaw,
                entityType);
        // Only player shops keep a container, so admin shops never enter containerIndex and
        // getContainer returns null for them.
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        if (class_2960.method_60656("villager").equals(entityType)) {
            // A villager's type is derived from the world at the shop's block position.
            shop.villagerType = class_3854.method_16930(world.method_23753(class_2338.method_49638(pos)))
                    .method_29177();
        }
        // The map, the index and the entity are all set up before the immediate save, so a new
        // shop is on disk without waiting for the autosave.
        shops.put(shop.id, shop);
        index(shop);
        spawnEntity(shop, world);
        markDirty();
        save();
        return shop;
    }

    public void removeShop(Shop shop) {
        // A shop that is unknown or already removed is a no-op.
        if (shops.remove(shop.id) == null) {
            return;
        }
        if (shop.container != null) {
            containerIndex.remove(key(shop.world, shop.container));
        }
        if (shop.entity != null) {
            shop.entity.method_31472();
        }
        forgetEntity(shop);
        markDirty();
        save();
    }

    public void transfer(Shop shop, class_3222 newOwner) {
        // Only marks the shop dirty; the change is written by the next autosave or at shutdown.
        shop.owner = newOwner.method_5667();
        shop.ownerName = newOwner.method_5477().getString();
        markDirty();
    }

    /** Keeps stored owner names current by tracking name changes on join. */
    public void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        for (Shop shop : shops.values()) {
            // Every shop the player owns whose stored name differs is updated, and the shop is
            // marked dirty.
            if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
            }
        }
    }

    private void index(Shop shop) {
        if (shop.container != null) {
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
    }

    private static String key(class_5321<class_1937> world, class_2338 pos) {
        // The key is the world id, a bar, then the position packed into one long, so the same
        // position in two worlds gives different keys.
        return world.method_29177() + "|" + pos.method_10063();
    }
}
