/*
 * Keeps every shop in memory by id, with two lookup maps: container position to shop id, and
 * keeper entity UUID to shop id. load rebuilds this state from one NBT file in the server's save
 * folder, running item data fixers first. save writes it back through a temporary file. Edits only
 * mark the store dirty, and tick writes it every 600 ticks while dirty; tick also re-spawns or
 * corrects keepers and turns them toward players. watch and saveFile use the server that load
 * stores, so load must run first, and shutdown clears it again.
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
 * Server-lifetime registry of every shop, the link between shops and their containers, and the
 * keeper entities spawned in the world.
 */
public final class ShopManager {
	/**
	 * Added as a tag to every spawned keeper; isShopEntity looks for it in the entity's tag set,
	 * which also catches keepers that persisted in chunks.
	 */
	public static final String ENTITY_TAG = "shopkeepers.shop";
	/**
	 * Suffixed with the shop id, so shop 7 gets "shopkeepers.id.7"; this class only writes it.
	 */
	private static final String idTagPrefix = "shopkeepers.id.";

	/**
	 * Also the stem of the backup and temporary file names, such as shopkeepers.dat.tmp.
	 */
	private static final String saveFile = "shopkeepers.dat";
	/**
	 * Key of the int that save writes and upgradeItems reads.
	 */
	private static final String dataVersion = "DataVersion";

