/*
 * Keeps one in-memory registry of shops keyed by integer id, plus two side indexes: container
 * location to shop id, and keeper entity UUID to shop id. load rebuilds all three maps from the
 * save file, first upgrading trade items written under an older DataVersion. save encodes them
 * back through a temporary file. tick uses the server tick counter to re-place or respawn keepers
 * every 20 ticks, turn them toward players every 5 when configured, and autosave changes every
 * 600. The server reference set in load is used by save, the keeper maintenance and getContainer,
 * and shutdown clears it.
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
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Shop registry. Shops persist to a single file inside the world folder
 * and are loaded when the server starts.
 *
 * Every shop keeper spawned by this class carries the entity tag
 * "shopkeepers.shop", which is how shop entities are recognised.
 */
public final class ShopManager {

    /** Tag put on shop keepers. */
    public static final String ENTITY_TAG = "shopkeepers.shop";
    /** Tag prefix carrying the shop id. */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";
    /**
     * Save file name under the world folder; backups and the temporary file append suffixes to it,
     * e.g. "shopkeepers.dat.tmp".
     */
    private static final String SAVE_FILE = "shopkeepers.dat";

    /** Written into the save file so the items can be upgraded across game updates. */
    private static final String DATA_VERSION = "DataVersion";

    /** On-disk format. */
    private record SaveData(int nextId, List<Shop> shops) {
        /**
         * Both fields are optional with defaults, so a file without "next_id" decodes with 1 and
         * one without "shops" decodes to an empty list instead of failing.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops)
        ).apply(instance, SaveData::new));
    }

    /**
     * Single shared instance whose maps outlive a server; load resets them on each start.
     */
    private static final ShopManager INSTANCE = new ShopManager();

    private MinecraftServer server;
    /**
     * Insertion order is kept, so all(), ownedBy and saves list shops in the order they were
     * loaded or created.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    /** "dimension id|packed pos" to shop id, for protecting containers. */
    private final Map<String, Integer> containerIndex = new HashMap<>();
    /** Live shop keeper entity UUID to shop id. */
    private final Map<UUID, Integer> entityIndex = new HashMap<>();

    /**
     * Next id to hand out. load raises it past every loaded id, so a stale stored value cannot
     * cause reuse: next_id 3 with shops 1 and 7 gives 8.
     */
    private int nextId = 1;
    /**
     * Set by markDirty and cleared only after a successful write, so a failed write leaves it set
     * and the autosave tries again.
     */
    private boolean dirty;

    public static ShopManager get() {
        return INSTANCE;
    }

    public static boolean isShopEntity(class_1297 entity) {
        // Works by tag alone, so it also recognises keepers that no shop has indexed, such as ones
        // restored with their chunk.
        return entity.method_5752().contains(ENTITY_TAG);
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public void load(MinecraftServer server) {
        // All state is reset before reading, so a missing file leaves an empty registry with ids
        // starting at 1.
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
            // The upgrade runs on the raw tag before decoding, so the codecs only ever see items
            // in the current format.
            class_2520 upgraded = upgradeItems(server, nbt);

            // Partial results keep every shop that could be read; any problem
            // keeps a copy of the damaged file.
            boolean[] damaged = {false};
            // resultOrPartial reports each error through the callback, and the one-element array
            // lets the lambda set a flag that a plain local could not. If nothing can be
            // recovered, orElse falls back to an empty save with next id 1.
            SaveData data = SaveData.CODEC
                    .parse(server.method_30611().method_57093(class_2509.field_11560), upgraded)
                    .resultOrPartial(error -> {
                        damaged[0] = true;
                        Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                    })
                    .orElse(new SaveData(1, List.of()));
            if (damaged[0]) {
                // The copy is made during load, before any later save can replace the file.
                backUp(file, "unreadable");
            }
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                shops.put(shop.id, shop);
                nextId = Math.max(nextId, shop.id + 1);
                // Only containers are indexed here; entityIndex stays empty until watch spawns
                // keepers.
                index(shop);
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a bad file does not stop startup; shops put into
            // the map before the exception stay loaded.
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            // Keep the broken copy instead of overwriting it on the next save.
            backUp(file, "unreadable");
        }
    }

