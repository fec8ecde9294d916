/*
 * Keeps the server's shops in memory and persists them to one NBT file. load resets all state,
 * upgrades old trade items and decodes the file, and rebuilds the container index. save encodes
 * everything back through a temp file. tick, driven by the server every tick, respawns or
 * repositions each shop's keeper entity when its chunk is loaded, turns keepers toward players and
 * saves pending changes. The shops map is the source of truth; containerIndex and entityIndex map
 * container positions and entity UUIDs back to shop ids and must be updated whenever shops or
 * keepers come and go.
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

/**
 * Owns all shops: persistence (one NBT file in the world directory), entity spawning and edit
 * permissions. There is exactly one instance.
 */
public final class ShopManager {

    /** Marks the entities that are shop keepers. */
    public static final String ENTITY_TAG = "shopkeepers.shop";

    /**
     * Appended with the shop id to give each keeper a second tag, e.g. shop 12 gets
     * "shopkeepers.id.12".
     */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";
    private static final String SAVE_FILE = "shopkeepers.dat";
    /** Vanilla's data version is stamped on the file so saved items can be upgraded later. */
    private static final String DATA_VERSION = "DataVersion";

    /** The whole save file. */
    private record SaveData(int nextId, List<Shop> shops) {
        /**
         * Both fields are optional, so a file without next_id starts counting at 1 and one without
         * shops decodes as an empty list.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops)
        ).apply(instance, SaveData::new));
    }

    private static final ShopManager INSTANCE = new ShopManager();

    private MinecraftServer server;
    /**
     * Linked so that save, tick and all() see shops in creation or load order.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    /**
     * Keys come from key(world, pos); only player shops with a container have an entry.
     */
    private final Map<String, Integer> containerIndex = new HashMap<>();
    /**
     * Filled only when spawnEntity creates a keeper; load leaves it empty, so keepers saved in
     * chunks from an earlier run are not found here.
     */
    private final Map<UUID, Integer> entityIndex = new HashMap<>();
    /**
     * Next id handed out by createShop; load raises it above every loaded id, so ids are not
     * reused.
     */
    private int nextId = 1;
    /**
     * Set by markDirty; cleared only by a save that reached the disk.
     */
    private boolean dirty;

    public static ShopManager get() {
        return INSTANCE;
    }

    /**
     * True when the entity's tag set from method_5752 contains ENTITY_TAG; says nothing about
     * whether the shop still exists.
     */
    public static boolean isShopEntity(class_1297 entity) {
        return entity.method_5752().contains(ENTITY_TAG);
    }

    // --- Persistence ----------------------------------------------------------------------------

    /** Reads shopkeepers.dat, replacing whatever was loaded before. */
    public void load(MinecraftServer server) {
        // Everything is cleared first, so a reload never mixes old shops or stale index entries
        // with the new ones.
        this.server = server;
        shops.clear();
        containerIndex.clear();
        entityIndex.clear();
        nextId = 1;
        dirty = false;

        Path file = saveFile();
        // No file yet means a fresh world with zero shops, not an error.
        if (!Files.exists(file)) {
            return;
        }
        try {
            class_2487 nbt = class_2507.method_30613(file, class_2505.method_53898());
            class_2520 upgraded = upgradeItems(server, nbt);

            // Array so the error lambda can set the flag.
            boolean[] problems = {false};
            // resultOrPartial keeps whatever decoded despite errors; only a total failure falls
            // back to an empty SaveData.
            SaveData data = SaveData.CODEC.parse(server.method_30611().method_57093(class_2509.field_11560), upgraded)
                    .resultOrPartial(error -> {
                        problems[0] = true;
                        Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                    }).orElse(new SaveData(1, List.of()));

            // A copy is kept because the next save overwrites the file with only the shops that
            // decoded.
            if (problems[0]) {
                backUp(file, "unreadable");
            }

            // Example: next_id 3 but a shop with id 7 gives nextId 8.
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                shops.put(shop.id, shop);
                nextId = Math.max(nextId, shop.id + 1);
                index(shop);
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            // The maps stay as reset unless the failure came partway through the loop, and the
            // original bytes are copied aside before any save can replace them.
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            backUp(file, "unreadable");
        }
    }

