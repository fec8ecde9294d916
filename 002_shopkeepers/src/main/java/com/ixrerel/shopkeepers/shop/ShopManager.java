/*
 * Keeps every shop in an insertion-ordered map keyed by numeric id, plus two lookups: a
 * container-position key to id, and a spawned entity's UUID to id. load must run first, because it
 * sets the server that save, tick, watch and saveFile read. load decodes the file, upgrades old
 * item data and rebuilds the indexes. tick then respawns or repositions entities, turns them
 * toward players and autosaves while dirty. shutdown saves, discards every entity and clears the
 * server, so later save calls do nothing.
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
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3708;
import net.minecraft.class_3730;
import net.minecraft.class_3850;
import net.minecraft.class_3854;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Owns every shop: serialises them to a file in the world folder, keeps their
 * entities spawned while their chunks are loaded, and keeps indexes so the
 * rest of the mod can ask "which shop is this entity" or "which shop owns this
 * chest" without scanning everything.
 */
public final class ShopManager {

    /**
     * Every shop entity carries this scoreboard tag.
     */
    public static final String ENTITY_TAG = "shopkeepers.shop";
    /**
     * A second tag that carries the shop's id, for example "shopkeepers.id.7" for shop 7.
     */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";
    private static final String SAVE_FILE = "shopkeepers.dat";
    /**
     * Key for the data version written at the top of the saved compound and compared on load.
     */
    private static final String DATA_VERSION = "DataVersion";

    /**
     * Wrapper record used only for persistence.
     */
    private record SaveData(int nextId, List<Shop> shops) {
        /**
         * Missing fields fall back to defaults: next_id to 1 and shops to an empty list. A file
         * with neither field therefore decodes as an empty store.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops)
        ).apply(instance, SaveData::new));
    }

    private static final ShopManager INSTANCE = new ShopManager();

    public static ShopManager get() {
        return INSTANCE;
    }

    /**
     * Null before load and after shutdown. save, getContainer and closeScreens check for null, but
     * saveFile and watch assume it is set.
     */
    private MinecraftServer server;
    /**
     * A LinkedHashMap, so all(), save and tick visit shops in load-then-creation order.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    /**
     * Holds only shops that have a container, keyed by key(world, pos).
     */
    private final Map<String, Integer> containerIndex = new HashMap<>();
    /**
     * Maps only each shop's current entity. spawnEntity adds an entry and forgetEntity removes it.
     */
    private final Map<UUID, Integer> entityIndex = new HashMap<>();
    /**
     * The id handed to the next created shop. load raises it above every id it reads.
     */
    private int nextId = 1;
    /**
     * Set by markDirty and cleared only by a save that completes. A failed save leaves it set, so
     * the next autosave retries.
     */
    private boolean dirty;

    /**
     * Goes by the scoreboard tag alone, so it also matches tagged entities that no shop indexes.
     */
    public static boolean isShopEntity(class_1297 entity) {
        return entity.method_5752().contains(ENTITY_TAG);
    }

    /**
     * Clears all state before reading, so a second load on another server starts empty. When the
     * file is missing, the store simply stays empty.
     */
    public void load(MinecraftServer server) {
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
            // A lambda cannot assign a local variable, so a one-element array carries the error
            // flag out of the callback.
            boolean[] problems = {false};
            // resultOrPartial keeps whatever decoded and logs each error. If nothing usable
            // remains, an empty SaveData with nextId 1 is used.
            SaveData data = SaveData.CODEC.parse(server.method_30611().method_57093(class_2509.field_11560), upgraded)
                    .resultOrPartial(error -> {
                        problems[0] = true;
                        Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                    })
                    .orElse(new SaveData(1, List.of()));
            // The partly decoded shops are still used, and the next save overwrites the file. The
            // copy keeps the original bytes.
            if (problems[0]) {
                backUp(file, "unreadable");
            }
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                // A duplicate id replaces the earlier shop in the map, so the later one wins.
                shops.put(shop.id, shop);
                // Guards against a stale next_id. With next_id 3 and a shop with id 5, nextId ends
                // at 6.
                nextId = Math.max(nextId, shop.id + 1);
                index(shop);
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            // The state is left as it stood when the failure occurred, which is empty if reading
            // the file itself threw. The file is then copied aside.
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            backUp(file, "unreadable");
        }
    }

