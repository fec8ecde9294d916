/*
 * Builds the shopkeeper command tree with Brigadier and registers it, mapping each subcommand to a
 * static handler that reports back through the command source. Handlers that act on one shop get
 * it from byId, which reads the integer id argument, or from looked, which ray-tests the player's
 * view against every shop entity. Both throw a command error when nothing matches, so handlers
 * always receive a non-null shop. Permission nodes gate each branch in the tree; edit, remove and
 * transfer then also check ShopManager.canEdit, and mayManage lets a source without a player
 * through. Handlers return 0 on refusal, otherwise 1 or a count of shops or players, and the
 * shopkeepers literal redirects into the same tree.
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
 * The {@code /shopkeeper} (alias {@code /shopkeepers}) command tree. Shops are referenced by id
 * whenever it would be ambiguous; commands that make sense on "the shop I am looking at" accept an
 * {@code [id]} override instead.
 */
public final class ShopCommand {
    /**
     * Put in front of every success message and of the help and list text; the § pairs are
     * formatting codes, so the plain text still reads as a bracketed tag.
     */
    private static final String PREFIX = "§8[§aShopkeepers§8] §r";

    /**
     * Calls ShopConfig.get() on each suggestion request, so after a reload the new allowed list is
     * offered without registering the command again.
     */
    private static final SuggestionProvider<class_2168> ENTITY_TYPES =
            (ctx, builder) -> class_2172.method_9265(ShopConfig.get().allowedEntityTypes, builder);

    /**
     * Offers the keywords admin and all first, then every entry from the server call on the next
     * line. The list handler tests for those two keywords before it tries an owner name, so a name
     * spelled like either keyword always hits the keyword branch.
     */
    private static final SuggestionProvider<class_2168> LIST_TARGETS = (ctx, builder) -> {
        List<String> names = new ArrayList<>(List.of("admin", "all"));
        names.addAll(List.of(ctx.getSource().method_9211().method_3858()));
        return class_2172.method_9265(names, builder);
    };

    private ShopCommand() {
    }