    /**
     * Runs the saved trade items through the data fixer before the codec decodes them, so stacks
     * saved by older versions stay readable.
     */
    private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
        int current = currentDataVersion();
        Dynamic<class_2520> root = new Dynamic<>(class_2509.field_11560, nbt);
        // A file without DataVersion is treated as current and is not upgraded.
        int saved = root.get(DATA_VERSION).asInt(current);
        if (saved >= current) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
        DataFixer fixer = server.method_3855();
        // Each item is upgraded from the saved version straight to the current one, e.g. from 100
        // to 120 in one fixer call.
        UnaryOperator<Dynamic<?>> fixItem = item -> fixer.update(class_1208.field_5712, item, saved, current);
        // Only result, cost1 and cost2 of every trade in every shop go through the fixer; all
        // other fields pass unchanged.
        return root.update("shops", shops -> shops.createList(shops.asStream().map(shop ->
                shop.update("trades", trades -> trades.createList(trades.asStream().map(trade ->
                        trade.update("result", fixItem::apply)
                                .update("cost1", fixItem::apply)
                                .update("cost2", fixItem::apply))))))).getValue();
    }

    private static int currentDataVersion() {
        return class_155.method_16673().method_37912().method_38494();
    }

    private void backUp(Path file, String reason) {
        try {
            // Name is the save file plus the reason and the current millisecond, so repeated
            // failures give separate copies.
            Path copy = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
            // Without a replace option the copy fails if the target exists; that failure is only
            // logged.
            Files.copy(file, copy);
            Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", copy.getFileName());
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not back up {}", file, e);
        }
    }

