package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.Shopkeepers;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.gui.MobLooksScreenHandler;
import com.ixrerel.shopkeepers.gui.ShopEditorScreenHandler;
import com.ixrerel.shopkeepers.log.PurchaseLog;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.Container;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ShopManager {

    /** Tag carried by every shop entity. */
    public static final String ENTITY_TAG = "shopkeepers.shop";
    /**
     * Followed by the shop ID, e.g. "shopkeepers.id.7".
     */
    private static final String ID_TAG_PREFIX = "shopkeepers.id.";

    private static final String SAVE_FILE = "shopkeepers.dat";
    // Records which data version the file was written with, so item data
    // written by an older one can be upgraded.
    private static final String DATA_VERSION = "DataVersion";

    /** The whole shop file. */
    private record SaveData(int nextId, List<Shop> shops, Map<UUID, Long> lastSeen, Optional<Long> trackingSince,
                            long lastInactiveCheck) {
        /**
         * Every field has a default or is optional, so a file missing any of them still parses.
         */
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
                Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG).optionalFieldOf("owner_last_seen", Map.of()).forGetter(SaveData::lastSeen),
                Codec.LONG.optionalFieldOf("last_seen_tracking_since").forGetter(SaveData::trackingSince),
                Codec.LONG.optionalFieldOf("last_inactive_check", 0L).forGetter(SaveData::lastInactiveCheck)
        ).apply(instance, SaveData::new));
    }

    private static final ShopManager INSTANCE = new ShopManager();

    private MinecraftServer server;
    /**
     * Keeps insertion order, so ownedBy returns shops in creation order.
     */
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<String, Integer> containerIndex = new HashMap<>();
    private final Map<UUID, Integer> entityIndex = new HashMap<>();
    private final Map<String, Integer> positionIndex = new HashMap<>();
    private int nextId = 1;
    private boolean dirty;
    /** When each shop owner was last seen - for removing shops that went quiet. */
    private final Map<UUID, Long> lastSeen = new HashMap<>();
    /** When seen-tracking started. Owners missing from lastSeen count as seen then. */
    private long trackingSince;
    /** Whether tracking started this run, so no one gets removed during this run. */
    private boolean trackingStartedThisRun;
    /** When the last automatic removal happened (epoch millis). */
    private long lastInactiveCheck;
    /** Sign shops warned as missing, so one line shows each, not one per second. */
    private final Set<Integer> missingSigns = new HashSet<>();

    public static ShopManager get() {
        return INSTANCE;
    }

    public static boolean isShopEntity(Entity entity) {
        return entity.entityTags().contains(ENTITY_TAG);
    }

    // --- Loading, saving and periodic maintenance ---------------------------

    public void load(MinecraftServer server) {
        // The single instance outlives a server, so all state is reset here.
        this.server = server;
        shops.clear();
        containerIndex.clear();
        entityIndex.clear();
        positionIndex.clear();
        lastSeen.clear();
        missingSigns.clear();
        nextId = 1;
        dirty = false;

        // Watching owners starts now. Nobody is removed during the run where
        // this first starts - owners get a full window to show up again.
        trackingSince = now();
        // Cleared again below when the file already holds a tracking start.
        trackingStartedThisRun = true;
        lastInactiveCheck = 0;

        Path file = saveFile();
        // Without a file the shop list starts empty and tracking starts now.
        if (!Files.exists(file)) {
            logTrackingStart();
            return;
        }
        try {
            // No size limit is applied while reading.
            CompoundTag nbt = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            // Upgrade shop items when this save was written by an older game version.
            Tag upgraded = upgradeItems(server, nbt);

            // If part of the file cannot be read, keep a copy of what was there
            // before the shops are overwritten.
            boolean[] problems = {false};
            SaveData data = SaveData.CODEC.parse(server.registryAccess()
                        .createSerializationContext(NbtOps.INSTANCE), upgraded)
                .resultOrPartial(error -> {
                    // A one-element array because the lambda can only capture effectively final
                    // locals.
                    problems[0] = true;
                    Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
                })
                .orElse(new SaveData(1, List.of(), Map.of(), Optional.empty(), 0L));
            // Set by the error callback, also when resultOrPartial still returned partial data.
            if (problems[0]) {
                backUp(file, "unreadable");
            }
            nextId = data.nextId();
            for (Shop shop : data.shops()) {
                shops.put(shop.id, shop);
                // The stored next_id is not trusted alone: with next_id 3 and a shop #7 in the
                // file, nextId becomes 8, so no ID is handed out twice.
                nextId = Math.max(nextId, shop.id + 1);
                index(shop);
            }
            lastSeen.putAll(data.lastSeen());
            lastInactiveCheck = data.lastInactiveCheck();
            if (data.trackingSince().isPresent()) {
                trackingSince = data.trackingSince().get();
                trackingStartedThisRun = false;
            } else {
                // First run with seen-tracking: nothing is removed this time.
                logTrackingStart();
                // Marked dirty so trackingSince gets written; the next run then finds it and is no
                // longer a first run.
                dirty = true;
            }
            Shopkeepers.LOGGER.info("Loaded {} shops", shops.size());
        } catch (IOException | RuntimeException e) {
            Shopkeepers.LOGGER.error("Could not read {}", file, e);
            backUp(file, "unreadable");
        }
    }

    private static void logTrackingStart() {
        if (ShopConfig.get().removeInactiveShopsAfterDays > 0) {
            Shopkeepers.LOGGER.info("Inactive shop removal: counting shop owners' logins from now on."
                    + " Nothing is removed while the server runs this time.");
        }
    }

    /** Current time - can be shifted with -Dshopkeepers.clockOffsetDays, for testing removals. */
    public static long now() {
        // Long arithmetic, so large offsets do not overflow int: 2 days adds 172,800,000 ms.
        return System.currentTimeMillis() + Long.getLong("shopkeepers.clockOffsetDays", 0L) * InactiveShops.DAY_MILLIS;
    }

    /** Rewrites item data written by an older game version to the current format. */
    private static Tag upgradeItems(MinecraftServer server, CompoundTag nbt) {
        int current = currentDataVersion();
        Dynamic<Tag> root = new Dynamic<>(NbtOps.INSTANCE, nbt);
        // A missing DataVersion is treated as the current version: nothing is upgraded.
        int saved = root.get(DATA_VERSION).asInt(current);
        if (saved >= current) {
            return nbt;
        }
        Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
        DataFixer fixer = server.getFixerUpper();
        // Each item is upgraded from the file's version straight to the running one.
        UnaryOperator<Dynamic<?>> fixItem = item -> fixer.update(References.ITEM_STACK, item, saved, current);
        // The field names here have to match the ones Shop.CODEC writes, or those items are left
        // unupgraded.
        return root.update("shops", shops -> shops.createList(shops.asStream().map(shop -> shop
                .update("trades", trades -> trades.createList(trades.asStream().map(trade -> trade
                        .update("result", fixItem::apply)
                        .update("cost1", fixItem::apply)
                        .update("cost2", fixItem::apply))))
                .update("books", books -> books.createList(books.asStream().map(book -> book
                        .update("cost1", fixItem::apply)
                        .update("cost2", fixItem::apply)
                        .update("book", fixItem::apply))))
                .update("hand_item", fixItem::apply))))
                .getValue();
    }

    private static int currentDataVersion() {
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    /** Keeps a copy of a file that could not be used, so nothing is lost by a bad overwrite. */
    private void backUp(Path file, String reason) {
        try {
            // The millisecond suffix keeps repeated backups from colliding; Files.copy without
            // REPLACE_EXISTING fails when the target exists.
            Path copy = file.resolveSibling(SAVE_FILE + "." + reason + "-" + System.currentTimeMillis());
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
        SaveData data = new SaveData(nextId, new ArrayList<>(shops.values()),
                new HashMap<>(lastSeen), Optional.of(trackingSince), lastInactiveCheck);
        Optional<Tag> encoded = SaveData.CODEC.encodeStart(server.registryAccess()
                        .createSerializationContext(NbtOps.INSTANCE), data)
                .resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
        // DataVersion can only be added to a compound, so anything else is not written.
        if (encoded.isEmpty() || !(encoded.get() instanceof CompoundTag nbt)) {
            return;
        }
        // Written on every save so the next load can tell whether upgradeItems has work to do.
        nbt.putInt(DATA_VERSION, currentDataVersion());
        try {
            // Write to a temporary file first, then move it over the old one:
            // a crash mid-write cannot destroy the only copy of the shops.
            Path temp = file.resolveSibling(SAVE_FILE + ".tmp");
            NbtIo.writeCompressed(nbt, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Cleared only after a successful move, so a failed write is retried at the next
            // 600-tick mark.
            dirty = false;
        } catch (IOException e) {
            Shopkeepers.LOGGER.error("Could not write {}", file, e);
        }
    }

    /**
     * Saves first, then discards the entities; watch spawns them again on the next start.
     */
    public void shutdown() {
        save();
        for (Shop shop : shops.values()) {
            if (shop.entity != null) {
                shop.entity.discard();
            }
            shop.entity = null;
        }
        server = null;
    }

    public void markDirty() {
        dirty = true;
    }

    private Path saveFile() {
        return server.getWorldPath(LevelResource.ROOT).resolve(SAVE_FILE);
    }

    public void tick(MinecraftServer server) {
        int tick = server.getTickCount();
        // Every 20 ticks, about once a second at the normal tick rate.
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
        // Count the shop owners who are online, every five minutes.
        if (tick % 6000 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                seen(player);
            }
        }
        // Checks once a minute whether automatic removal is due.
        if (tick % 1200 == 100) {
            removeInactiveShopsIfDue();
        }
        // Save once a while if anything changed.
        if (dirty && tick % 600 == 0) {
            save();
        }
    }

    /** Keeps the shop entities alive: respawns broken ones and holds them in place. */
    private void watch(Shop shop) {
        ServerLevel world = server.getLevel(shop.world);
        if (world == null) {
            return;
        }
        BlockPos pos = shop.blockPos();
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding toward negative
        // infinity: x = 37 gives chunk 2, x = -1 gives chunk -1.
        if (!world.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
            // The entity unloads with its chunk. If it was actually removed, respawn it
            // once the chunk is around again.
            if (shop.entity != null && shop.entity.isRemoved()) {
                forgetEntity(shop);
            }
            return;
        }
        if (shop.isSign()) {
            // Sign shops have no entity: drop any left over and make sure the
            // sign block is there. A wood this version doesn't have is warned
            // about once.
            if (shop.entity != null) {
                if (!shop.entity.isRemoved()) {
                    shop.entity.discard();
                }
                forgetEntity(shop);
            }
            // add returns false for an ID already warned about, so each shop logs this once per
            // load.
            if (!SignShops.ensure(world, shop) && missingSigns.add(shop.id)) {
                Shopkeepers.LOGGER.warn("Shop #{} is a {} sign, which this Minecraft version doesn't have",
                        shop.id, shop.signWood);
            }
            return;
        }
        Entity entity = shop.entity;
        if (entity == null || entity.isRemoved() || entity.level() != world) {
            // Missing, removed or in the wrong world: replace it with a fresh entity.
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
            forgetEntity(shop);
            spawnEntity(shop, world);
            return;
        }
        // Shops stand where they were put.
        if (entity.distanceToSqr(shop.pos) > 0.01) {
            entity.snapTo(shop.pos.x, shop.pos.y, shop.pos.z, shop.yaw, 0.0f);
            entity.setDeltaMovement(Vec3.ZERO);
        }
        if (entity.isOnFire()) {
            entity.clearFire();
        }
        // Baby shops stay babies.
        if (entity instanceof AgeableMob mob && ShopLooks.canBeBaby(shop.entityType)
                && Boolean.parseBoolean(shop.looks.get(ShopLooks.BABY)) && mob.getAge() > -20000) {
            mob.setAge(-24000);
        }
    }

    /**
     * Puts a shop entity into the world.
     */
    private void spawnEntity(Shop shop, ServerLevel world) {
        if (shop.isSign()) {
            // Sign shops have no entity: the sign block is placed instead.
            SignShops.ensure(world, shop);
            return;
        }
        // An unknown entity type falls back to a villager.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(shop.entityType)
                .orElse(Compat.VILLAGER);
        // First try to build the entity with its looks from save data.
        Entity entity = createWithLooks(shop, world);
        if (entity == null) {
            entity = type.create(world, EntitySpawnReason.COMMAND);
        }
        // The casts to LivingEntity below need a living entity; a type that cannot be created
        // lands here as well.
        if (!(entity instanceof LivingEntity)) {
            // Anything that is not a living entity falls back to a villager.
            if (entity != null) {
                entity.discard();
            }
            entity = Compat.VILLAGER.create(world, EntitySpawnReason.COMMAND);
            if (entity == null) {
                return;
            }
        }
        entity.snapTo(shop.pos.x, shop.pos.y, shop.pos.z, shop.yaw, 0.0f);
        ((LivingEntity) entity).setYHeadRot(shop.yaw);
        ((LivingEntity) entity).setYBodyRot(shop.yaw);
        Compat.makeInvulnerable(entity);
        // Silent, without AI and never despawning.
        entity.setSilent(true);
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }
        entity.addTag(ENTITY_TAG);
        entity.addTag(ID_TAG_PREFIX + shop.id);
        applyAppearance(shop, entity);
        shop.entity = entity;
        // Linked before the entity is added: onEntityLoad discards any tagged entity whose shop
        // does not point at it, so the shop and index must already name this entity by the time
        // the world reports it.
        entityIndex.put(entity.getUUID(), shop.id);
        if (!world.addFreshEntity(entity)) {
            // The world refused the entity.
            forgetEntity(shop);
        }
    }

    /**
     * Builds the shop entity with its looks saved into it, or null when there
     * are no looks to apply or loading them fails.
     */
    private static Entity createWithLooks(Shop shop, ServerLevel world) {
        CompoundTag nbt = ShopLooks.nbt(shop.looks, shop.entityType);
        if (nbt == null) {
            return null;
        }
        try {
            return Compat.loadEntity(nbt, world);
        } catch (RuntimeException e) {
            Shopkeepers.LOGGER.warn("Could not apply the looks of shop #{} ({}): {}",
                    shop.id, nbt, e.toString());
            return null;
        }
    }

    /**
     * Makes an existing entity show the shop settings: name, villager
     * profession and type, and the held item.
     */
    private void applyAppearance(Shop shop, Entity entity) {
        if (shop.name.isEmpty()) {
            entity.setCustomName(null);
            entity.setCustomNameVisible(false);
        } else {
            entity.setCustomName(Component.literal(shop.name));
            entity.setCustomNameVisible(true);
        }
        if (entity instanceof Villager villager) {
            VillagerData data = villager.getVillagerData();
            var profession = BuiltInRegistries.VILLAGER_PROFESSION.get(shop.profession);
            var villagerType = BuiltInRegistries.VILLAGER_TYPE.get(shop.villagerType);
            if (profession.isPresent()) {
                data = data.withProfession(profession.get());
            }
            if (villagerType.isPresent()) {
                data = data.withType(villagerType.get());
            }
            // Shop villagers always show level 1.
            villager.setVillagerData(data.withLevel(1));
        }
        // The visible item, for mobs that can hold one.
        if (entity instanceof Mob mob && ShopLooks.canHoldItem(shop.entityType)) {
            // A copy, so the shop's stored item is not shared with the entity.
            mob.setItemSlot(EquipmentSlot.MAINHAND, shop.handItem.copy());
            // The held item is never dropped.
            mob.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        }
    }

    /**
     * Respawns a shop entity from scratch, so all current settings apply
     * from the start.
     */
    public void rebuildEntity(Shop shop) {
        Entity entity = shop.entity;
        if (entity == null || entity.isRemoved()) {
            return;
        }
        ServerLevel world = (ServerLevel) entity.level();
        entity.discard();
        forgetEntity(shop);
        spawnEntity(shop, world);
    }

    /**
     * Brings an existing entity in line with the shop settings after they
     * changed: applies settings right away and respawns only when the type
     * was changed.
     */
    public void refreshEntity(Shop shop) {
        // The sign is rewritten only where its chunk is loaded, so no chunk is loaded for it.
        if (shop.isSign()) {
            // No entity to apply settings to: the sign is rewritten instead.
            ServerLevel world = server == null ? null : server.getLevel(shop.world);
            if (world != null && world.isLoaded(shop.blockPos())) {
                SignShops.ensure(world, shop);
            }
            return;
        }
        Entity entity = shop.entity;
        if (entity == null || entity.isRemoved()) {
            return;
        }
        Identifier currentType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (!currentType.equals(shop.entityType)) {
            // A different mob: everything has to be rebuilt from zero.
            ServerLevel world = (ServerLevel) entity.level();
            entity.discard();
            forgetEntity(shop);
            spawnEntity(shop, world);
        } else {
            applyAppearance(shop, entity);
        }
    }

    /**
     * Changes what a shop is made of - a sign block or a mob.
     *
     * @return false when the shop's world is not available or the sign cannot be placed there
     */
    public boolean changeForm(Shop shop, ShopForms.Form form) {
        ServerLevel world = server == null ? null : server.getLevel(shop.world);
        if (world == null) {
            return false;
        }
        if (form.isSign()) {
            Shop.SignAttach attach = SignShops.attachFor(form.sign().hanging(), shop.signAttach);
            // Wall signs keep their stored direction; other signs take one of 16 rotation steps of
            // 22.5 degrees from the yaw, e.g. yaw 90 gives segment 4.
            int direction = attach == Shop.SignAttach.WALL ? shop.signDirection
                    : RotationSegment.convertToSegment(shop.yaw);
            BlockState state = SignShops.state(form.sign().wood(), form.sign().hanging(), attach, direction);
            BlockPos pos = shop.blockPos();
            // A sign shop already standing here only needs the new sign to
            // survive in place; otherwise the spot has to be free for it.
            boolean sameSpot = shop.isSign()
                    && world.getBlockState(pos).getBlock() instanceof SignBlock;
            // A null state means the wood is not available. On its own spot the old sign occupies
            // the block, so only survival is checked there.
            if (state == null || (sameSpot ? !state.canSurvive(world, pos)
                    : !SignShops.canPlace(world, pos, state))) {
                return false;
            }
            // The entity goes only after every check has passed, so a refused change leaves the
            // shop as it was.
            if (shop.entity != null) {
                shop.entity.discard();
                forgetEntity(shop);
            }
            shop.signWood = form.sign().wood();
            shop.signHanging = form.sign().hanging();
            shop.signAttach = attach;
            shop.signDirection = direction;
            SignShops.ensure(world, shop);
        } else {
            if (shop.isSign()) {
                SignShops.remove(world, shop);
                shop.signWood = "";
            }
            shop.entityType = form.mob();
            // refreshEntity respawns the entity when the type differs.
            if (shop.entity != null && !shop.entity.isRemoved()) {
                refreshEntity(shop);
            } else if (world.isLoaded(shop.blockPos())) {
                spawnEntity(shop, world);
            }
        }
        markDirty();
        return true;
    }

    /** Drops the shop's reference to its entity and its index entry. */
    private void forgetEntity(Shop shop) {
        if (shop.entity != null) {
            entityIndex.remove(shop.entity.getUUID());
        }
        shop.entity = null;
    }

    /**
     * Turns the shop's head to look at the nearest player, or back to its
     * own facing when nobody is near.
     */
    private void lookAtNearestPlayer(Shop shop) {
        Entity entity = shop.entity;
        if (!(entity instanceof LivingEntity living) || entity.isRemoved()) {
            return;
        }
        Player player = entity.level().getNearestPlayer(entity, 6.0);
        float yaw = shop.yaw;
        float pitch = 0.0f;
        if (player != null && !player.isSpectator()) {
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            double dy = player.getEyeY() - entity.getEyeY();
            // Minecraft's yaw starts at south, a quarter turn from atan2's zero.
            yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            // Minecraft pitch is positive when looking down, hence the minus. A player above (dy >
            // 0) gives a negative pitch, so the head tilts up.
            pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        }
        living.setYHeadRot(yaw);
        entity.setXRot(pitch);
    }

    /** Removes shop entities that do not belong to a known shop. */
    public void onEntityLoad(Entity entity) {
        if (!isShopEntity(entity)) {
            return;
        }
        Shop shop = getShop(entity);
        // A tagged entity that is not the shop's current one, for example an older copy loaded
        // with its chunk, is discarded.
        if (shop == null || shop.entity != entity) {
            entity.discard();
        }
    }

    // --- Lookups --------------------------------------------------------------

    public Shop getShop(int id) {
        return shops.get(id);
    }

    public Shop getShop(Entity entity) {
        Integer id = entityIndex.get(entity.getUUID());
        return id == null ? null : shops.get(id);
    }

    /**
     * The sign-block shop standing at {@code pos}, or null. Goes through the
     * position index instead of scanning all shops.
     */
    public Shop signShopAt(Level world, BlockPos pos) {
        Integer id = positionIndex.get(key(world.dimension(), pos));
        Shop shop = id == null ? null : shops.get(id);
        return shop != null && shop.isSign() ? shop : null;
    }

    /** The sign shop resting on {@code pos} as its support block, or null. */
    public Shop signSupportedBy(Level world, BlockPos pos) {
        for (Direction side : Direction.values()) {
            Shop shop = signShopAt(world, pos.relative(side));
            // The sign shop may sit on any of the six sides; it counts only if this block is the
            // one it rests on, or for a wall hanging sign the block at its other side.
            if (shop != null && (SignShops.supportOf(shop).equals(pos) || shop.signHanging
                    && shop.signAttach == Shop.SignAttach.WALL && SignShops.supportOf(shop).equals(pos.relative(side).relative(side)))) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Whether the block at {@code pos} survives explosions. Sign shops and
     * their support blocks always do; shop containers do when the config
     * protects them.
     */
    public boolean explosionProof(Level world, BlockPos pos) {
        if (signShopAt(world, pos) != null || signSupportedBy(world, pos) != null) {
            return true;
        }
        return ShopConfig.get().protectContainersFromExplosions && protectingShop(world, pos) != null;
    }

    /** Whether a shop (of any kind) occupies this spot, for placement checks. */
    public boolean shopAt(ResourceKey<Level> world, BlockPos pos) {
        return positionIndex.containsKey(key(world, pos));
    }

    private static String key(ResourceKey<Level> world, BlockPos pos) {
        // The same key format feeds both the container and position indexes, e.g. the dimension
        // identifier, a bar, then the packed position.
        return world.identifier() + "|" + pos.asLong();
    }

    /** Whether this exact instance - not just another shop with the same ID - is still active. */
    public boolean exists(Shop shop) {
        // Compared by identity: a screen may hold an older Shop object with the same ID.
        return shops.get(shop.id) == shop;
    }

    public Collection<Shop> all() {
        return shops.values();
    }

    /** Player-owned shops belonging to a player, in creation order. Admin shops are left out. */
    public List<Shop> ownedBy(UUID owner) {
        List<Shop> result = new ArrayList<>();
        for (Shop shop : shops.values()) {
            if (shop.isOwner(owner) && !shop.isAdmin()) {
                result.add(shop);
            }
        }
        return result;
    }

    /**
     * The shop using the container at {@code pos} as its stock, or null.
     * For a double chest, either half counts.
     */
    public Shop protectingShop(Level world, BlockPos pos) {
        Shop shop = byContainer(world.dimension(), pos);
        if (shop != null) {
            return shop;
        }
        BlockState state = world.getBlockState(pos);
        // For a double chest the index may hold only the other half, so that half is looked up
        // too.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            return byContainer(world.dimension(), pos.relative(ChestBlock.getConnectedDirection(state)));
        }
        return null;
    }

    private Shop byContainer(ResourceKey<Level> world, BlockPos pos) {
        Integer id = containerIndex.get(key(world, pos));
        return id == null ? null : shops.get(id);
    }

    /** Whether a block can be a shop's stock container. One rule, used everywhere. */
    public static boolean isContainerBlock(BlockState state) {
        return state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock;
    }

    // --- Stock containers ------------------------------------------------------

    public Container getContainer(Shop shop) {
        if (shop.container == null || server == null) {
            return null;
        }
        ServerLevel world = server.getLevel(shop.world);
        // Checked first so looking up the stock never loads a chunk.
        if (world == null || !world.isLoaded(shop.container)) {
            return null;
        }
        BlockState state = world.getBlockState(shop.container);
        if (state.getBlock() instanceof ChestBlock chest) {
            // Gives the combined inventory for a double chest; true returns it even when the chest
            // is blocked from opening.
            return ChestBlock.getContainer(chest, state, world, shop.container, true);
        }
        if (state.getBlock() instanceof BarrelBlock) {
            BlockEntity blockEntity = world.getBlockEntity(shop.container);
            return blockEntity instanceof Container inventory ? inventory : null;
        }
        return null;
    }

    // --- Permissions -------------------------------------------------------------

    public static boolean canEdit(Player player, Shop shop) {
        if (shop.isAdmin()) {
            return Perms.has(player, Perms.ADMIN);
        }
        return shop.isOwner(player.getUUID()) || Perms.has(player, Perms.BYPASS);
    }

    public static boolean canAccessContainer(Player player, Shop shop) {
        return shop.isOwner(player.getUUID()) || Perms.has(player, Perms.BYPASS);
    }

    // --- Creation, removal, ownership ---------------------------------------------

    /**
     * Creates a sign-block shop, facing the way the sign is attached.
     */
    public Shop createSignShop(Shop.Kind kind, ServerPlayer owner, ServerLevel world, BlockPos pos,
                               SignShops.Variant sign, Shop.SignAttach attach, int direction,
                               BlockPos container) {
        // Centered on the block horizontally, at its bottom.
        Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // The first mob form is kept as the shop's entity type.
        Identifier mob = ShopForms.mobs().getFirst();
        Shop shop = newShop(kind, owner, world, center, SignShops.yawOf(attach, direction), mob, container);
        shop.signWood = sign.wood();
        shop.signHanging = sign.hanging();
        shop.signAttach = attach;
        shop.signDirection = direction;
        return register(shop, world);
    }

    public Shop createShop(Shop.Kind kind, ServerPlayer owner, ServerLevel world, Vec3 pos, float yaw,
                           Identifier entityType, BlockPos container) {
        return register(newShop(kind, owner, world, pos, yaw, entityType, container), world);
    }

    private Shop newShop(Shop.Kind kind, ServerPlayer owner, ServerLevel world, Vec3 pos, float yaw,
                         Identifier entityType, BlockPos container) {
        // Post-increment: the shop takes the current ID and the counter moves on.
        Shop shop = new Shop(nextId++, kind,
                kind == Shop.Kind.PLAYER ? owner.getUUID() : null,
                kind == Shop.Kind.PLAYER ? owner.getName().getString() : "",
                world.dimension(), pos, yaw, entityType);
        // Only player shops keep a stock container.
        shop.container = kind == Shop.Kind.PLAYER ? container : null;
        // New shops get a villager that fits the biome they appear in.
        if (Identifier.withDefaultNamespace("villager").equals(entityType)) {
            // Villager shops take the villager type of the biome at their position.
            shop.villagerType = VillagerType.byBiome(world.getBiome(BlockPos.containing(pos))).identifier();
        }
        return shop;
    }

    private Shop register(Shop shop, ServerLevel world) {
        shops.put(shop.id, shop);
        index(shop);
        // The creation counts as a visit.
        if (shop.owner != null) {
            lastSeen.put(shop.owner, now());
        }
        spawnEntity(shop, world);
        markDirty();
        // Written at once, not at the next periodic save.
        save();
        return shop;
    }

    /** Removes a shop. Returns false if this exact instance was already removed. */
    public boolean removeShop(Shop shop) {
        // Removes only when this ID still maps to this very instance, so a stale reference cannot
        // remove a newer shop.
        if (!shops.remove(shop.id, shop)) {
            return false;
        }
        if (shop.container != null) {
            containerIndex.remove(key(shop.world, shop.container));
        }
        positionIndex.remove(key(shop.world, shop.blockPos()));
        // Take the real sign away with the shop.
        if (shop.isSign() && server != null) {
            ServerLevel removalWorld = server.getLevel(shop.world);
            // When the world is not available, the sign block stays.
            if (removalWorld != null) {
                SignShops.remove(removalWorld, shop);
            }
        }
        if (shop.entity != null) {
            shop.entity.discard();
        }
        forgetEntity(shop);
        closeScreens(shop);
        markDirty();
        save();
        return true;
    }

    /**
     * Closes the editor and the trade screen of a shop that no longer exists,
     * so nobody can keep editing it or stay stuck shopping at it.
     */
    private void closeScreens(Shop shop) {
        if (server == null) {
            return;
        }
        // Loops over a copy of the player list while screens are being closed.
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            AbstractContainerMenu handler = player.containerMenu;
            boolean editor = handler instanceof ShopEditorScreenHandler ed && ed.shop() == shop
                    || handler instanceof MobLooksScreenHandler look && look.shop() == shop;
            boolean trading = handler instanceof MerchantMenu
                    && ((MerchantScreenHandlerAccessor) handler).shopkeepers$merchant() instanceof ShopMerchant m
                    && m.shop() == shop;
            if (editor || trading) {
                player.closeContainer();
            }
        }
    }

    public void transfer(Shop shop, ServerPlayer newOwner) {
        shop.owner = newOwner.getUUID();
        shop.ownerName = newOwner.getName().getString();
        // The transfer counts as a visit of theirs.
        lastSeen.put(shop.owner, now());
        markDirty();
        refreshEntity(shop);
    }

    // --- Last seen and inactive shops -------------------------------------------------

    public void onPlayerJoin(ServerPlayer player) {
        String name = player.getName().getString();
        for (Shop shop : shops.values()) {
            // A renamed owner's new name is stored and shown on the shop.
            if (shop.isOwner(player.getUUID()) && !name.equals(shop.ownerName)) {
                shop.ownerName = name;
                markDirty();
                refreshEntity(shop);
            }
        }
        // Joining counts as a visit right away.
        seen(player);
    }

    /** Counts the moments when a shop owner leaves the server. */
    public void onPlayerLeave(ServerPlayer player) {
        seen(player);
    }

    /** Marks this player as seen - but only for players who own at least one shop. */
    private void seen(ServerPlayer player) {
        UUID id = player.getUUID();
        boolean owner = false;
        for (Shop shop : shops.values()) {
            if (shop.isOwner(id) && !shop.isAdmin()) {
                owner = true;
                break;
            }
        }
        if (!owner) {
            // Players without player-owned shops are not stored.
            return;  // Ordinary players are not stored in the file.
        }
        lastSeen.put(id, now());
        markDirty();
    }

    /**
     * When this owner was last seen (join, leave, every five minutes while
     * online, shop creation or transfer), taking the start of seen-tracking
     * into account.
     */
    public long lastSeen(UUID owner) {
        return InactiveShops.lastSeen(lastSeen, owner, trackingSince);
    }

    /** Whether seen-tracking started during this run (so nothing is removed now). */
    public boolean trackingStartedThisRun() {
        return trackingStartedThisRun;
    }

    /**
     * The shops whose owners have been gone for at least the given number of
     * days; owners who are online are left out.
     */
    public List<Shop> inactiveShops(int thresholdDays) {
        Set<UUID> online = new HashSet<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                online.add(player.getUUID());
            }
        }
        return InactiveShops.select(shops.values(), Shop::isAdmin, s -> s.owner, lastSeen, trackingSince,
                online, now(), thresholdDays);
    }

    private void removeInactiveShopsIfDue() {
        int days = ShopConfig.get().removeInactiveShopsAfterDays;
        long now = now();
        if (!InactiveShops.removalDue(days, trackingStartedThisRun, lastInactiveCheck, now)) {
            return;
        }
        // Stored before removing anything, so the due check counts from this attempt.
        lastInactiveCheck = now;
        markDirty();
        // A snapshot: removing shops while looping would throw ConcurrentModificationException.
        List<Shop> inactive = new ArrayList<>(inactiveShops(days));
        for (Shop shop : inactive) {
            // Read before removal for the log line and the removal record.
            long last = lastSeen(shop.owner);
            // False when this instance was already removed; it is then not logged or recorded.
            if (!removeShop(shop)) {
                continue;
            }
            Shopkeepers.LOGGER.info("Removed shop #{} of {}: not online for {} days (removeInactiveShopsAfterDays is {}). Its stock container stays.",
                    shop.id, shop.ownerName, InactiveShops.daysAgo(last, now), days);
            PurchaseLog.recordRemoval(shop, last, now, days);
        }
        // Saved even when nothing was removed, to keep the new lastInactiveCheck.
        save();
    }

    private void index(Shop shop) {
        if (shop.container != null) {
            containerIndex.put(key(shop.world, shop.container), shop.id);
        }
        positionIndex.put(key(shop.world, shop.blockPos()), shop.id);
    }
}
