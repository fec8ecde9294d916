/*
 * Keeps every shop in memory by id, with two side indexes kept in step: container block key to
 * shop id, and entity uuid to shop id. load() must run first, because it sets the server that
 * saveFile() and watch() rely on. load() rebuilds the maps from the save file, first running the
 * game's data fixer over old trade items. save() writes through a temp file that is moved over the
 * real one. tick() respawns and re-places shop entities, turns their heads and flushes dirty
 * state. createShop() and removeShop() update the maps, the entity and the file together.
 */
package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.Shopkeepers;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.gui.ShopEditorScreenHandler;
import com.ixrerel.shopkeepers.mixin.MerchantScreenHandlerAccessor;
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
import net.minecraft.class_1703;
import net.minecraft.class_1728;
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

public final class ShopManager {
    /** Tag on every shop entity. */
    public static final String ENTITY_TAG = "shopkeepers.shop";
    /** Prefix of the tag carrying a shop's id. */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";

    /**
     * Also the stem of the ".tmp" file used by save() and of the copies made by backUp().
     */
    private static final String SAVE_FILE = "shopkeepers.dat";
    /**
     * save() adds this key to the written compound, and upgradeItems() reads it back, defaulting
     * to the running version when it is absent.
     */
    private static final String DATA_VERSION = "DataVersion";

    /** What gets written to disk. */
    private record SaveData(int nextId, List<Shop> shops) {
        /**
         * Both fields are optional, so a compound with neither key parses as next id 1 and no
         * shops.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops))
                .apply(i, SaveData::new));
    }

    private static final ShopManager INSTANCE = new ShopManager();

    /**
     * Null until load() and again after shutdown(). save(), getContainer() and closeScreens()
     * check it; saveFile() and watch() assume it is set.
     */
    private MinecraftServer server;

    /**
     * Insertion order is kept, so save() writes shops in the order they were loaded or created.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    /** "dimension|packed position" of a container block -> the shop it backs. */
    private final Map<String, Integer> containerIndex = new HashMap<>();
    /** Entity uuid -> shop id. */
    private final Map<UUID, Integer> entityIndex = new HashMap<>();
    private int nextId = 1;
    /**
     * Cleared only after a successful write, so a failed or skipped save is retried at a later
     * 600-tick check.
     */
    private boolean dirty;

    public static ShopManager get() {
        return INSTANCE;
    }

    /**
     * A tag check only, so this also matches leftover copies that no shop tracks; getShop(entity)
     * tells those apart.
     */
    public static boolean isShopEntity(class_1297 entity) {
        return entity.method_5752().contains(ENTITY_TAG);
    }

    // === loading & saving ===========================================================

    public void load(MinecraftServer server) {
        // Resetting first keeps a previous load's state from mixing with the file. A missing file
        // leaves an empty manager that hands out id 1 next.
        this.server = server;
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
            class_2487 nbt = class_2507.method_30613(file, class_2505.method_53898());
            class_2520 upgraded = upgradeItems(server, nbt);
            // A one-element array lets the error lambda record a problem, because locals captured
            // by a lambda must be effectively final.
            boolean[] unreadable = {false};
            // resultOrPartial keeps whatever decoded and reports the rest; only when nothing
            // usable comes back does the empty SaveData stand in.
            SaveData data = SaveData.CODEC.parse(server.method_30611().method_57093(class_2509.field_11560), upgraded)
                    .resultOrPartial(error -> {
                        unreadable[0] = true;
                        Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                    })
                    .orElse(new SaveData(1, List.of()));
            if (unreadable[0]) {
                // Keep a copy before the next save overwrites the file with only what was readable.
                backUp(file, "unreadable");
            }
            // nextId is pushed past the highest loaded id, so a stale or defaulted next_id cannot
            // reuse an id. Example: next_id 3 with shops 1 and 7 ends at 8. A later entry with a
            // duplicate id replaces the earlier one in the map.
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                shops.put(shop.id, shop);
                nextId = Math.max(nextId, shop.id + 1);
                index(shop);
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            backUp(file, "unreadable");
        }
    }