    /**
     * Brings every trade item in the saved shops up to the current data version.
     *
     * Only the result and cost items of trades are upgraded; everything else is
     * left untouched.
     */
    private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
        int current = currentDataVersion();
        Dynamic<class_2520> root = new Dynamic<>(class_2509.field_11560, nbt);
        // A file without DataVersion defaults to the current version and is returned unchanged.
        // Saved 3700 with current 3955 runs the fixes; a saved value equal or newer skips them.
        int saved = root.get(DATA_VERSION).asInt(current);
        if (saved >= current) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
        DataFixer fixer = server.method_3855();
        // Each item is passed through the game's data fixer as type class_1208.field_5712, from
        // the saved version to the current one.
        UnaryOperator<Dynamic<?>> fixItem =
                item -> fixer.update(class_1208.field_5712, item, saved, current);
        // Walks every element of "shops", then every element of its "trades", and rewrites result,
        // cost1 and cost2. Dynamic.update leaves a value unchanged when its key is absent, so a
        // trade without cost2 is kept as it is.
        return root
                .update("shops", shops -> shops.createList(shops.asStream().map(shop ->
                        shop.update("trades", trades -> trades.createList(
                                trades.asStream().map(trade -> trade
                                        .update("result", fixItem::apply)
                                        .update("cost1", fixItem::apply)
                                        .update("cost2", fixItem::apply)))))))
                .getValue();
    }

    private static int currentDataVersion() {
        // This number is compared with the saved value on load and stamped into the file on save.
        return class_155.method_16673().method_37912().method_38494();
    }

    /** Keeps a copy of a file we refuse to overwrite, under a unique name. */
    private void backUp(Path file, String reason) {
        try {
            // The millisecond suffix gives each backup a distinct name. Files.copy without options
            // fails rather than replace an existing file.
            Path copy = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
            Files.copy(file, copy);
            Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", copy.getFileName());
        } catch (IOException e) {
            // A failed backup is only logged, and loading continues.
            Shopkeepers.LOGGER.error("Could not back up {}", file, e);
        }
    }