	/** Codec of the whole store, one file for the entire server. */
	private record SaveData(int nextId, List<Shop> shops) {
		/**
		 * Both fields are optional: a missing next_id decodes as 1 and missing shops as an empty
		 * list.
		 */
		static final Codec<SaveData> codec = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("next_id", 1).forGetter(SaveData::nextId),
			Shop.CODEC.listOf().optionalFieldOf("shops", List.of()).forGetter(SaveData::shops)
		).apply(instance, SaveData::new));
	}

	/**
	 * One instance lives for the whole JVM, so load must clear every map before reading.
	 */
	private static final ShopManager instance = new ShopManager();

	public static ShopManager get() {
		return instance;
	}

	public static boolean isShopEntity(class_1297 entity) {
		return entity.method_5752().contains(ENTITY_TAG);
	}

	private MinecraftServer server;
	/**
	 * Insertion order is kept, so all(), save and the tick loops visit shops in load or creation
	 * order.
	 */
	private final Map<Integer, Shop> shops = new LinkedHashMap<>();
	/**
	 * Keys come from key(); shops without a container have no entry.
	 */
	private final Map<String, Integer> containerIndex = new HashMap<>();
	/**
	 * Filled by spawnEntity and emptied by forgetEntity; getShop(entity) reads it.
	 */
	private final Map<UUID, Integer> entityIndex = new HashMap<>();
	/**
	 * createShop post-increments this, so each new shop takes the current value.
	 */
	private int nextId = 1;
	/**
	 * Set by markDirty and cleared only after a successful write.
	 */
	private boolean dirty;

	/**
	 * Resets all state first; when no file exists the store stays empty and ids start at 1.
	 */
	public void load(MinecraftServer server) {
		this.server = server;
		this.shops.clear();
		this.containerIndex.clear();
		this.entityIndex.clear();
		this.nextId = 1;
		this.dirty = false;

		Path file = saveFile();
		if (!Files.exists(file)) {
			return;
		}
		try {
			class_2487 nbt = class_2507.method_30613(file, class_2505.method_53898());
			class_2520 upgraded = upgradeItems(server, nbt);
			// A one-element array lets the error lambda set the flag.
			boolean[] problems = {false};
			SaveData data = SaveData.codec.parse(
					server.method_30611().method_57093(class_2509.field_11560), upgraded)
				.resultOrPartial(error -> {
					problems[0] = true;
					Shopkeepers.LOGGER.error("Problem reading shops: {}", error);
				})
				.orElse(new SaveData(1, List.of()));
			/* Keep a copy of a partially unreadable file before the salvaged part is saved over it. */
			if (problems[0]) {
				this.backUp(file, "unreadable");
			}
			// The stored counter is raised above every loaded id, so next_id 3 with shops 2 and 5
			// ends as 6.
			this.nextId = data.nextId();
			for (Shop shop : data.shops()) {
				this.shops.put(shop.id, shop);
				this.nextId = Math.max(this.nextId, shop.id + 1);
				// Only the container index is rebuilt here; entity entries appear once watch
				// spawns keepers.
				this.index(shop);
			}
			Shopkeepers.LOGGER.info("Loaded {} shops", this.shops.size());
		} catch (IOException | RuntimeException e) {
			/* A copy of the unreadable file is kept for recovery. */
			Shopkeepers.LOGGER.error("Could not read {}", file, e);
			this.backUp(file, "unreadable");
		}
	}

	/**
	 * Runs every shop item in the file through the game's data fixers, upgrading it from the
	 * version stamped into the file to the current one before it is decoded.
	 */
	private static class_2520 upgradeItems(MinecraftServer server, class_2487 nbt) {
		int current = currentDataVersion();
		Dynamic<class_2520> root = new Dynamic<>(class_2509.field_11560, nbt);
		// A file without DataVersion counts as current and is decoded without fixing.
		int saved = root.get(dataVersion).asInt(current);
		// An equal or newer version returns the tree untouched.
		if (saved >= current) {
			return nbt;
		}
		Shopkeepers.LOGGER.info("Upgrading shop items from data version {} to {}", saved, current);
		DataFixer fixer = server.method_3855();
		UnaryOperator<Dynamic<?>> fixItem = item ->
			fixer.update(class_1208.field_5712, item, saved, current);
		// Walks shops[].trades[] and rewrites result, cost1 and cost2 of each trade; all other
		// fields pass through unchanged.
		return root.update("shops", shops -> shops.createList(shops.asStream()
			.map(shop -> shop.update("trades", trades -> trades.createList(trades.asStream()
				.map(trade -> trade
					.update("result", fixItem::apply)
					.update("cost1", fixItem::apply)
					.update("cost2", fixItem::apply))))))
		).getValue();
	}

	private static int currentDataVersion() {
		return class_155.method_16673().method_37912().method_38494();
	}

	/**
	 * The copy is named after the reason and the current time in milliseconds; a failed copy is
	 * only logged, so load continues.
	 */
	private void backUp(Path file, String reason) {
		try {
			Path copy = file.resolveSibling(saveFile + "." + reason + "-" + System.currentTimeMillis());
			Files.copy(file, copy);
			Shopkeepers.LOGGER.error("Kept a copy of the shop file as {}", copy.getFileName());
		} catch (IOException e) {
			Shopkeepers.LOGGER.error("Could not back up {}", file, e);
		}
	}

	public void save() {
		// Before load or after shutdown there is no server, so nothing is written.
		if (this.server == null) {
			return;
		}
		Path file = this.saveFile();
		// The values are copied into a new list, so the record does not hold the live map view.
		SaveData data = new SaveData(this.nextId, new ArrayList<>(this.shops.values()));
		Optional<class_2520> encoded = SaveData.codec.encodeStart(
				this.server.method_30611().method_57093(class_2509.field_11560), data)
			.resultOrPartial(error -> Shopkeepers.LOGGER.error("Problem saving shops: {}", error));
		// An encoding failure leaves dirty set, so the next periodic save in tick tries again.
		if (encoded.isEmpty() || !(encoded.get() instanceof class_2487 nbt)) {
			return;
		}
		/* Stamping the current version lets the next load skip the fixers already applied. */
		nbt.method_10569(dataVersion, currentDataVersion());
		try {
			// Writing to a temporary file and then moving it atomically leaves the previous file
			// intact if the write fails; a failed move is logged and dirty stays set.
			Path temp = file.resolveSibling(saveFile + ".tmp");
			class_2507.method_30614(nbt, temp);
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			this.dirty = false;
		} catch (IOException e) {
			Shopkeepers.LOGGER.error("Could not write {}", file, e);
		}
	}

	/** Saves and drops every live keeper. */
	public void shutdown() {
		// Saving runs before the keepers are dropped.
		this.save();
		for (Shop shop : this.shops.values()) {
			if (shop.entity != null) {
				shop.entity.method_31472();
			}
			// entityIndex is not cleared here; the next load clears it.
			shop.entity = null;
		}
		// With no server, later save calls return at once.
		this.server = null;
	}

	public void markDirty() {
		this.dirty = true;
	}

	private Path saveFile() {
		return this.server.method_27050(class_5218.field_24188).resolve(saveFile);
	}

	/**
	 * Re-spawns or corrects keepers whose chunks are loaded, turns them toward nearby players when
	 * enabled, and periodically saves pending changes.
	 */
	public void tick(MinecraftServer server) {
		// One server tick counter paces three jobs: watch every 20 ticks, facing every 5 when
		// enabled, and saving every 600 while dirty.
		int ticks = server.method_3780();
		if (ticks % 20 == 0) {
			for (Shop shop : this.shops.values()) {
				this.watch(shop);
			}
		}
		if (ShopConfig.get().lookAtPlayers && ticks % 5 == 0) {
			for (Shop shop : this.shops.values()) {
				this.lookAtNearestPlayer(shop);
			}
		}
		if (this.dirty && ticks % 600 == 0) {
			this.save();
		}
	}

	private void watch(Shop shop) {
		// Shops in a world the server no longer has are skipped.
		class_3218 world = this.server.method_3847(shop.world);
		if (world == null) {
			return;
		}
		class_2338 pos = shop.blockPos();
		// Shifting by 4 turns block coordinates into chunk coordinates, rounding down for
		// negatives: x = -17 gives chunk -2.
		if (!world.method_37116(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4))) {
			/* Drop the reference to a keeper that was removed while its chunk is unloaded. */
			if (shop.entity != null && shop.entity.method_31481()) {
				this.forgetEntity(shop);
			}
			return;
		}
		class_1297 entity = shop.entity;
		// A keeper is respawned when there is none, it was removed, or it is in another world.
		if (entity == null || entity.method_31481() || entity.method_37908() != world) {
			// A live keeper in the wrong world is removed first, so no second copy stays behind.
			if (entity != null && !entity.method_31481()) {
				entity.method_31472();
			}
			this.forgetEntity(shop);
			this.spawnEntity(shop, world);
			return;
		}
		// A squared distance above 0.01 means the keeper is more than 0.1 blocks off; it is moved
		// back and its velocity is zeroed.
		if (entity.method_5707(shop.pos) > 0.01D) {
			entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0F);
			entity.method_18799(class_243.field_1353);
		}
		if (entity.method_5809()) {
			entity.method_5646();
		}
	}

	private void spawnEntity(Shop shop, class_3218 world) {
		// An unknown type id falls back to field_6077, and so does a type that does not create a
		// class_1309, because the cast below needs one.
		class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
		class_1297 entity = type.method_5883(world, class_3730.field_16462);
		if (!(entity instanceof class_1309)) {
			if (entity != null) {
				entity.method_31472();
			}
			entity = class_1299.field_6077.method_5883(world, class_3730.field_16462);
			if (entity == null) {
				return;
			}
		}
		entity.method_5808(shop.pos.field_1352, shop.pos.field_1351, shop.pos.field_1350, shop.yaw, 0F);
		class_1309 living = (class_1309) entity;
		living.method_5847(shop.yaw);
		living.method_5636(shop.yaw);
		entity.method_5684(true);
		entity.method_5803(true);
		if (entity instanceof class_1308 mob) {
			mob.method_5977(true);
			mob.method_5971();
		}
		// Both tags are set before the world receives the entity, so onEntityLoad can recognise it
		// later.
		entity.method_5780(ENTITY_TAG);
		entity.method_5780(idTagPrefix + shop.id);
		this.applyAppearance(shop, entity);
		shop.entity = entity;
		// The index entry is written before method_8649; if the world refuses the entity,
		// forgetEntity removes the entry again.
		this.entityIndex.put(entity.method_5667(), shop.id);
		if (!world.method_8649(entity)) {
			/* The world refused the entity; drop the reference. */
			this.forgetEntity(shop);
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
		if (entity instanceof class_1646 villager) {
			class_3850 data = villager.method_7231();
			// Unknown profession or type ids leave the villager's current values in place.
			var profession = class_7923.field_41195.method_10223(shop.profession);
			var type = class_7923.field_41194.method_10223(shop.villagerType);
			if (profession.isPresent()) {
				data = data.method_16921(profession.get().comp_349());
			}
			if (type.isPresent()) {
				data = data.method_16922(type.get().comp_349());
			}
			villager.method_7195(data.method_16920(1));
		}
	}

	/** Re-applies appearance, respawning the keeper when its entity type changed. */
	public void refreshEntity(Shop shop) {
		class_1297 entity = shop.entity;
		// With no live keeper there is nothing to refresh; watch later spawns one with the current
		// settings.
		if (entity == null || entity.method_31481()) {
			return;
		}
		class_2960 currentType = class_7923.field_41177.method_10221(entity.method_5864());
		// A changed entity type needs a new entity, which is spawned in the keeper's current
		// world.
		if (!currentType.equals(shop.entityType)) {
			class_3218 world = (class_3218) entity.method_37908();
			entity.method_31472();
			this.forgetEntity(shop);
			this.spawnEntity(shop, world);
		} else {
			this.applyAppearance(shop, entity);
		}
	}

	private void forgetEntity(Shop shop) {
		if (shop.entity != null) {
			this.entityIndex.remove(shop.entity.method_5667());
		}
		shop.entity = null;
	}

	private void lookAtNearestPlayer(Shop shop) {
		class_1297 entity = shop.entity;
		if (!(entity instanceof class_1309 living) || entity.method_31481()) {
			return;
		}
		// Takes the closest player within 6 blocks; with none, or when method_7325 is true, the
		// keeper faces the shop yaw with pitch 0.
		class_1657 player = entity.method_37908().method_18460(entity, 6D);
		float yaw = shop.yaw;
		float pitch = 0F;
		if (player != null && !player.method_7325()) {
			double dx = player.method_23317() - entity.method_23317();
			double dz = player.method_23321() - entity.method_23321();
			double dy = player.method_23320() - entity.method_23320();
			// atan2 in degrees minus 90: a player straight along +z (dx 0, dz 1) gives 90 - 90 =
			// 0. A player 1 block up and 1 block away horizontally gives pitch -45.
			yaw = (float) (class_3532.method_15349(dz, dx) * (180D / Math.PI)) - 90F;
			pitch = (float) -(class_3532.method_15349(dy, Math.sqrt(dx * dx + dz * dz)) * (180D / Math.PI));
		}
		living.method_5847(yaw);
		entity.method_36457(pitch);
	}

	/**
	 * A keeper loaded from the world that is not the tracked entity of a live shop is a leftover
	 * and gets discarded.
	 */
	public void onEntityLoad(class_1297 entity) {
		if (!isShopEntity(entity)) {
			return;
		}
		Shop shop = this.getShop(entity);
		// Only the instance tracked by its shop survives; any other tagged entity, such as an old
		// copy reloaded from disk, is removed, because watch spawns its own.
		if (shop == null || shop.entity != entity) {
			entity.method_31472();
		}
	}

	public Shop getShop(int id) {
		return this.shops.get(id);
	}

	/** The shop of a keeper entity, O(1). */
	public Shop getShop(class_1297 entity) {
		Integer id = this.entityIndex.get(entity.method_5667());
		return id == null ? null : this.shops.get(id);
	}

	/** Whether the exact instance is still registered; stale references may linger in UIs. */
	public boolean exists(Shop shop) {
		// Compares by identity, so a different Shop object with the same id counts as gone.
		return this.shops.get(shop.id) == shop;
	}

	public Collection<Shop> all() {
		// Returns the live map view, so iterating it while a shop is created or removed fails.
		return this.shops.values();
	}

	public List<Shop> ownedBy(UUID player) {
		List<Shop> result = new ArrayList<>();
		for (Shop shop : this.shops.values()) {
			// Admin shops are left out even when the owner matches.
			if (shop.isOwner(player) && !shop.isAdmin()) {
				result.add(shop);
			}
		}
		return result;
	}

	/** The shop whose container is at a position, including the other half of a double chest. */
	public Shop protectingShop(class_1937 world, class_2338 pos) {
		class_5321<class_1937> dimension = world.method_27983();
		Shop direct = this.byContainer(dimension, pos);
		if (direct != null) {
			return direct;
		}
		// For a chest that is not single, the other half is found through method_9758 and looked
		// up as well.
		class_2680 state = world.method_8320(pos);
		if (state.method_26204() instanceof class_2281
			&& state.method_11654(class_2281.field_10770) != class_2745.field_12569) {
			return this.byContainer(dimension, pos.method_10093(class_2281.method_9758(state)));
		}
		return null;
	}

	private Shop byContainer(class_5321<class_1937> dimension, class_2338 pos) {
		Integer id = this.containerIndex.get(key(dimension, pos));
		return id == null ? null : this.shops.get(id);
	}

	public static boolean isContainerBlock(class_2680 state) {
		return state.method_26204() instanceof class_2281 || state.method_26204() instanceof class_3708;
	}

	/** The shop's chest or barrel, or null when missing, unloaded, or not a container. */
	public class_1263 getContainer(Shop shop) {
		if (shop.container == null || this.server == null) {
			return null;
		}
		class_3218 world = this.server.method_3847(shop.world);
		if (world == null || !world.method_8477(shop.container)) {
			return null;
		}
		class_2680 state = world.method_8320(shop.container);
		if (state.method_26204() instanceof class_2281 chest) {
			return class_2281.method_17458(chest, state, world, shop.container, true);
		}
		if (state.method_26204() instanceof class_3708) {
			var blockEntity = world.method_8321(shop.container);
			return blockEntity instanceof class_1263 inventory ? inventory : null;
		}
		return null;
	}

	/** Whether the player may change a shop's content and settings. */
	public static boolean canEdit(class_1657 player, Shop shop) {
		// Admin shops require the admin permission; ownership alone does not grant it.
		if (shop.isAdmin()) {
			return Perms.has(player, "shopkeepers.admin");
		}
		return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
	}

	/** Whether the player may open the shop's container. */
	public static boolean canAccessContainer(class_1657 player, Shop shop) {
		return shop.isOwner(player.method_5667()) || Perms.has(player, "shopkeepers.bypass");
	}

	/** Creates, registers, spawns, and persists a shop. */
	public Shop createShop(Shop.Kind kind, class_3222 player, class_3218 world,
			class_243 pos, float yaw, class_2960 entityType, class_2338 container) {
		// Owner UUID and name are set only for PLAYER shops; other kinds get null and "".
		Shop shop = new Shop(this.nextId++, kind,
			kind == Shop.Kind.PLAYER ? player.method_5667() : null,
			kind == Shop.Kind.PLAYER ? player.method_5477().getString() : "",
			world.method_27983(), pos, yaw, entityType);
		// Only player shops keep a container, so only they enter the container index.
		shop.container = kind == Shop.Kind.PLAYER ? container : null;
		/* Villager keepers take the villager type of the biome they stand in. */
		if (class_2960.method_60656("villager").equals(entityType)) {
			// Stores the registry id of the villager type for the biome at the keeper's block.
			shop.villagerType = class_7923.field_41194.method_10221(
				class_3854.method_16930(world.method_23753(class_2338.method_49638(pos))));
		}
		this.shops.put(shop.id, shop);
		this.index(shop);
		this.spawnEntity(shop, world);
		this.markDirty();
		// Saved at once instead of waiting for the periodic save in tick.
		this.save();
		return shop;
	}

	/** Removes a shop with its keeper and saves. */
	public void removeShop(Shop shop) {
		// An unknown or already removed shop is a no-op.
		if (this.shops.remove(shop.id) == null) {
			return;
		}
		if (shop.container != null) {
			this.containerIndex.remove(key(shop.world, shop.container));
		}
		if (shop.entity != null) {
			shop.entity.method_31472();
		}
		this.forgetEntity(shop);
		this.markDirty();
		this.save();
	}

	/** Transfers ownership of a player shop to another player. */
	public void transfer(Shop shop, class_3222 newOwner) {
		// Only marks dirty, so the change is written by the next periodic save.
		shop.owner = newOwner.method_5667();
		shop.ownerName = newOwner.method_5477().getString();
		this.markDirty();
	}

	/** Keeps the stored owner name current. */
	public void onPlayerJoin(class_3222 player) {
		String name = player.method_5477().getString();
		for (Shop shop : this.shops.values()) {
			// Every shop the player owns whose stored name differs is updated.
			if (shop.isOwner(player.method_5667()) && !name.equals(shop.ownerName)) {
				shop.ownerName = name;
				this.markDirty();
			}
		}
	}

	private void index(Shop shop) {
		if (shop.container != null) {
			this.containerIndex.put(key(shop.world, shop.container), shop.id);
		}
	}

	private static String key(class_5321<class_1937> world, class_2338 pos) {
		// The dimension id plus the packed position long, so the same coordinates in two
		// dimensions give different keys.
		return world.method_29177() + "|" + pos.method_10063();
	}
}