    /**
     * Run the game's data fixer over the trade items of a file saved with an older data
     * version. A file without a data version is taken as current and left unchanged.
     */
    private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
        int latest = currentDataVersion();
        Dynamic<class_2520> data = new Dynamic<>(class_2509.field_11560, nbt);
        // Example: a file stamped with an older version than the running game goes through the
        // fixer. One stamped equal or newer, or not stamped at all, is returned unchanged.
        int version = data.get(DATA_VERSION).asInt(latest);
        if (version >= latest) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", version, latest);
        DataFixer fixer = server.method_3855();
        // Each item dynamic is passed to the server's fixer, updating it from the file's version
        // to the running one.
        UnaryOperator<Dynamic<?>> item = it -> (Dynamic<?>) fixer.update(class_1208.field_5712, it, version, latest);
        // Only the result, cost1 and cost2 entries of each trade of each shop go through the
        // fixer.
        return (class_2520) data
                .update("shops", shops -> shops.createList(shops.asStream()
                        .map(shop -> shop.update("trades", trades -> trades.createList(trades.asStream()
                                .map(offer -> offer
                                        .update("result", item::apply)
                                        .update("cost1", item::apply)
                                        .update("cost2", item::apply)))))))
                .getValue();
    }

    private static int currentDataVersion() {
        // The running game's data version, stamped by save() and compared against by
        // upgradeItems().
        return class_155.method_16673().method_37912().method_38494();
    }

    /** Keep a copy of the save file under a different name. */
    private void backUp(Path file, String reason) {
        try {
            // The millisecond timestamp keeps copies from different moments apart. Files.copy
            // without a replace option fails, and is logged, rather than overwrite an existing
            // copy.
            Path backup = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
            Files.copy(file, backup);
            Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", backup.getFileName());
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not back up {}", file, e);
        }
    }

    public void save() {
        // There is nothing to write before load() or after shutdown().
        if (server == null) {
            return;
        }
        Path file = saveFile();
        // The shops are copied into a fresh list, so the codec encodes a snapshot rather than the
        // live map view.
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()));
        Optional<class_2520> encoded = SaveData.CODEC.encodeStart(
                server.method_30611().method_57093(class_2509.field_11560), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // When encoding fails outright or does not yield a compound, nothing is written and dirty
        // stays set.
        if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
            return;
        }
        // Lets upgradeItems know which data version the items were written with.
        nbt.method_10569(DATA_VERSION, currentDataVersion());
        try {
            // Writing a sibling temp file and then moving it over the real one means an
            // interrupted write leaves the previous file whole. A filesystem without atomic moves
            // throws here, and that is logged.
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            class_2507.method_30614(nbt, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    /**
     * Saves first, then removes each live shop entity and clears the server reference, so later
     * save() and getContainer() calls do nothing. The shop records themselves stay in memory.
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

    /**
     * This defers the write to tick()'s 600-tick check; createShop() and removeShop() also call
     * save() directly.
     */
    public void markDirty() {
        dirty = true;
    }

    private Path saveFile() {
        // Requires the server field set by load().
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    // === entity upkeep ==============================================================

    public void tick(MinecraftServer server) {
        // The counter is the server's tick count. At 20 ticks a second, entities are checked each
        // second, heads turn four times a second, and a dirty state is saved at most every 30
        // seconds.
        int tick = server.method_3780();
        if (tick % 20 == 0) {
            for (Shop shop : shops.values()) {
                watch(shop);
            }
        }
        if (ShopConfig.get().lookAtPlayers && tick % 5 == 0) {
            for (Shop shop : shops.values()) {
                lookAtNearestPlayer(shop);
            }
        }
        if (dirty && tick % 600 == 0) {
            save();
        }
    }

    /**
     * Keeps a shop's entity present, in place and not burning, but only while the shop's chunk is
     * loaded, so no entity is spawned into an unloaded chunk.
     */
    private void watch(Shop shop) {
        class_3218 world = server.method_3847(shop.world);
        if (world == null) {
            return;
        }
        class_2338 pos = shop.blockPos();
        // Shifting right by 4 turns block x and z into chunk coordinates; for example, x = 35 is
        // in chunk 2, and x = -1 is in chunk -1.
        if (!world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) {
            // The chunk is not loaded: only let go of an entity that has been removed.
            if (shop.entity != null && shop.entity.method_31481()) {
                forgetEntity(shop);
            }
            return;
        }
        class_1297 entity = shop.entity;
        // The entity is replaced when it is missing, removed, or in a different world from the
        // shop. A still-live stray is removed first, so two copies never coexist.
        if (entity == null || entity.method_31481() || entity.method_37908() != world) {
            if (entity != null && !entity.method_31481()) {
                entity.method_31472();
            }
            forgetEntity(shop);
            spawnEntity(shop, world);
            return;
        }
        // Drift beyond the 1e-2 threshold snaps the entity back to the stored position and yaw and
        // zeroes its velocity.
        if (entity.method_5707(shop.pos) > 1e-2) {
            entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0);
            entity.method_18799(class_243.field_1353);
        }
        // Put out any fire.
        if (entity.method_5809()) {
            entity.method_5646();
        }
    }

    /**
     * Unknown entity ids fall back to the villager type. A created entity that is not living is
     * also swapped for a villager. If even that cannot be created, the shop stays without an
     * entity until the next watch().
     */
    private void spawnEntity(Shop shop, class_3218 world) {
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType)
                .orElse((class_1299<?>) class_1299.field_6077);
        class_1297 entity = type.method_5883(world, class_3730.field_16462);
        if (!(entity instanceof class_1309)) {
            // Only living entities can be shopkeepers, so fall back to a villager.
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
        // Both tags go on before the entity joins the world, so onEntityLoad() can recognise it at
        // once. The id tag reads, for example, "shopkeepers.id.12" for shop 12.
        entity.method_5780(ENTITY_TAG);
        entity.method_5780(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, entity);
        shop.entity = entity;
        // The uuid is indexed before the spawn call. If the world refuses the entity,
        // forgetEntity() drops both the index entry and the reference.
        entityIndex.put(entity.method_5667(), shop.id);
        if (!world.method_8649(entity)) {
            forgetEntity(shop);
        }
    }

    /**
     * An empty name clears and hides the custom name. For villagers, a profession or type id
     * missing from its registry leaves that part as it was, while the level is always set to 1.
     */
    private void applyAppearance(Shop shop, class_1297 entity) {
        if (shop.name.isEmpty()) {
            entity.method_5665(null);
            entity.method_5880(false);
        } else {
            entity.method_5665(class_2561.method_43470(shop.name));
            entity.method_5880(true);
        }
        if (entity instanceof class_1646 villager) {
            class_3850 data = villager.method_7231();
            Optional<class_6880.class_6883<class_3852>> profession = class_7923.field_41195.method_10223(shop.profession);
            Optional<class_6880.class_6883<class_3854>> type = class_7923.field_41194.method_10223(shop.villagerType);
            if (profession.isPresent()) {
                data = data.method_16921(profession.get().comp_349());
            }
            if (type.isPresent()) {
                data = data.method_16922(type.get().comp_349());
            }
            villager.method_7195(data.method_16920(1));
        }
    }

    /**
     * Re-create the shop's entity if its type no longer matches the shop, otherwise
     * refresh its name and villager data.
     */
    public void refreshEntity(Shop shop) {
        // Entity types are compared by registry id. A changed type cannot be applied to an
        // existing entity, so it is removed and respawned in the world it was in.
        class_1297 entity = shop.entity;
        if (entity == null || entity.method_31481()) {
            return;
        }
        class_2960 current = class_7923.field_41177.method_10221(entity.method_5864());
        if (!current.equals(shop.entityType)) {
            class_3218 world = (class_3218) entity.method_37908();
            entity.method_31472();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    /**
     * Drops only the reference and the uuid index entry; callers that want the entity gone from
     * the world remove it first.
     */
    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            entityIndex.remove(shop.entity.method_5667());
        }
        shop.entity = null;
    }

    /**
     * With no player within 6 blocks, or only one for whom method_7325 is true, the head falls
     * back to the shop's stored yaw and a level pitch.
     */
    private void lookAtNearestPlayer(Shop shop) {
        if (!(shop.entity instanceof class_1309 living) || shop.entity.method_31481()) {
            return;
        }
        class_1657 player = shop.entity.method_37908().method_18460(shop.entity, 6);
        float yaw = shop.yaw;
        float pitch = 0;
        if (player != null && !player.method_7325()) {
            double dx = player.method_23317() - shop.entity.method_23317();
            double dz = player.method_23321() - shop.entity.method_23321();
            double dy = player.method_23320() - shop.entity.method_23320();
            // atan2 gives radians, which are converted to degrees and shifted by 90. Example: a
            // player due east (dx > 0, dz = 0) gives atan2 = 0, so yaw is -90.
            yaw = (float) (class_3532.method_15349(dz, dx) * (180 / Math.PI)) - 90;
            // The sign is flipped, so a player above (dy > 0) gives a negative pitch.
            pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
        }
        living.method_5847(yaw);
        shop.entity.method_36457(pitch);
    }

    /**
     * Untagged entities are ignored. A tagged one survives only when it is the exact instance its
     * shop currently holds.
     */
    public void onEntityLoad(class_1297 entity) {
        if (!isShopEntity(entity)) {
            return;
        }
        Shop shop = getShop(entity);
        if (shop != null && shop.entity == entity) {
            return;
        }
        // A tagged entity that no shop tracks is a leftover copy; the shop record itself is untouched.
        entity.method_31472();
    }

    // === lookups ====================================================================

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(class_1297 entity) {
        Integer id = entityIndex.get(entity.method_5667());
        return id == null ? null : shops.get(id);
    }

    /**
     * This compares identity, not equality, so a Shop object held from before a reload no longer
     * counts as existing.
     */
    public boolean exists(Shop shop) {
        return shops.get(shop.id) == shop;
    }

    /**
     * A live view of the map, so adding or removing shops while iterating it throws.
     */
    public Collection<Shop> all() {
        return shops.values();
    }

    /**
     * Admin shops are excluded even when their owner field matches.
     */
    public List<Shop> ownedBy(UUID owner) {
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    /** The shop protecting a block: as its container, or as the other half of a double chest. */
    public Shop protectingShop(class_1937 world, class_2338 pos) {
        Shop shop = byContainer(world.method_27983(), pos);
        if (shop != null) {
            return shop;
        }
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_2281 && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
            return byContainer(world.method_27983(), pos.method_10093(class_2281.method_9758(state)));
        }
        return null;
    }

    private Shop byContainer(class_5321<class_1937> dimension, class_2338 pos) {
        Integer id = containerIndex.get(key(dimension, pos));
        return id == null ? null : shops.get(id);
    }

    public static boolean isContainerBlock(class_2680 state) {
        return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708;
    }

    /**
     * The inventory of a shop's container block, or null if the shop has none, its chunk
     * is not loaded or the block is no longer a container.
     */
    public class_1263 getContainer(Shop shop) {
        if (shop.container == null || server == null) {
            return null;
        }
        class_3218 world = server.method_3847(shop.world);
        if (world == null || !world.method_8477(shop.container)) {
            return null;
        }
        class_2680 state = world.method_8320(shop.container);
        if (state.method_26204() instanceof class_2281 chest) {
            // A chest's inventory comes from the chest block's own lookup, with true as its last
            // argument, rather than from its block entity; other container blocks give their block
            // entity's inventory.
            return class_2281.method_17458(chest, state, world, shop.container, true);
        }
        if (state.method_26204() instanceof class_3708) {
            class_2586 entity = world.method_8321(shop.container);
            if (entity instanceof class_1263 inventory) {
                return inventory;
            }
        }
        return null;
    }

    // === permissions ================================================================

    public static boolean canEdit(class_1657 player, Shop shop) {
        // An admin shop needs the admin permission, whatever its owner field holds. A player shop
        // allows its owner or anyone with the bypass permission.
        if (shop.isAdmin()) {
            return Perms.has(player, "shopkeepers.admin");
        }
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    /**
     * Unlike canEdit(), admin status plays no part here.
     */
    public static boolean canAccessContainer(class_1657 player, Shop shop) {
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    // === mutation ===================================================================

    public Shop createShop(Shop.Kind kind, class_3222 owner, class_3218 world, class_243 pos, float yaw,
                           class_2960 entityType, class_2338 container) {
        // Non-player kinds get no owner, an empty owner name and no container, so they never enter
        // the container index.
        Shop shop = new Shop(nextId++, kind,
                kind == Shop.Kind.PLAYER ? owner.method_5667() : null,
                kind == Shop.Kind.PLAYER ? owner.method_5477().getString() : "",
                world.method_27983(), pos, yaw, entityType);
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        // A villager shop takes its villager type from the world at the block containing pos.
        if (class_2960.method_60656("villager").equals(entityType)) {
            shop.villagerType = class_7923.field_41194.method_10221(
                    class_3854.method_16930(world.method_23753(class_2338.method_49638(pos))));
        }
        // The shop is registered and indexed before its entity is spawned, then written at once
        // rather than left to tick().
        shops.put(shop.id, shop);
        index(shop);
        spawnEntity(shop, world);
        markDirty();
        save();
        return shop;
    }

    public boolean removeShop(Shop shop) {
        if (!shops.remove(shop.id, shop)) {
            // Already removed, or its id now belongs to another shop.
            return false;
        }
        if (shop.container != null) {
            // Only the container entry goes here; forgetEntity() drops the entity entry.
            containerIndex.remove(key(shop.world, shop.container));
        }
        if (shop.entity != null) {
            shop.entity.method_31472();
        }
        forgetEntity(shop);
        // Open editor and trade screens are closed so they stop acting on a shop that is no longer
        // registered.
        closeScreens(shop);
        markDirty();
        save();
        return true;
    }

    /** Close the editor and trade screens players have open on a removed shop. */
    private void closeScreens(Shop shop) {
        if (server == null) {
            return;
        }
        // Iterates over a copy, so closing screens cannot disturb the server's own player list.
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            class_1703 screen = player.field_7512;
            boolean editor = screen instanceof ShopEditorScreenHandler e && e.shop() == shop;
            // A trade screen matches only when its merchant, read through the accessor, is a
            // ShopMerchant bound to this exact Shop instance.
            boolean trade = (screen instanceof class_1728)
                    && ((MerchantScreenHandlerAccessor) screen).shopkeepers$merchant() instanceof ShopMerchant merchant
                    && merchant.shop() == shop;
            if (editor || trade) {
                player.method_7346();
            }
        }
    }

    /**
     * Only marks the state dirty, so the file is written at tick()'s next save check.
     */
    public void transfer(Shop shop, class_3222 newOwner) {
        shop.owner = newOwner.method_5667();
        shop.ownerName = newOwner.method_5477().getString();
        markDirty();
    }

    /** Update the cached owner name of every shop {@code player} owns. */
    public void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        for (Shop shop : shops.values()) {
            // The name is written only on a mismatch, so a player who keeps their name causes no
            // save.
            if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
            }
        }
    }

    /**
     * Covers only the container index; spawnEntity() fills the entity index.
     */
    private void index(Shop shop) {
        if (shop.container != null) {
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
    }

    /**
     * The dimension id, a bar, then the position packed as a long, so the same position in two
     * dimensions gives two different keys.
     */
    private static String key(class_5321<class_1937> dimension, class_2338 pos) {
        return dimension.method_29177() + "|" + pos.method_10063();
    }
}
