/*
 * Registers the shopkeeper command tree with Brigadier and carries out each subcommand against the
 * shared ShopManager. Most subcommands can target a shop either by a numeric id, which byId
 * resolves, or by the shop entity nearest along the executing player's line of sight, which looked
 * resolves. Both resolvers run inside the executes lambda, so a lookup failure surfaces as a
 * command error before the handler runs. Handlers check ownership through ShopManager.canEdit or
 * mayManage where they do so, report through the source's feedback or error channel, and return a
 * count that becomes the command's result.
 */
package com.ixrerel.shopkeepers.command;

import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.gui.ShopEditorScreenHandler;
import com.ixrerel.shopkeepers.listener.ShopInteractions;
import com.ixrerel.shopkeepers.shop.CreationItem;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7157;
import net.minecraft.class_7923;

/**
 * Command tree for {@code /shopkeeper} (alias {@code /shopkeepers}). Most actions resolve a shop
 * either from an explicit server-global {@code id} or from the shop entity the player is looking at.
 */
public final class ShopCommand {
	private ShopCommand() {}

	/**
	 * Chat prefix built from section-sign formatting codes and prepended to every success message,
	 * ending with a reset so the following text starts unformatted.
	 */
	private static final String PREFIX = "\u00a78[\u00a7aShopkeepers\u00a78] \u00a7r";

	/**
	 * Suggestions are read from ShopConfig on every request, so after a reload they reflect the
	 * new allowedEntityTypes list without re-registering the command.
	 */
	private static final SuggestionProvider<class_2168> ENTITY_TYPES = (ctx, b) ->
			class_2172.method_9265(ShopConfig.get().allowedEntityTypes, b);

	/**
	 * Offers the two keywords "admin" and "all" followed by the names of players currently online;
	 * list checks the keywords first, so a player literally named "admin" or "all" can't be listed
	 * by name.
	 */
	private static final SuggestionProvider<class_2168> LIST_TARGETS = (ctx, b) -> {
		List<String> options = new ArrayList<>(List.of("admin", "all"));
		options.addAll(List.of(ctx.getSource().method_9211().method_3858()));
		return class_2172.method_9265(options, b);
	};