    /**
     * Every literal and argument here only builds nodes; nothing runs until the dispatcher parses
     * input. Forms without an id resolve the shop through looked, and forms with one go through
     * byId. Because each id argument has a minimum of 1, byId never sees zero or a negative value.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 access,
                                class_2170.class_5364 environment) {
        var root = class_2170.method_9247("shopkeeper")
                .executes(ctx -> help(ctx.getSource()))
                .then(class_2170.method_9247("help").executes(ctx -> help(ctx.getSource())))
                .then(class_2170.method_9247("list")
                        .requires(Perms.require("shopkeepers.command.list"))
                        .executes(ctx -> list(ctx.getSource(), null))
                        .then(class_2170.method_9244("owner", StringArgumentType.word())
                                .requires(Perms.require("shopkeepers.command.list.others"))
                                .suggests(LIST_TARGETS)
                                .executes(ctx -> list(ctx.getSource(), StringArgumentType.getString(ctx, "owner")))))
                .then(class_2170.method_9247("edit")
                        .requires(Perms.require("shopkeepers.command.edit"))
                        .executes(ctx -> edit(ctx.getSource(), looked(ctx)))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> edit(ctx.getSource(), byId(ctx)))))
                .then(class_2170.method_9247("remove")
                        .requires(Perms.require("shopkeepers.command.remove"))
                        .executes(ctx -> remove(ctx.getSource(), looked(ctx)))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> remove(ctx.getSource(), byId(ctx)))))
                .then(class_2170.method_9247("transfer")
                        .requires(Perms.require("shopkeepers.command.transfer"))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> transfer(ctx.getSource(), looked(ctx),
                                        class_2186.method_9315(ctx, "player"))))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> transfer(ctx.getSource(), byId(ctx),
                                                class_2186.method_9315(ctx, "player"))))))
                .then(class_2170.method_9247("remote")
                        .requires(Perms.require("shopkeepers.command.remote"))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> remote(ctx.getSource(), byId(ctx)))))
                .then(class_2170.method_9247("tp")
                        .requires(Perms.require("shopkeepers.command.tp"))
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> teleport(ctx.getSource(), byId(ctx)))))
                .then(class_2170.method_9247("give")
                        .requires(Perms.require("shopkeepers.command.give"))
                        .executes(ctx -> give(ctx.getSource(), List.of(ctx.getSource().method_9207()), 1))
                        .then(class_2170.method_9244("targets", class_2186.method_9308())
                                .executes(ctx -> give(ctx.getSource(),
                                        class_2186.method_9312(ctx, "targets"), 1))
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> give(ctx.getSource(),
                                                class_2186.method_9312(ctx, "targets"),
                                                IntegerArgumentType.getInteger(ctx, "amount")))))
                )
                .then(class_2170.method_9247("admin")
                        .requires(Perms.require("shopkeepers.admin"))
                        .executes(ctx -> createAdmin(ctx.getSource(), null))
                        .then(class_2170.method_9244("mob", class_2232.method_9441())
                                .suggests(ENTITY_TYPES)
                                .executes(ctx -> createAdmin(ctx.getSource(),
                                        class_2232.method_9443(ctx, "mob")))))
                .then(class_2170.method_9247("reload")
                        .requires(Perms.require("shopkeepers.command.reload"))
                        .executes(ctx -> reload(ctx.getSource())));

        // The main tree has to be registered first, because the alias on the next line looks up
        // the shopkeeper child of the root while it is being built and needs that child to exist.
        dispatcher.register(root);
        // A bare /shopkeepers runs its own executes and shows help. When more words follow, the
        // redirect sends parsing on to the children of the shopkeeper node, so every subcommand
        // works under both names.
        dispatcher.register(class_2170.method_9247("shopkeepers")
                .executes(ctx -> help(ctx.getSource()))
                .redirect(dispatcher.getRoot().getChild("shopkeeper")));
    }

    // ----- target resolution ----------------------------------------------------------------

    private static Shop byId(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // The argument cannot be below 1, so an unknown id is the only way this lookup fails; it
        // then throws instead of returning null.
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Shop shop = ShopManager.get().getShop(id);
        if (shop == null) {
            throw new SimpleError("There is no shop #" + id + ".").create();
        }
        return shop;
    }

    /**
     * The source must be a player, because the eye position and look direction come from that
     * player.
     */
    private static Shop looked(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        Shop best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Shop shop : ShopManager.get().all()) {
            class_1297 entity = shop.entity;
            // Skips a shop that has no entity, or whose entity fails either of the other two
            // checks on this line; the second check compares references, not values.
            if (entity == null || entity.method_31481() || entity.method_37908() != player.method_51469()) {
                continue;
            }
            // Ray test against the entity bounds (widened a little so you don't have to be exact),
            // measuring how far along the look ray each candidate sits: the nearest hit wins.
            class_243 center = entity.method_5829().method_1005();
            class_243 toShop = center.method_1020(eye);
            double along = toShop.method_1026(look);
            // A candidate behind the eye (along ≤ 0) or more than 10 units ahead is never
            // selected, however close it is to the ray.
            if (along <= 0 || along > 10) {
                continue;
            }
            // The distance from the centre to the nearest point on the ray. With a bound of 0.6 by
            // 1.95, the radius is 1.95 / 2 + 0.3 = 1.275, so an offRay of 1.2 counts as a hit.
            double offRay = toShop.method_1020(look.method_1021(along)).method_1033();
            double radius = Math.max(entity.method_17681(), entity.method_17682()) / 2.0 + 0.3;
            // bestDistance starts at Double.MAX_VALUE, so the first hit is always taken. The
            // comparison is strict, so when two shops tie, the one met first in all() stays
            // selected.
            if (offRay <= radius && along < bestDistance) {
                best = shop;
                bestDistance = along;
            }
        }
        if (best == null) {
            throw new SimpleError("Look at a shop, or give its id (see /shopkeeper list).").create();
        }
        return best;
    }

    /** Console always may; players must be allowed to edit the shop. */
    private static boolean mayManage(class_2168 source, Shop shop) {
        // Used by remove and transfer. Edit calls canEdit directly, because it needs a player to
        // open the editor anyway.
        class_3222 player = source.method_44023();
        return player == null || ShopManager.canEdit(player, shop);
    }

    // ----- subcommands ----------------------------------------------------------------------

    private static int help(class_2168 source) {
        // Each line is added only when the source holds the permission node that guards that
        // command in the tree, so nobody sees a command they cannot run. The closing how-to line
        // is always shown.
        StringBuilder text = new StringBuilder(PREFIX + "§eCommands §7(leave out the id to use the shop you look at)");
        if (Perms.has(source, "shopkeepers.command.list")) {
            text.append("\n§f/shopkeeper list §7- your shops");
        }
        if (Perms.has(source, "shopkeepers.command.edit")) {
            text.append("\n§f/shopkeeper edit [id] §7- open the trade editor");
        }
        if (Perms.has(source, "shopkeepers.command.remove")) {
            text.append("\n§f/shopkeeper remove [id] §7- delete a shop");
        }
        if (Perms.has(source, "shopkeepers.command.transfer")) {
            text.append("\n§f/shopkeeper transfer [id] <player> §7- give a shop away");
        }
        if (Perms.has(source, "shopkeepers.command.list.others")) {
            text.append("\n§f/shopkeeper list <player|admin|all>");
        }
        if (Perms.has(source, "shopkeepers.command.give")) {
            text.append("\n§f/shopkeeper give [players] [amount] §7- shop creation items");
        }
        if (Perms.has(source, "shopkeepers.admin")) {
            text.append("\n§f/shopkeeper admin [mob] §7- admin shop (unlimited stock) where you stand");
        }
        if (Perms.has(source, "shopkeepers.command.remote")) {
            text.append("\n§f/shopkeeper remote <id> §7- trade with a shop from anywhere");
        }
        if (Perms.has(source, "shopkeepers.command.tp")) {
            text.append("\n§f/shopkeeper tp <id> §7- teleport to a shop");
        }
        if (Perms.has(source, "shopkeepers.command.reload")) {
            text.append("\n§f/shopkeeper reload §7- reload config/shopkeepers.json");
        }
        text.append("\n§7Make a shop: hold a §aShopkeeper§7 item, right-click a chest you placed, then a block.");
        source.method_9226(() -> class_2561.method_43470(text.toString()), false);
        return 1;
    }

    /**
     * A null filter means the bare form, which needs a player source because it lists the shops
     * owned by that player's id. The keyword tests ignore case and come before the owner-name
     * branch. The owner-name branch also leaves out admin shops and compares ownerName without
     * regard to case. The result is the number of shops listed, so an empty match returns 0.
     */
    private static int list(class_2168 source, String filter) throws CommandSyntaxException {
        List<Shop> shops = new ArrayList<>();
        String heading;
        if (filter == null) {
            UUID self = source.method_9207().method_5667();
            shops.addAll(ShopManager.get().ownedBy(self));
            heading = "Your shops";
        } else if (filter.equalsIgnoreCase("all")) {
            shops.addAll(ShopManager.get().all());
            heading = "All shops";
        } else if (filter.equalsIgnoreCase("admin")) {
            for (Shop shop : ShopManager.get().all()) {
                if (shop.isAdmin()) {
                    shops.add(shop);
                }
            }
            heading = "Admin shops";
        } else {
            for (Shop shop : ShopManager.get().all()) {
                if (!shop.isAdmin() && shop.ownerName.equalsIgnoreCase(filter)) {
                    shops.add(shop);
                }
            }
            // The heading reuses the filter exactly as typed, followed by 's shops.
            heading = filter + "'s shops";
        }

        StringBuilder text = new StringBuilder(PREFIX + "§e" + heading + " §7(" + shops.size() + ")");
        for (Shop shop : shops) {
            class_2338 pos = shop.blockPos();
            // Each line gives the shop's describe() text, its trade count, the world value and the
            // block coordinates x, y and z.
            text.append("\n§f").append(shop.describe()).append(" §7- ").append(shop.trades.size()).append(" trades, ")
                    .append(shop.world.method_29177().method_12832()).append(" ")
                    .append(pos.method_10263()).append(" ").append(pos.method_10264()).append(" ").append(pos.method_10260());
        }
        if (shops.isEmpty()) {
            text.append("\n§7None.");
        }
        // Admin shops have no owner and never show under anyone's own shop list, so say how to
        // find them when listing your own.
        if (filter == null && Perms.has(source, "shopkeepers.command.list.others")) {
            long admin = ShopManager.get().all().stream().filter(Shop::isAdmin).count();
            if (admin > 0) {
                // Picks the verb from the count: 1 gives 1 exists, and 3 gives 3 exist.
                text.append("\n§7Admin shops aren't owned by anyone: ").append(admin)
                        .append(admin == 1 ? " exists" : " exist").append(". See §f/shopkeeper list admin§7.");
            }
        }
        source.method_9226(() -> class_2561.method_43470(text.toString()), false);
        return shops.size();
    }

    /**
     * Unlike remove and transfer, there is no pass for a source without a player: the source must
     * be a player, and canEdit must allow it. A refusal returns 0 with a message instead of
     * throwing.
     */
    private static int edit(class_2168 source, Shop shop) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        if (!ShopManager.canEdit(player, shop)) {
            source.method_9213(class_2561.method_43470("You can't edit that shop."));
            return 0;
        }
        ShopEditorScreenHandler.open(player, shop, true);
        return 1;
    }

    private static int remove(class_2168 source, Shop shop) {
        if (!mayManage(source, shop)) {
            source.method_9213(class_2561.method_43470("You can't remove that shop."));
            return 0;
        }
        // The shop is removed before the creation item is handed back. A manager removing someone
        // else's shop, or the console, gets no item.
        ShopManager.get().removeShop(shop);
        class_3222 player = source.method_44023();
        // Hand back a creation item if the owner removed their own shop.
        if (player != null && !shop.isAdmin() && shop.isOwner(player.method_5667())) {
            player.method_31548().method_7398(CreationItem.create(1));
        }
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aRemoved shop " + shop.describe() + "§a."), true);
        return 1;
    }

    /**
     * The checks run in this order: admin shops are refused first, then management rights, then
     * the case where the target already owns the shop, then the target's shop limit. Each refusal
     * returns 0 before ShopManager.transfer is reached.
     */
    private static int transfer(class_2168 source, Shop shop, class_3222 target) {
        if (shop.isAdmin()) {
            source.method_9213(class_2561.method_43470("Admin shops have no owner."));
            return 0;
        }
        if (!mayManage(source, shop)) {
            source.method_9213(class_2561.method_43470("You can't give away that shop."));
            return 0;
        }
        if (shop.isOwner(target.method_5667())) {
            source.method_9213(class_2561.method_43470(target.method_5477().getString() + " already owns that shop."));
            return 0;
        }
        // The bypass is checked on the source, not the target. The limit is tested against the
        // number of shops the target owns before this transfer.
        if (!Perms.has(source, "shopkeepers.bypass.limit")
                && Perms.atShopLimit(target, ShopManager.get().ownedBy(target.method_5667()).size())) {
            source.method_9213(class_2561.method_43470(target.method_5477().getString() + " already owns the maximum of "
                    + Perms.maxShops(target) + " shops."));
            return 0;
        }
        ShopManager.get().transfer(shop, target);
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aShop " + shop.describe() + "§a now belongs to "
                + target.method_5477().getString() + "."), true);
        // The target gets a personal notice too, since the source's message goes only to the
        // source and whoever that call sends it to.
        target.method_7353(class_2561.method_43470(PREFIX + "§aYou now own shop " + shop.describe() + "§a."), false);
        return 1;
    }

    /**
     * Resolution already guarantees that the shop exists, and the tree has already checked the
     * remote permission; this handler opens trading for the source's player with no further
     * checks.
     */
    private static int remote(class_2168 source, Shop shop) throws CommandSyntaxException {
        ShopInteractions.openTrading(source.method_9207(), shop, true);
        return 1;
    }

    private static int teleport(class_2168 source, Shop shop) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The shop's world is looked up on the server. If that world is not loaded, the handler
        // reports it and returns 0 without moving the player.
        class_3218 world = source.method_9211().method_3847(shop.world);
        if (world == null) {
            source.method_9213(class_2561.method_43470("That shop's world is not loaded."));
            return 0;
        }
        // Stand in front of the shopkeeper, facing it.
        class_243 front = shop.pos.method_1019(class_243.method_1030(0, shop.yaw).method_1021(2.0));
        // Turns the player by 180 degrees from the shop's yaw, so that a shop at yaw 90 leaves the
        // player at yaw 270, and levels the pitch at 0. The flag set is empty.
        player.method_48105(world, front.field_1352, front.field_1351, front.field_1350, Set.of(), shop.yaw + 180f, 0f, false);
        return 1;
    }

    /**
     * Amount is limited to 1 to 64 by its argument, and every target receives a single item built
     * with that amount. With no targets given, the only target is the source's own player.
     */
    private static int give(class_2168 source, Collection<class_3222> targets, int amount) {
        for (class_3222 target : targets) {
            target.method_31548().method_7398(CreationItem.create(amount));
        }
        // Plurals are chosen separately for the amount and the player count; an amount of 1 given
        // to 3 players reads as 1 item to 3 players.
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aGave " + amount + " shop creation item"
                + (amount == 1 ? "" : "s") + " to " + targets.size() + " player" + (targets.size() == 1 ? "" : "s") + "."), true);
        return targets.size();
    }

    private static int createAdmin(class_2168 source, class_2960 mob) {
        // When no mob is given, this takes the first entry of the configured list, which must then
        // contain at least one entry. A string that cannot be parsed gives null, and the check
        // below reports it.
        class_2960 type = mob != null ? mob : class_2960.method_12829(ShopConfig.get().allowedEntityTypes.getFirst());
        // The type must both parse and exist in the registry. The error shows the raw config
        // string when no mob was given, so a bad config entry is visible.
        if (type == null || !class_7923.field_41177.method_10250(type)) {
            source.method_9213(class_2561.method_43470("Unknown mob: "
                    + (mob != null ? mob : ShopConfig.get().allowedEntityTypes.getFirst())));
            return 0;
        }
        class_2338 block = class_2338.method_49638(source.method_9222());
        // Centres the shop on the block the source stands in, keeping its lower y: block (10, 64,
        // -3) gives (10.5, 64, -2.5).
        class_243 pos = new class_243(block.method_10263() + 0.5, block.method_10264(), block.method_10260() + 0.5);
        // Admin shops are created with a null owner, which is why transfer refuses them and owner
        // listings leave them out.
        Shop shop = ShopManager.get().createShop(Shop.Kind.ADMIN, null, source.method_9225(), pos,
                source.method_9210().field_1342, type, null);

        class_3222 player = source.method_44023();
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aCreated admin shop " + shop.describe() + "§a."
                + (player != null ? " Step aside and set up its trades." : "")), true);
        // Only a player source gets the trade editor; the console gets the message alone, without
        // the hint to step aside.
        if (player != null) {
            ShopEditorScreenHandler.open(player, shop, true);
        }
        return 1;
    }

    private static int reload(class_2168 source) {
        // Reloading changes what later commands read through ShopConfig.get(), including the mob
        // suggestions and the default mob for admin.
        ShopConfig.load();
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aConfig reloaded."), true);
        return 1;
    }

    /** A plain message error for when a command target cannot be resolved. */
    private record SimpleError(String message) {

        /**
         * Builds a new exception type on each call and returns its exception; the callers throw
         * it, and Brigadier shows the message as the command's error.
         */
        CommandSyntaxException create() {
            return new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
        }
    }
}