    /** Writes everything to disk through a temp file, so a crash can never leave it half written. */
    public void save() {
        // Nothing to write before load or after shutdown, since saveFile needs the server.
        if (server == null) {
            return;
        }
        Path file = saveFile();
        // A new list is passed so encoding works on a snapshot of the map's values.
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()));
        Optional<class_2520> encoded = SaveData.CODEC
                .encodeStart(server.method_30611().method_57093(class_2509.field_11560), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // On an encoding failure dirty stays set, so tick tries again later.
        if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
            return;
        }
        // Stamped after encoding so upgradeItems on the next load knows which version the items
        // were written with.
        nbt.method_10569(DATA_VERSION, currentDataVersion());
        try {
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            class_2507.method_30614(nbt, temp);
            // The old file is replaced only once the temp file is fully written; if the file
            // system cannot move atomically, an IOException is logged and the old file stays.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Reached only on success, so a failed write leaves the periodic save pending.
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    /**
     * Saves while server is still set, then removes every live keeper so none stays in the world.
     * Nulling server turns later save calls into no-ops.
     */
    public void shutdown() {
        save();
        for (Shop shop : shops.values()) {
            if (shop.entity != null) {
                shop.entity.method_31472();
            }
            shop.entity = null;
        }
        server = null;
    }

    /** Flags the shops for the periodic save in {@link #tick}. */
    public void markDirty() {
        dirty = true;
    }

    private Path saveFile() {
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    // --- Entities -------------------------------------------------------------------------------

    /** Checks every shop entity once a second, turns keepers toward players and saves pending changes. */
    public void tick(MinecraftServer server) {
        // Uses the server's tick counter, so each step runs on fixed multiples: entities every 20
        // ticks, facing every 5, saving every 600.
        int ticks = server.method_3780();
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
        // At most one save per 600 ticks, and only when something changed since the last save.
        if (dirty && ticks % 600 == 0) {
            save();
        }
    }

    /**
     * Keeps each shop's single keeper alive and in place while the shop's chunk is loaded.
     */
    private void watch(Shop shop) {
        class_3218 world = server.method_3847(shop.world);
        if (world == null) {
            return;
        }
        class_2338 pos = shop.blockPos();
        // Block coordinates shift by 4 to chunk coordinates, rounding toward negative infinity,
        // e.g. x = -17 gives chunk -2.
        boolean loaded = world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
        if (!loaded) {
            // In an unloaded chunk the removed keeper's UUID is dropped from entityIndex, and no
            // keeper is spawned until the chunk loads.
            if (shop.entity != null && shop.entity.method_31481()) {
                forgetEntity(shop);
            }
            return;
        }
        class_1297 entity = shop.entity;
        // A live keeper in the shop's world is kept; it is moved back only if it drifted more than
        // 0.1 blocks (squared distance 0.01).
        if (entity != null && !entity.method_31481() && entity.method_37908() == world) {
            if (entity.method_5707(shop.pos) > 0.01) {
                entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0.0F);
                entity.method_18799(class_243.field_1353);
            }
            // Put out fires on the keeper.
            if (entity.method_5809()) {
                entity.method_5646();
            }
            return;
        }
        // A keeper that is still live but in another world is removed before a replacement is
        // spawned.
        if (entity != null && !entity.method_31481()) {
            entity.method_31472();
        }
        forgetEntity(shop);
        spawnEntity(shop, world);
    }

    private void spawnEntity(Shop shop, class_3218 world) {
        // An id missing from the registry falls back to a villager.
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
        class_1297 entity = type.method_5883(world, class_3730.field_16462);
        // The second create uses the fallback type; if it also yields nothing, the shop stays
        // without a keeper until the next watch.
        if (!(entity instanceof class_1309)) {
            if (entity != null) {
                entity.method_31472();
            }
            // Only living entities can be keepers; fall back to a villager.
            entity = class_1299.field_6077.method_5883(world, class_3730.field_16462);
            if (entity == null) {
                return;
            }
        }
        entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0.0F);
        class_1309 living = (class_1309) entity;
        // Both yaw setters get the shop's yaw so the keeper faces the saved direction from the
        // start.
        living.method_5847(shop.yaw);
        living.method_5636(shop.yaw);
        entity.method_5684(true);
        entity.method_5803(true);
        // Mob subclasses get two further settings that plain living entities do not have.
        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
            mob.method_5971();
        }
        entity.method_5780(ENTITY_TAG);
        // Both tags are set before the entity is added, so isShopEntity already holds when the
        // world loads it.
        entity.method_5780(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, entity);

        // Recorded before adding to the world, so getShop and onEntityLoad already match this
        // entity to the shop.
        shop.entity = entity;
        entityIndex.put(entity.method_5667(), shop.id);
        // If the world refuses the entity, the index entry is dropped and the next watch tries
        // again.
        if (!world.method_8649(entity)) {
            forgetEntity(shop);
        }
    }

    private void applyAppearance(Shop shop, class_1297 entity) {
        // An empty name clears the custom name and hides it.
        if (shop.name.isEmpty()) {
            entity.method_5665(null);
            entity.method_5880(false);
        } else {
            entity.method_5665(class_2561.method_43470(shop.name));
            entity.method_5880(true);
        }
        // Only villagers get profession and type; an id that is not registered leaves that part of
        // the villager data unchanged.
        if (entity instanceof class_1646 villager) {
            class_3850 data = villager.method_7231();
            Optional<class_6880.class_6883<class_3852>> profession = class_7923.field_41195.method_10223(shop.profession);
            Optional<class_6880.class_6883<class_3854>> type = class_7923.field_41194.method_10223(shop.villagerType);
            if (profession.isPresent()) {
                data = data.method_16921(profession.get());
            }
            if (type.isPresent()) {
                data = data.method_16922(type.get());
            }
            villager.method_7195(data.method_16920(1));
        }
    }

    /** Re-applies the shop's settings to its entity, respawning it if the entity type changed. */
    public void refreshEntity(Shop shop) {
        // Nothing happens without a live keeper; watch spawns one later with the current settings.
        class_1297 entity = shop.entity;
        if (entity == null || entity.method_31481()) {
            return;
        }
        class_2960 currentType = class_7923.field_41177.method_10221(entity.method_5864());
        // Types are compared by registry id. A different type cannot be converted, so the keeper
        // is replaced at the shop's saved position in the same world.
        if (!currentType.equals(shop.entityType)) {
            class_3218 world = (class_3218) entity.method_37908();
            entity.method_31472();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    /**
     * Only unlinks the entity from the shop and the UUID index; the caller must remove the entity
     * itself.
     */
    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            entityIndex.remove(shop.entity.method_5667());
        }
        shop.entity = null;
    }

    /** Turns the keeper toward the nearest player within six blocks, or back to the shop's own yaw. */
    private void lookAtNearestPlayer(Shop shop) {
        // Keepers that are not living entities, or already removed, are skipped.
        if (!(shop.entity instanceof class_1309 living) || shop.entity.method_31481()) {
            return;
        }
        // The nearest player within 6 blocks of the keeper; players for whom method_7325 is true
        // are ignored and the keeper faces the shop's yaw.
        class_1657 player = shop.entity.method_37908().method_18460(shop.entity, 6.0);
        float yaw = shop.yaw;
        float pitch = 0f;
        if (player != null && !player.method_7325()) {
            double dx = player.method_23317() - shop.entity.method_23317();
            double dz = player.method_23321() - shop.entity.method_23321();
            double dy = player.method_23320() - shop.entity.method_23320();
            // Degrees from atan2 minus 90: a player straight along +z (dx 0, dz 1) gives atan2 =
            // 90, so yaw 0.
            yaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            // Negated angle above the horizontal: a player 1 block higher at horizontal distance 1
            // gives pitch -45.
            pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        }
        living.method_5847(yaw);
        shop.entity.method_36457(pitch);
    }

    /**
     * Called with entities as the world loads them; removes every tagged entity that is not the
     * one currently recorded for its shop.
     */
    public void onEntityLoad(class_1297 entity) {
        if (!isShopEntity(entity)) {
            return;
        }
        Shop shop = getShop(entity);
        if (shop == null || shop.entity != entity) {
            // A stale or duplicate keeper: only the entity the manager spawned may stay.
            entity.method_31472();
        }
    }

    // --- Lookup ---------------------------------------------------------------------------------

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(class_1297 entity) {
        Integer id = entityIndex.get(entity.method_5667());
        return id == null ? null : shops.get(id);
    }

    /**
     * Compares identity, so a Shop object from before a reload, or one already removed, counts as
     * gone.
     */
    public boolean exists(Shop shop) {
        return shops.get(shop.id) == shop;
    }

    /**
     * Live view of the map; callers that add or remove shops while iterating it will break the
     * iteration.
     */
    public Collection<Shop> all() {
        return shops.values();
    }

    public List<Shop> ownedBy(UUID owner) {
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            // Admin shops are left out even when the owner test matches.
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    /** The shop, if any, whose chest or barrel is at this position. Double chests count both halves. */
    public Shop protectingShop(class_1937 world, class_2338 pos) {
        // Direct hit on a registered container first.
        Shop shop = byContainer(world.method_27983(), pos);
        if (shop != null) {
            return shop;
        }
        class_2680 state = world.method_8320(pos);
        // For a chest whose type property is not field_12569, the neighbouring half is checked, so
        // breaking either half of a double chest finds the shop.
        if (state.method_26204() instanceof class_2281 && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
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

    /**
     * The inventory of a player shop's chest or barrel, or null if the shop has none, the block is
     * gone or its chunk is not loaded.
     */
    public class_1263 getContainer(Shop shop) {
        // Admin shops have no container, and before load there is no server to ask.
        if (shop.container == null || server == null) {
            return null;
        }
        class_3218 world = server.method_3847(shop.world);
        if (world == null || !world.method_8477(shop.container)) {
            return null;
        }
        class_2680 state = world.method_8320(shop.container);
        // Chests go through method_17458 with the shop's position; barrels use their block
        // entity's inventory directly.
        if (state.method_26204() instanceof class_2281 chest) {
            return class_2281.method_17458(chest, state, world, shop.container, true);
        }
        if (state.method_26204() instanceof class_3708) {
            class_2586 blockEntity = world.method_8321(shop.container);
            if (blockEntity instanceof class_1263 inventory) {
                return inventory;
            }
        }
        return null;
    }

    // --- Permissions ----------------------------------------------------------------------------

    public static boolean canEdit(class_1657 player, Shop shop) {
        // Admin shops need the admin permission; owning one or having bypass is not enough.
        if (shop.isAdmin()) {
            return Perms.has(player, "shopkeepers.admin");
        }
        // Player shops: the owner, or anyone with the bypass permission.
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    /**
     * Unlike canEdit, no special case for admin shops.
     */
    public static boolean canAccessContainer(class_1657 player, Shop shop) {
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    // --- Mutation -------------------------------------------------------------------------------

    public Shop createShop(Shop.Kind kind, class_3222 owner, class_3218 world, class_243 pos,
                           float yaw, class_2960 entityType, class_2338 container) {
        // Admin shops get no owner, an empty owner name and, below, no container.
        Shop shop = new Shop(nextId++, kind,
                kind == Shop.Kind.PLAYER ? owner.method_5667() : null,
                kind == Shop.Kind.PLAYER ? owner.method_5477().getString() : "",
                world.method_27983(), pos, yaw, entityType);
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        if (class_2960.method_60656("villager").equals(entityType)) {
            // For villagers the type comes from the world at the block containing pos.
            shop.villagerType = class_3854.method_16930(world.method_23753(class_2338.method_49638(pos))).method_29177();
        }
        shops.put(shop.id, shop);
        // Indexed before spawning so the container is protected right away.
        index(shop);
        spawnEntity(shop, world);
        markDirty();
        // Saved at once rather than waiting for the periodic save.
        save();
        return shop;
    }

    public void removeShop(Shop shop) {
        // A shop that is not registered, or already removed, is ignored.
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

    /**
     * Only the owner fields change, so the container index needs no update and the periodic save
     * writes it.
     */
    public void transfer(Shop shop, class_3222 newOwner) {
        shop.owner = newOwner.method_5667();
        shop.ownerName = newOwner.method_5477().getString();
        markDirty();
    }

    /**
     * Refreshes the stored owner name when a player joins under a new name.
     */
    public void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        for (Shop shop : shops.values()) {
            if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
            }
        }
    }

    /**
     * Only containers are indexed here; entity UUIDs are added when a keeper spawns.
     */
    private void index(Shop shop) {
        if (shop.container != null) {
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
    }

    /**
     * World id plus the packed block position, so equal positions in different worlds do not
     * collide.
     */
    private static String key(class_5321<class_1937> world, class_2338 pos) {
        return world.method_29177() + "|" + pos.method_10063();
    }
}