	public static void register(CommandDispatcher<class_2168> d, class_7157 reg,
								class_2170.class_5364 env) {
		// Each subcommand node is gated by its own permission through requires, and the optional
		// owner argument of list has a second, stricter permission. An id argument is only
		// accepted from 1 upward, so zero or negative ids fail at parse time rather than in byId.
		LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("shopkeeper")
				.executes(ctx -> help(ctx.getSource()))
				.then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())))
				.then(class_2170.method_9247("list").requires(Perms.require("shopkeepers.command.list"))
						.executes(ctx -> list(ctx.getSource(), null))
						.then(class_2170.method_9244("owner", StringArgumentType.word())
								.requires(Perms.require("shopkeepers.command.list.others"))
								.suggests(LIST_TARGETS)
								.executes(ctx -> list(ctx.getSource(), StringArgumentType.getString(ctx, "owner")))))
				.then(class_2170.method_9247("edit").requires(Perms.require("shopkeepers.command.edit"))
						.executes(ctx -> edit(ctx.getSource(), looked(ctx)))
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
								.executes(ctx -> edit(ctx.getSource(), byId(ctx)))))
				.then(class_2170.method_9247("remove").requires(Perms.require("shopkeepers.command.remove"))
						.executes(ctx -> remove(ctx.getSource(), looked(ctx)))
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
								.executes(ctx -> remove(ctx.getSource(), byId(ctx)))))
				.then(class_2170.method_9247("transfer").requires(Perms.require("shopkeepers.command.transfer"))
						.then(class_2170.method_9244("player", class_2186.method_9305())
								.executes(ctx -> transfer(ctx.getSource(), looked(ctx),
										class_2186.method_9315(ctx, "player"))))
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
								.then(class_2170.method_9244("player", class_2186.method_9305())
										.executes(ctx -> transfer(ctx.getSource(), byId(ctx),
												class_2186.method_9315(ctx, "player"))))))
				.then(class_2170.method_9247("remote").requires(Perms.require("shopkeepers.command.remote"))
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
								.executes(ctx -> remote(ctx.getSource(), byId(ctx)))))
				.then(class_2170.method_9247("tp").requires(Perms.require("shopkeepers.command.tp"))
						.then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
								.executes(ctx -> teleport(ctx.getSource(), byId(ctx)))))
				.then(class_2170.method_9247("give").requires(Perms.require("shopkeepers.command.give"))
						.executes(ctx -> give(ctx.getSource(), List.of(ctx.getSource().method_9207()), 1))
						.then(class_2170.method_9244("targets", class_2186.method_9308())
								.executes(ctx -> give(ctx.getSource(),
										class_2186.method_9312(ctx, "targets"), 1))
								.then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
										.executes(ctx -> give(ctx.getSource(),
												class_2186.method_9312(ctx, "targets"),
												IntegerArgumentType.getInteger(ctx, "amount")))))
				)
				.then(class_2170.method_9247("admin").requires(Perms.require("shopkeepers.admin"))
						.executes(ctx -> createAdmin(ctx.getSource(), null))
						.then(class_2170.method_9244("mob", class_2232.method_9441())
								.suggests(ENTITY_TYPES)
								.executes(ctx -> createAdmin(ctx.getSource(),
										class_2232.method_9443(ctx, "mob")))))
				.then(class_2170.method_9247("reload").requires(Perms.require("shopkeepers.command.reload"))
						.executes(ctx -> reload(ctx.getSource())));

		// The main tree must be registered first because the alias below looks up its root node by
		// name to redirect to it.
		d.register(root);
		// Alias redirecting to the same tree.
		d.register(class_2170.method_9247("shopkeepers").executes(ctx -> help(ctx.getSource())).redirect(d.getRoot().getChild("shopkeeper")));
	}

	private static Shop byId(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		// Unknown ids become a command error carrying the id, for example "There is no shop #7.",
		// rather than a null shop reaching the handler.
		int id = IntegerArgumentType.getInteger(ctx, "id");
		Shop shop = ShopManager.get().getShop(id);
		if (shop == null) {
			throw new SimpleError("There is no shop #" + id + ".").create();
		}
		return shop;
	}

	/** The shop entity (any shop, foreign included) the executing player looks at, within 10 blocks. */
	private static Shop looked(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		// Requires a player source; console or command block calls without an id fail here.
		class_3222 player = ctx.getSource().method_9207();
		class_243 eye = player.method_33571();
		class_243 look = player.method_5720();
		Shop best = null;
		double bestDist = Double.MAX_VALUE;
		for (Shop shop : ShopManager.get().all()) {
			class_1297 entity = shop.entity;
			// Entities that are missing, removed, or in another world than the player are skipped,
			// so a shop whose entity isn't loaded can only be reached by id.
			if (entity == null || entity.method_31481() || entity.method_37908() != player.method_37908()) continue;
			// Measure to the center of the entity's bounding box.
			class_243 toEntity = entity.method_5829().method_1005().method_1020(eye);
			// Projection of the eye-to-center vector onto the look vector, i.e. distance along the
			// line of sight rather than straight-line distance; this treats the look vector as
			// unit length.
			double dist = toEntity.method_1026(look);
			// Non-positive values mean the entity is behind the player; beyond 10 it is out of
			// range.
			if (dist <= 0 || dist > 10) continue;
			// Perpendicular distance from the centre to the sight ray: subtract the point on the
			// ray at the projected distance from the eye-to-centre vector and take the length.
			double off = toEntity.method_1020(look.method_1021(dist)).method_1033();
			// Tolerance is half the larger of width and height plus 0.3; for a 0.6 wide, 1.95 tall
			// entity that is 0.975 + 0.3 = 1.275 blocks off the ray.
			double reach = Math.max(entity.method_17681(), entity.method_17682()) / 2.0 + 0.3;
			// Among all entities within tolerance, the one closest along the ray wins, so a shop
			// standing in front of another is chosen.
			if (off <= reach && dist < bestDist) {
				bestDist = dist;
				best = shop;
			}
		}
		if (best == null) {
			throw new SimpleError("Look at a shop, or give its id (see /shopkeeper list).").create();
		}
		return best;
	}

	/** Non-player sources (console, command blocks) may manage any shop. */
	private static boolean mayManage(class_2168 source, Shop shop) {
		// Null means the source is not a player, which is what lets console and command blocks
		// bypass the ownership check.
		class_3222 player = source.method_44023();
		return player == null || ShopManager.canEdit(player, shop);
	}

	private static int help(class_2168 src) {
		// Only commands whose permission the source holds are listed; the closing how-to line is
		// always shown. The result is always 1.
		StringBuilder sb = new StringBuilder(PREFIX)
				.append("\u00a7eCommands \u00a77(leave out the id to use the shop you look at)");
		if (Perms.has(src, "shopkeepers.command.list")) sb.append("\n\u00a7f/shopkeeper list \u00a77- your shops");
		if (Perms.has(src, "shopkeepers.command.edit")) sb.append("\n\u00a7f/shopkeeper edit [id] \u00a77- open the trade editor");
		if (Perms.has(src, "shopkeepers.command.remove")) sb.append("\n\u00a7f/shopkeeper remove [id] \u00a77- delete a shop");
		if (Perms.has(src, "shopkeepers.command.transfer")) sb.append("\n\u00a7f/shopkeeper transfer [id] <player> \u00a77- give a shop away");
		if (Perms.has(src, "shopkeepers.command.list.others")) sb.append("\n\u00a7f/shopkeeper list <player|admin|all>");
		if (Perms.has(src, "shopkeepers.command.give")) sb.append("\n\u00a7f/shopkeeper give [players] [amount] \u00a77- shop creation items");
		if (Perms.has(src, "shopkeepers.admin")) sb.append("\n\u00a7f/shopkeeper admin [mob] \u00a77- admin shop (unlimited stock) where you stand");
		if (Perms.has(src, "shopkeepers.command.remote")) sb.append("\n\u00a7f/shopkeeper remote <id> \u00a77- trade with a shop from anywhere");
		if (Perms.has(src, "shopkeepers.command.tp")) sb.append("\n\u00a7f/shopkeeper tp <id> \u00a77- teleport to a shop");
		if (Perms.has(src, "shopkeepers.command.reload")) sb.append("\n\u00a7f/shopkeeper reload \u00a77- reload config/shopkeepers.json");
		sb.append("\n\u00a77Make a shop: hold a \u00a7aShopkeeper\u00a77 item, right-click a chest you placed, then a block.");
		src.method_9226(() -> class_2561.method_43470(sb.toString()), false);
		return 1;
	}

	private static int list(class_2168 src, String target) throws CommandSyntaxException {
		List<Shop> shops = new ArrayList<>();
		String header;
		if (target == null) {
			// With no target the source must be a player, since its own UUID selects the shops.
			UUID self = src.method_9207().method_5667();
			shops.addAll(ShopManager.get().ownedBy(self));
			header = "Your shops";
		} else if (target.equalsIgnoreCase("all")) {
			shops.addAll(ShopManager.get().all());
			header = "All shops";
		} else if (target.equalsIgnoreCase("admin")) {
			for (Shop shop : ShopManager.get().all()) if (shop.isAdmin()) shops.add(shop);
			header = "Admin shops";
		} else {
			for (Shop shop : ShopManager.get().all()) {
				// Owner names are matched case-insensitively against the stored ownerName, and
				// admin shops are excluded even if that field matches.
				if (!shop.isAdmin() && shop.ownerName.equalsIgnoreCase(target)) shops.add(shop);
			}
			header = target + "'s shops";
		}

		StringBuilder sb = new StringBuilder(PREFIX).append("\u00a7e").append(header)
				.append(" \u00a77(").append(shops.size()).append(")");
		for (Shop shop : shops) {
			// Each entry shows the shop description, trade count, the world id's path part and the
			// block coordinates.
			class_2338 pos = shop.blockPos();
			sb.append("\n\u00a7f").append(shop.describe())
					.append(" \u00a77- ").append(shop.trades.size()).append(" trades, ")
					.append(shop.world.method_29177().method_12832()).append(" ")
					.append(pos.method_10263()).append(" ")
					.append(pos.method_10264()).append(" ")
					.append(pos.method_10260());
		}
		if (shops.isEmpty()) sb.append("\n\u00a77None.");
		// Plain /shopkeeper list shows only the player's own shops, so admin shops (which have no
		// owner) are only hinted at, for players who may list them.
		if (target == null && Perms.has(src, "shopkeepers.command.list.others")) {
			long admins = ShopManager.get().all().stream().filter(Shop::isAdmin).count();
			if (admins > 0) {
				sb.append("\n\u00a77Admin shops aren't owned by anyone: ").append(admins)
						.append(admins == 1 ? " exists" : " exist")
						.append(". See \u00a7f/shopkeeper list admin\u00a77.");
			}
		}
		src.method_9226(() -> class_2561.method_43470(sb.toString()), false);
		// The number of listed shops becomes the command result, so an empty list returns 0.
		return shops.size();
	}

	private static int edit(class_2168 src, Shop shop) throws CommandSyntaxException {
		class_3222 player = src.method_9207();
		// Uses canEdit directly instead of mayManage, so edit always needs a player even when the
		// source is the console.
		if (!ShopManager.canEdit(player, shop)) {
			src.method_9213(class_2561.method_43470("You can't edit that shop."));
			return 0;
		}
		ShopEditorScreenHandler.open(player, shop, true);
		return 1;
	}

	private static int remove(class_2168 src, Shop shop) {
		if (!mayManage(src, shop)) {
			src.method_9213(class_2561.method_43470("You can't remove that shop."));
			return 0;
		}
		// The shop is removed before the refund check; shop is still usable afterwards for isOwner
		// and describe in the message.
		ShopManager.get().removeShop(shop);
		class_3222 player = src.method_44023();
		// The owner removing their own (non-admin) shop gets the creation item back.
		if (player != null && !shop.isAdmin() && shop.isOwner(player.method_5667())) {
			// One creation item is added to the remover's inventory, matching the single item a
			// shop creation uses per the help text; operators removing other players' shops get
			// nothing.
			player.method_31548().method_7398(CreationItem.create(1));
		}
		src.method_9226(() -> class_2561.method_43470(PREFIX + "\u00a7aRemoved shop " + shop.describe() + "\u00a7a."), true);
		return 1;
	}

	/** Give a shop to another player. Admin shops can't be transferred. */
	private static int transfer(class_2168 src, Shop shop, class_3222 to) {
		// Checks run in a fixed order: admin shop, permission to manage, receiver already owner,
		// receiver's limit; the first failure reports an error and returns 0.
		if (shop.isAdmin()) {
			src.method_9213(class_2561.method_43470("Admin shops have no owner."));
			return 0;
		}
		if (!mayManage(src, shop)) {
			src.method_9213(class_2561.method_43470("You can't give away that shop."));
			return 0;
		}
		if (shop.isOwner(to.method_5667())) {
			src.method_9213(class_2561.method_43470(to.method_5477().getString() + " already owns that shop."));
			return 0;
		}
		// The receiver's shop limit applies unless the executor may bypass limits.
		if (!Perms.has(src, "shopkeepers.bypass.limit")
				&& Perms.atShopLimit(to, ShopManager.get().ownedBy(to.method_5667()).size())) {
			src.method_9213(class_2561.method_43470(to.method_5477().getString() + " already owns the maximum of "
					+ Perms.maxShops(to) + " shops."));
			return 0;
		}
		ShopManager.get().transfer(shop, to);
		src.method_9226(() -> class_2561.method_43470(PREFIX + "\u00a7aShop " + shop.describe() + "\u00a7a now belongs to "
				+ to.method_5477().getString() + "."), true);
		// The receiver is told directly, in addition to the feedback sent to the executor.
		to.method_7353(class_2561.method_43470(PREFIX + "\u00a7aYou now own shop " + shop.describe() + "\u00a7a."), false);
		return 1;
	}

	private static int remote(class_2168 src, Shop shop) throws CommandSyntaxException {
		// No ownership check is made here; anyone holding the remote permission can open any
		// shop's trading by id.
		ShopInteractions.openTrading(src.method_9207(), shop, true);
		return 1;
	}

	private static int teleport(class_2168 src, Shop shop) throws CommandSyntaxException {
		class_3222 player = src.method_9207();
		// The shop's world is looked up on the server because it may differ from the player's
		// current world; a null means it isn't loaded.
		class_3218 world = src.method_9211().method_3847(shop.world);
		if (world == null) {
			src.method_9213(class_2561.method_43470("That shop's world is not loaded."));
			return 0;
		}
		// Two blocks in front of the entity, facing it.
		class_243 front = shop.pos.method_1019(class_243.method_1030(0.0F, shop.yaw).method_1021(2.0));
		// Yaw plus 180 turns the player to face back toward the entity, with the pitch level at 0.
		player.method_48105(world, front.field_1352, front.field_1351, front.field_1350, Set.of(), shop.yaw + 180.0F, 0.0F, false);
		return 1;
	}

	/**
	 * Each target receives one stack of amount items, amount being 1 to 64 by the argument's
	 * bounds; with no targets argument only the executing player receives one item.
	 */
	private static int give(class_2168 src, Collection<class_3222> targets, int amount) {
		for (class_3222 player : targets) {
			player.method_31548().method_7398(CreationItem.create(amount));
		}
		src.method_9226(() -> class_2561.method_43470(PREFIX + "\u00a7aGave " + amount + " shop creation item"
				+ (amount == 1 ? "" : "s") + " to " + targets.size() + " player" + (targets.size() == 1 ? "" : "s") + "."), true);
		// Returns the number of players served, so a selector matching nobody gives 0.
		return targets.size();
	}

	private static int createAdmin(class_2168 src, class_2960 mob) {
		// Without an explicit mob the first configured allowed entity type is parsed; a malformed
		// id parses to null and is reported as unknown below.
		class_2960 type = mob != null ? mob
				: class_2960.method_12829(ShopConfig.get().allowedEntityTypes.getFirst());
		// Both a failed parse and an id absent from the entity type registry end in the same
		// "Unknown mob" error.
		if (type == null || !class_7923.field_41177.method_10250(type)) {
			src.method_9213(class_2561.method_43470("Unknown mob: "
					+ (mob != null ? mob : ShopConfig.get().allowedEntityTypes.getFirst())));
			return 0;
		}
		// The source position is floored to a block and centred horizontally while keeping the
		// block's floor height; a source at 10.7, 64.0, -3.2 becomes block 10, 64, -4 and base
		// 10.5, 64, -3.5.
		class_2338 block = class_2338.method_49638(src.method_9222());
		class_243 base = new class_243(block.method_10263() + 0.5, block.method_10264(), block.method_10260() + 0.5);
		// Admin shops are created with a null owner and take their yaw from the source's rotation,
		// so the entity faces the same way as the executor.
		Shop shop = ShopManager.get().createShop(Shop.Kind.ADMIN, null, src.method_9225(),
				base, src.method_9210().field_1342, type, null);
		class_3222 player = src.method_44023();
		src.method_9226(() -> class_2561.method_43470(PREFIX + "\u00a7aCreated admin shop " + shop.describe() + "\u00a7a."
				+ (player != null ? " Step aside and set up its trades." : "")), true);
		// Only a player source gets the trade editor opened; console-created admin shops start
		// with no editor session.
		if (player != null) ShopEditorScreenHandler.open(player, shop, true);
		return 1;
	}

	private static int reload(class_2168 src) {
		// Reloads the config in place; suggestion providers and createAdmin read ShopConfig.get()
		// on each call, so they see the new values immediately.
		ShopConfig.load();
		src.method_9226(() -> class_2561.method_43470(PREFIX + "\u00a7aConfig reloaded."), true);
		return 1;
	}

	/** Builds a command error carrying a plain text message. */
	private record SimpleError(String message) {
		/**
		 * A new exception type is built per call, which is what lets each error carry its own
		 * message text.
		 */
		CommandSyntaxException create() {
			return new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
		}
	}
}