    /** Upgrade the item stacks inside a saved shop file so it decodes into the current vanilla registry. */
    private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
        // A file without DataVersion is treated as current and returned unchanged. Otherwise only
        // the result, cost1 and cost2 entries of every trade in every shop go through the data
        // fixer. For example, data saved at version 100 and loaded at version 120 has each of
        // those three fields fixed from 100 to 120. Other fields are left as they are.
        int current = currentDataVersion();
        Dynamic<class_2520> root = new Dynamic<>(class_2509.field_11560, nbt);
        int saved = root.get(DATA_VERSION).asInt(current);
        if (saved >= current) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
        DataFixer fixer = server.method_3855();
        UnaryOperator<Dynamic<?>> fixItem = item -> fixer.update(class_1208.field_5712, item, saved, current);
        return root.update("shops", shops -> shops.createList(shops.asStream().map(shop ->
                shop.update("trades", trades -> trades.createList(trades.asStream().map(trade -> trade
                        .update("result", fixItem::apply)
                        .update("cost1", fixItem::apply)
                        .update("cost2", fixItem::apply)))))))
                .getValue();
    }

    private static int currentDataVersion() {
        // The running game's data version. It is both compared against on load and stamped on
        // save.
        return class_155.method_16673().comp_4026().comp_4038();
    }

    /** Keep a copy of the file when it doesn't read clean, so it can be hand-repaired. */
    private void backUp(Path file, String reason) {
        // The copy is named after the save file plus the reason and the current milliseconds, for
        // example shopkeepers.dat.unreadable-<millis>. Files.copy is called without a replace
        // option, so a clash fails and is only logged.
        try {
            Path copy = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
            Files.copy(file, copy);
            Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", copy.getFileName());
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not back up {}", file, e);
        }
    }

    /**
     * Does nothing before load or after shutdown.
     */
    public void save() {
        if (server == null) {
            return;
        }
        Path file = saveFile();
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()));
        var encoded = SaveData.CODEC.encodeStart(server.method_30611().method_57093(class_2509.field_11560), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // Gives up when encoding yields nothing or the result is not a compound. dirty stays set,
        // so the next autosave tries again.
        if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
            return;
        }
        // Stamp the current data version so the items aren't upgraded again on the next load.
        nbt.method_10569(DATA_VERSION, currentDataVersion());
        try {
            // Writing to a temporary file and then moving it over the real one means an
            // interrupted write leaves the previous file intact. If the atomic move is
            // unsupported, an IOException is thrown, logged, and dirty stays set.
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            class_2507.method_30614(nbt, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    public void shutdown() {
        // save runs before server is cleared, because save needs it.
        save();
        // Entities are removed so they aren't saved into the world either; the
        // shop file is the only source of truth.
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
        // Requires server to be set; it is dereferenced without a null check.
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    // --- tick --------------------------------------------------------------

    public void tick(MinecraftServer server) {
        // All three jobs key off the server counter: entity watching every 20 ticks, facing
        // players every 5, and autosave every 600 while dirty. At a count of 600 all three run in
        // the same tick.
        int ticks = server.method_3780();
        if (ticks % 20 == 0) {
            for (Shop shop : shops.values()) {
                watch(shop);
            }
        }
        // Turn shopkeepers to face nearby players.
        if (ShopConfig.get().lookAtPlayers && ticks % 5 == 0) {
            for (Shop shop : shops.values()) {
                lookAtNearestPlayer(shop);
            }
        }
        if (dirty && ticks % 600 == 0) {
            save();
        }
    }

    /** Keep a loaded chunk's entity for a shop alive and in place, or respawn it. */
    private void watch(Shop shop) {
        // Shops whose world is not present on the server are skipped.
        class_3218 world = server.method_3847(shop.world);
        if (world == null) {
            return;
        }
        class_2338 pos = shop.blockPos();
        // Block coordinates are shifted right by 4 to get chunk coordinates. The arithmetic shift
        // floors, so x = -17 gives chunk -2.
        if (!world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) {
            // Chunk unloaded: stop referencing a removed entity so a later
            // respawn does not duplicate it.
            if (shop.entity != null && shop.entity.method_31481()) {
                forgetEntity(shop);
            }
            return;
        }
        class_1297 entity = shop.entity;
        // Respawns when there is no entity, when it was removed, or when it sits in another world.
        // A live entity in the wrong world is discarded first, so the shop never has two entities.
        if (entity == null || entity.method_31481() || entity.method_73183() != world) {
            if (entity != null && !entity.method_31481()) {
                entity.method_31472();
            }
            forgetEntity(shop);
            spawnEntity(shop, world);
            return;
        }
        // Snap it back to its spot if it was moved.
        if (entity.method_5707(shop.pos) > 0.01) {
            entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0f);
            entity.method_18799(class_243.field_1353);
        }
        if (entity.method_5809()) {
            entity.method_5646();
        }
    }

    private void spawnEntity(Shop shop, class_3218 world) {
        // An unknown entity type id falls back to class_1299.field_6077. A type whose instance is
        // not a class_1309 is also replaced by that fallback below.
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
        class_1297 entity = type.method_5883(world, class_3730.field_16462);
        if (!(entity instanceof class_1309)) {
            if (entity != null) {
                entity.method_31472();
            }
            entity = class_1299.field_6077.method_5883(world, class_3730.field_16462);
            if (entity == null) {
                // Leaves shop.entity null, so the next watch pass tries again.
                return;
            }
        }
        entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0f);
        class_1309 living = (class_1309) entity;
        living.method_5847(shop.yaw);
        living.method_5636(shop.yaw);
        living.method_5684(true);
        living.method_5803(true);
        if (living instanceof class_1308 mob) {
            mob.method_5977(true);
            mob.method_5971();
        }
        // Both tags are what isShopEntity and onEntityLoad rely on.
        living.method_5780(ENTITY_TAG);
        living.method_5780(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, living);
        // The shop's reference and index entry are set before the entity is added to the world.
        // That way onEntityLoad, which discards tagged entities that are not a shop's current
        // entity, accepts this one.
        shop.entity = living;
        entityIndex.put(living.method_5667(), shop.id);
        // If the world refuses the entity, the index entry is dropped so the next watch pass
        // respawns it.
        if (!world.method_8649(living)) {
            forgetEntity(shop);
        }
    }

    private void applyAppearance(Shop shop, class_1297 entity) {
        if (shop.name.isEmpty()) {
            // Empty means no nametag at all, rather than a blank one.
            entity.method_5665(null);
            entity.method_5880(false);
        } else {
            entity.method_5665(class_2561.method_43470(shop.name));
            entity.method_5880(true);
        }
        if (entity instanceof class_1646 villager) {
            class_3850 data = villager.method_7231();
            // Both ids are looked up in their registries. An id that is not found leaves the
            // villager's current value unchanged.
            var profession = class_7923.field_41195.method_10223(shop.profession);
            var type = class_7923.field_41194.method_10223(shop.villagerType);
            if (profession.isPresent()) {
                data = data.method_16921(profession.get());
            }
            if (type.isPresent()) {
                data = data.method_16922(type.get());
            }
            // The level is pinned to 1.
            data = data.method_16920(1);
            villager.method_7195(data);
        }
    }

    /** Bring the shop's entity in line with its settings, respawning it if the type changed. */
    public void refreshEntity(Shop shop) {
        // Does nothing without a live entity; watch later spawns one with the current settings.
        // The entity type is compared by registry id. A change forces a discard and respawn in the
        // same world, while otherwise only the name and villager data are reapplied.
        class_1297 entity = shop.entity;
        if (entity == null || entity.method_31481()) {
            return;
        }
        class_2960 currentType = class_7923.field_41177.method_10221(entity.method_5864());
        if (!currentType.equals(shop.entityType)) {
            class_3218 world = (class_3218) entity.method_73183();
            entity.method_31472();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    /**
     * Only drops the reference and index entry. Callers discard the entity themselves first when
     * it must go.
     */
    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            entityIndex.remove(shop.entity.method_5667());
        }
        shop.entity = null;
    }

    /**
     * Uses the player found by method_18460 within 6.0 of the entity, unless method_7325 is true
     * for that player. Without such a player, the head returns to the shop's stored yaw with pitch
     * 0.
     */
    private void lookAtNearestPlayer(Shop shop) {
        class_1297 entity = shop.entity;
        if (!(entity instanceof class_1309 living) || entity.method_31481()) {
            return;
        }
        class_1657 player = entity.method_73183().method_18460(entity, 6.0);
        float yaw = shop.yaw;
        float pitch = 0f;
        if (player != null && !player.method_7325()) {
            // Turn to face the player's eyes.
            double dx = player.method_23317() - entity.method_23317();
            double dz = player.method_23321() - entity.method_23321();
            double dy = player.method_23320() - entity.method_23320();
            // The angle from method_15349(dz, dx) is scaled by 180/π and shifted by -90.
            yaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90f;
            pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        }
        living.method_5847(yaw);
        entity.method_36457(pitch);
    }

    /**
     * Discards shop-tagged entities that are not the live entity of a known shop.
     */
    public void onEntityLoad(class_1297 entity) {
        // An entity is kept only when its UUID is indexed and it is that shop's current entity.
        // This leaves at most one tracked entity per shop.
        if (!isShopEntity(entity)) {
            return;
        }
        Shop shop = getShop(entity);
        if (shop == null || shop.entity != entity) {
            entity.method_31472();
        }
    }

    // --- queries -----------------------------------------------------------

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(class_1297 entity) {
        // The lookup is by UUID only, through entityIndex.
        Integer id = entityIndex.get(entity.method_5667());
        return id == null ? null : shops.get(id);
    }

    public boolean exists(Shop shop) {
        // Compares identity, so a removed shop object, or one replaced under the same id, gives
        // false.
        return shops.get(shop.id) == shop;
    }

    public Collection<Shop> all() {
        // A live view of the map, not a copy. Creating or removing shops while a caller iterates
        // it would throw ConcurrentModificationException.
        return shops.values();
    }

    public List<Shop> ownedBy(UUID owner) {
        // Admin shops are excluded even when their owner matches.
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    /** The shop, if any, whose container is at this position. */
    public Shop protectingShop(class_1937 world, class_2338 pos) {
        // The chest itself...
        Shop shop = byContainer(world.method_27983(), pos);
        // The exact position is tried first. When the block is a class_2281 whose field_10770
        // property differs from class_2745.field_12569, the neighbour in the direction given by
        // class_2281.method_9758 is then looked up. This lets a chest half that is not itself
        // indexed still report the shop.
        if (shop != null) {
            return shop;
        }
        // ...or the other half of the chest it is sitting next to.
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_2281
                && state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
            return byContainer(world.method_27983(), pos.method_10093(class_2281.method_9758(state)));
        }
        return null;
    }

    private Shop byContainer(class_5321<class_1937> world, class_2338 pos) {
        // A position with no indexed container, or a stale id, gives null.
        Integer id = containerIndex.get(key(world, pos));
        return id == null ? null : shops.get(id);
    }

    public static boolean isContainerBlock(class_2680 state) {
        return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708;
    }

    /** The stock container of a shop (double chests included), or null if it is unavailable. */
    public class_1263 getContainer(Shop shop) {
        // Returns null when there is no container, before load, or when the world is missing or
        // the position fails the method_8477 check. A class_2281 is resolved through
        // class_2281.method_17458, while a class_3708 uses its block entity only if that is an
        // inventory. Any other block gives null.
        if (shop.container == null || server == null) {
            return null;
        }
        class_3218 world = server.method_3847(shop.world);
        if (world == null || !world.method_8477(shop.container)) {
            return null;
        }
        class_2680 state = world.method_8320(shop.container);
        if (state.method_26204() instanceof class_2281 chest) {
            return class_2281.method_17458(chest, state, world, shop.container, true);
        }
        if (state.method_26204() instanceof class_3708) {
            return world.method_8321(shop.container) instanceof class_1263 inventory ? inventory : null;
        }
        return null;
    }

    // --- permissions -------------------------------------------------------

    public static boolean canEdit(class_1657 player, Shop shop) {
        // An admin shop needs shopkeepers.admin, and neither ownership nor shopkeepers.bypass
        // counts for it. A player shop needs the owner or shopkeepers.bypass.
        if (shop.isAdmin()) {
            return Perms.has(player, "shopkeepers.admin");
        }
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    public static boolean canAccessContainer(class_1657 player, Shop shop) {
        // Unlike canEdit, there is no admin branch; the check goes by owner or bypass alone.
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    // --- creation and removal ----------------------------------------------

    public Shop createShop(Shop.Kind kind, class_3222 owner, class_3218 world,
                           class_243 pos, float yaw, class_2960 entityType, class_2338 container) {
        // The post-increment hands out the current id, so with nextId 4 the shop gets 4 and nextId
        // becomes 5. Admin shops get no owner, an empty owner name and no container. The shop is
        // indexed and its entity spawned, then it is saved at once rather than waiting for
        // autosave.
        Shop shop = new Shop(nextId++, kind,
                kind == Shop.Kind.PLAYER ? owner.method_5667() : null,
                kind == Shop.Kind.PLAYER ? owner.method_5477().getString() : "",
                world.method_27983(), pos, yaw, entityType);
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        // For villager shops, the villager type is taken from the biome at the spawn position.
        if (class_2960.method_60656("villager").equals(entityType)) {
            var biome = world.method_23753(class_2338.method_49638(pos));
            shop.villagerType = class_3854.method_16930(biome).method_29177();
        }
        shops.put(shop.id, shop);
        index(shop);
        spawnEntity(shop, world);
        markDirty();
        save();
        return shop;
    }

    public boolean removeShop(Shop shop) {
        // Removes only this exact object. An unknown or stale shop returns false and nothing else
        // is touched.
        if (!shops.remove(shop.id, shop)) {
            return false;
        }
        if (shop.container != null) {
            containerIndex.remove(key(shop.world, shop.container));
        }
        if (shop.entity != null) {
            shop.entity.method_31472();
        }
        forgetEntity(shop);
        // Screens still open on this shop are closed before the removal is saved.
        closeScreens(shop);
        markDirty();
        save();
        return true;
    }

    /** Close any screens that still reference a shop that is about to vanish. */
    private void closeScreens(Shop shop) {
        if (server == null) {
            return;
        }
        // Iterates over a copy of the player list. A player whose open handler is this shop's
        // editor, or a class_1728 trading with a ShopMerchant of this shop, gets method_7346
        // called.
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            var handler = player.field_7512;
            boolean editor = handler instanceof ShopEditorScreenHandler e && e.shop() == shop;
            boolean trading = handler instanceof class_1728
                    && ((MerchantScreenHandlerAccessor) handler).shopkeepers$merchant() instanceof ShopMerchant m
                    && m.shop() == shop;
            if (editor || trading) {
                player.method_7346();
            }
        }
    }

    public void transfer(Shop shop, class_3222 newOwner) {
        // Only marks the store dirty, so the change reaches the file at the next save. The
        // container index is left unchanged.
        shop.owner = newOwner.method_5667();
        shop.ownerName = newOwner.method_5477().getString();
        markDirty();
    }

    /** Keep display names up to date in the UI across renames. */
    public void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        for (Shop shop : shops.values()) {
            // Every matching shop is updated and marked dirty, including shops where isOwner
            // matches and admin status is ignored.
            if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
            }
        }
    }

    private void index(Shop shop) {
        // Only containers are indexed here; entity entries are added in spawnEntity.
        if (shop.container != null) {
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
    }

    private static String key(class_5321<class_1937> world, class_2338 pos) {
        // The world key's id, a bar, then the long from method_10063. Two positions share a key
        // only when both the world and the position match.
        return world.method_29177() + "|" + pos.method_10063();
    }
}