    public void save() {
        // Nothing is written before load or after shutdown.
        if (server == null) {
            return;
        }
        Path file = saveFile();
        // Copies the values so the encoder works on a fixed list.
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()));
        Optional<class_2520> encoded = SaveData.CODEC
                .encodeStart(server.method_30611().method_57093(class_2509.field_11560), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // Writes only when the encoder produced a compound. A partial result that came with errors
        // is still written.
        if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
            return;
        }
        // Records which version the items are in, so the next load knows whether to upgrade them.
        nbt.method_10569(DATA_VERSION, currentDataVersion());
        try {
            // Writing to a temporary file and then moving it over the original means a failed
            // write leaves the old file intact. ATOMIC_MOVE throws where the file system cannot
            // move atomically, and that is caught below.
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            class_2507.method_30614(nbt, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Reached only after the move succeeds.
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    public void shutdown() {
        // Saves first, while the server reference is still set.
        save();
        // Discard the keepers and drop the references to them.
        for (Shop shop : shops.values()) {
            if (shop.entity != null) {
                shop.entity.method_31472();
            }
            shop.entity = null;
        }
        // From here on save returns early until the next load.
        server = null;
    }

    public void markDirty() {
        dirty = true;
    }

    private Path saveFile() {
        return server.method_27050(class_5218.field_24188).resolve(SAVE_FILE);
    }

    // ------------------------------------------------------------------
    // Maintenance (keepers, look-at-player)
    // ------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        // The modulo checks spread the work: every 20, every 5 and every 600 ticks. Tick 600
        // triggers all three.
        int ticks = server.method_3780();

        if (ticks % 20 == 0) {
            for (Shop shop : shops.values()) {
                watch(shop);
            }
        }
        // The config is read on every call, so changing it takes effect without a restart.
        if (ShopConfig.get().lookAtPlayers && ticks % 5 == 0) {
            for (Shop shop : shops.values()) {
                lookAtNearestPlayer(shop);
            }
        }
        // Autosave at most once every 30 seconds, and only when something changed.
        if (dirty && ticks % 600 == 0) {
            save();
        }
    }

    /**
     * Keeps a shop's keeper in place, and spawns a new one if it is gone.
     * Only acts where the shop's chunk is loaded.
     */
    private void watch(Shop shop) {
        // Shops whose world key no longer resolves are skipped.
        class_3218 world = server.method_3847(shop.world);
        if (world == null) {
            return;
        }
        class_2338 pos = shop.blockPos();
        // Shifting block coordinates right by 4 gives chunk coordinates. The arithmetic shift
        // rounds down, so x = -17 gives chunk -2, not -1.
        if (!world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) {
            // The chunk is not loaded; only drop a keeper that was removed.
            if (shop.entity != null && shop.entity.method_31481()) {
                forgetEntity(shop);
            }
            return;
        }

        class_1297 entity = shop.entity;
        // Counts only a keeper that is not removed and is in the shop's own world.
        if (entity != null && !entity.method_31481() && entity.method_37908() == world) {
            // Snaps the keeper back only when it has moved past the 0.01 threshold, so a keeper in
            // place is not repositioned on every check.
            if (entity.method_5707(shop.pos) > 0.01) {
                entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0.0F);
                entity.method_18799(class_243.field_1353);
            }
            if (entity.method_5809()) {
                entity.method_5646();
            }
            return;
        }

        // Remove a leftover keeper instead of creating a duplicate.
        if (entity != null && !entity.method_31481()) {
            entity.method_31472();
        }
        // Forgetting first removes the old UUID from entityIndex before the new keeper is indexed.
        forgetEntity(shop);
        spawnEntity(shop, world);
    }

    private void spawnEntity(Shop shop, class_3218 world) {
        // An entity type id not found in the registry falls back to class_1299.field_6077.
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
        class_1297 entity = type.method_5883(world);
        // The code below casts to class_1309, so any other type, or a failed creation, falls back
        // to field_6077. If that also fails there is no keeper, and watch tries again 20 ticks
        // later.
        if (!(entity instanceof class_1309)) {
            if (entity != null) {
                entity.method_31472();
            }
            entity = class_1299.field_6077.method_5883(world);
            if (entity == null) {
                return;
            }
        }
        entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0.0F);
        final class_1309 living = (class_1309) entity;
        living.method_5847(shop.yaw);
        living.method_5636(shop.yaw);
        entity.method_5684(true);
        entity.method_5803(true);
        if (entity instanceof class_1308 mob) {
            mob.method_5977(true);
            mob.method_5971();
        }
        // The generic tag lets isShopEntity recognise the keeper; the second tag carries the id,
        // e.g. "shopkeepers.id.12".
        entity.method_5780(ENTITY_TAG);
        entity.method_5780(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, entity);

        // Indexed before it is added to the world. If method_8649 refuses the entity, forgetting
        // it lets watch try again later.
        shop.entity = entity;
        entityIndex.put(entity.method_5667(), shop.id);
        if (!world.method_8649(entity)) {
            forgetEntity(shop);
        }
    }

    private void applyAppearance(Shop shop, class_1297 entity) {
        // An empty name clears the custom name and hides it; any other name is shown.
        if (shop.name.isEmpty()) {
            entity.method_5665(null);
            entity.method_5880(false);
        } else {
            entity.method_5665(class_2561.method_43470(shop.name));
            entity.method_5880(true);
        }
        // Profession and type change only when the registry finds the id, so an unknown id keeps
        // the villager's current value.
        if (entity instanceof class_1646 villager) {
            class_3850 data = villager.method_7231();
            Optional<class_6880.class_6883<class_3852>> profession = class_7923.field_41195.method_55841(shop.profession);
            Optional<class_6880.class_6883<class_3854>> type = class_7923.field_41194.method_55841(shop.villagerType);
            if (profession.isPresent()) {
                data = data.method_16921(profession.get().comp_349());
            }
            if (type.isPresent()) {
                data = data.method_16922(type.get().comp_349());
            }
            villager.method_7195(data.method_16920(1));
        }
    }

    /** Applies a shop's changed look to its keeper, respawning it if the entity type changed. */
    public void refreshEntity(Shop shop) {
        // With no live keeper there is nothing to change; watch will spawn one that already has
        // the new look.
        class_1297 entity = shop.entity;
        if (entity == null || entity.method_31481()) {
            return;
        }
        class_2960 currentType = class_7923.field_41177.method_10221(entity.method_5864());
        // A different entity type cannot be applied to an existing entity, so the keeper is
        // replaced in the same world.
        if (!currentType.equals(shop.entityType)) {
            class_3218 world = (class_3218) entity.method_37908();
            entity.method_31472();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            // The UUID is removed before the reference is dropped, while it can still be read.
            entityIndex.remove(shop.entity.method_5667());
        }
        shop.entity = null;
    }

    private void lookAtNearestPlayer(Shop shop) {
        class_1297 entity = shop.entity;
        // Only class_1309 keepers that are not removed are turned.
        if (!(entity instanceof class_1309 living) || entity.method_31481()) {
            return;
        }
        // Searches within 6.0 of the keeper. With no player, or when method_7325 is true, the
        // keeper goes back to shop.yaw with pitch 0.
        class_1657 player = entity.method_37908().method_18460(entity, 6.0);
        float yaw = shop.yaw;
        float pitch = 0.0F;
        if (player != null && !player.method_7325()) {
            double dx = player.method_23317() - entity.method_23317();
            double dz = player.method_23321() - entity.method_23321();
            double dy = player.method_23320() - entity.method_23320();
            // A player straight along +z gives dx 0 and dz 1, so the angle is 90 degrees, minus 90
            // gives yaw 0. Eyes 1 block higher at horizontal distance 1 give a pitch of -45.
            yaw = (float) (class_3532.method_15349(dz, dx) * (180 / Math.PI)) - 90.0F;
            pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
        }
        living.method_5847(yaw);
        entity.method_36457(pitch);
    }

    /** Called when an entity loads: discards a shop keeper that no shop currently owns. */
    public void onEntityLoad(class_1297 entity) {
        if (!isShopEntity(entity)) {
            return;
        }
        Shop shop = getShop(entity);
        // Discards the entity when no shop claims its UUID or the shop owns a different entity,
        // e.g. a keeper restored with its chunk after a restart, whose UUID is not in the new
        // entityIndex.
        if (shop == null || shop.entity != entity) {
            entity.method_31472();
        }
    }

    // ------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(class_1297 entity) {
        Integer id = entityIndex.get(entity.method_5667());
        return id == null ? null : shops.get(id);
    }

    public boolean exists(Shop shop) {
        // Identity comparison, and ids are never reused, so a shop object kept after removeShop
        // returns false.
        return shops.get(shop.id) == shop;
    }

    public Collection<Shop> all() {
        // Returns a live view, not a copy; callers iterating it must not create or remove shops
        // while doing so.
        return shops.values();
    }

    public List<Shop> ownedBy(UUID owner) {
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            // Admin shops are left out even when the owner check matches.
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    /**
     * The shop whose container is at this block. For a double chest the other
     * half is checked as well; for any other container the neighbour is never
     * consulted.
     */
    public Shop protectingShop(class_1937 world, class_2338 pos) {
        // A direct index hit wins before the block is inspected.
        Shop shop = byContainer(world.method_27983(), pos);
        if (shop != null) {
            return shop;
        }
        class_2680 state = world.method_8320(pos);
        // When the class_2281 block's field_10770 property is anything other than field_12569, the
        // block in direction method_9758(state) is looked up too.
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

    // ------------------------------------------------------------------
    // Containers
    // ------------------------------------------------------------------

    public static boolean isContainerBlock(class_2680 state) {
        return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708;
    }

    public class_1263 getContainer(Shop shop) {
        // Returns null for shops without a container, and before load or after shutdown.
        if (shop.container == null || server == null) {
            return null;
        }
        class_3218 world = server.method_3847(shop.world);
        // Positions that fail method_22340 return null without the block being read.
        if (world == null || !world.method_22340(shop.container)) {
            return null;
        }
        class_2680 state = world.method_8320(shop.container);
        if (state.method_26204() instanceof class_2281 chest) {
            return class_2281.method_17458(chest, state, world, shop.container, true);
        }
        if (state.method_26204() instanceof class_3708) {
            class_2586 blockEntity = world.method_8321(shop.container);
            // Other containers count only when their block entity implements class_1263.
            return blockEntity instanceof class_1263 container ? container : null;
        }
        // A block that has since been replaced by something else yields null.
        return null;
    }

    /** May this player edit this shop? */
    public static boolean canEdit(class_1657 player, Shop shop) {
        // Admin shops depend only on the admin permission; ownership is ignored.
        if (shop.isAdmin()) {
            return Perms.has(player, "shopkeepers.admin");
        }
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    /** May this player put items in or take items out of this shop? */
    public static boolean canAccessContainer(class_1657 player, Shop shop) {
        // Unlike canEdit there is no admin branch; access needs the owner check to match or the
        // bypass permission.
        return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
    }

    // ------------------------------------------------------------------
    // Creating and destroying
    // ------------------------------------------------------------------

    public Shop createShop(Shop.Kind kind, class_3222 owner, class_3218 world,
                           class_243 pos, float yaw, class_2960 entityType, class_2338 container) {
        // The post-increment uses the current id and advances it: nextId 5 gives shop 5 and leaves
        // 6. Admin shops get a null owner and an empty owner name.
        Shop shop = new Shop(nextId++, kind,
                kind == Shop.Kind.PLAYER ? owner.method_5667() : null,
                kind == Shop.Kind.PLAYER ? owner.method_5477().getString() : "",
                world.method_27983(), pos, yaw, entityType);
        // Only player shops keep a container, so admin shops are never put into containerIndex.
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        // The villager type is taken from the world at the block that contains pos.
        if (class_2960.method_60656("villager").equals(entityType)) {
            shop.villagerType = class_7923.field_41194
                    .method_10221(class_3854.method_16930(world.method_23753(class_2338.method_49638(pos))));
        }
        // The shop is registered and indexed before spawnEntity, which stores the keeper's UUID
        // under shop.id.
        shops.put(shop.id, shop);
        index(shop);
        spawnEntity(shop, world);
        markDirty();
        // Written at once instead of waiting for the autosave.
        save();
        return shop;
    }

    public void removeShop(Shop shop) {
        // A shop that is unknown or already removed returns with no side effects.
        if (shops.remove(shop.id) == null) {
            return;
        }
        if (shop.container != null) {
            // Drops the container mapping, so protectingShop no longer returns this shop for it.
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
     * Only marks the registry dirty; the next autosave or shutdown writes the change. Kind and
     * container stay unchanged.
     */
    public void transfer(Shop shop, class_3222 newOwner) {
        shop.owner = newOwner.method_5667();
        shop.ownerName = newOwner.method_5477().getString();
        markDirty();
    }

    /** Keeps a shop labelled with its owner's current name. */
    public void onPlayerJoin(class_3222 player) {
        String name = player.method_5477().getString();
        for (Shop shop : shops.values()) {
            // Matches by UUID and updates only a changed name, so an unchanged name does not mark
            // anything dirty.
            if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
            }
        }
    }

    private void index(Shop shop) {
        if (shop.container != null) {
            // One shop per key; a second shop with the same container would replace the earlier
            // mapping.
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
    }

    private static String key(class_5321<class_1937> world, class_2338 pos) {
        // Combines the world id with the packed position, giving the "dimension id|packed pos"
        // form that containerIndex uses.
        return world.method_29177() + "|" + pos.method_10063();
    }
}
