/*
 * Registers the shopkeeper command tree and a shopkeepers alias with a Brigadier dispatcher, and
 * carries out each subcommand through ShopManager. Subcommands that act on one shop get it in one
 * of two ways: byId reads the id argument, and looked finds the shop entity the player is aiming
 * at. The chosen Shop then goes to a handler, which checks edit or manage rights before it acts.
 * Perms nodes gate each branch of the tree and also decide which lines help prints. A failed
 * lookup throws a CommandSyntaxException; a failed check sends error text and returns 0.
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

public final class ShopCommand {
    /**
     * Chat prefix made of § formatting codes; every message to the sender or the target of a
     * transfer starts with it.
     */
    private static final String PREFIX = "§8[§aShopkeepers§8] §r";

    /**
     * Calls ShopConfig.get() on each suggestion request, so after a reload the new
     * allowedEntityTypes list shows up without registering the command again.
     */
    private static final SuggestionProvider<class_2168> ENTITY_TYPES = (ctx, builder) ->
            class_2172.method_9265(ShopConfig.get().allowedEntityTypes, builder);

    /**
     * Suggestions for the list owner argument: the two reserved words that list handles itself,
     * then the names from method_3858.
     */
    private static final SuggestionProvider<class_2168> LIST_TARGETS = (ctx, builder) -> {
        List<String> names = new ArrayList<>(List.of("admin", "all"));
        // List.of rejects null elements, so a null entry in the returned array would throw here.
        names.addAll(List.of(ctx.getSource().method_9211().method_3858()));
        return class_2172.method_9265(names, builder);
    };

    private ShopCommand() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher,
                                class_7157 access,
                                class_2170.class_5364 environment) {
        // Each requires node hides its whole branch from sources without that permission. The
        // owner argument under list has a second node of its own, so a player with only the basic
        // list permission can run list with no argument.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("shopkeeper")
                .executes(ctx -> help(ctx.getSource()))
                .then(class_2170.method_9247("help")
                        .executes(ctx -> help(ctx.getSource())))
                .then(class_2170.method_9247("list")
                        .requires(Perms.require("shopkeepers.command.list"))
                        .executes(ctx -> list(ctx.getSource(), null))
                        .then(class_2170.method_9244("owner", StringArgumentType.word())
                                .requires(Perms.require("shopkeepers.command.list.others"))
                                .suggests(LIST_TARGETS)
                                .executes(ctx -> list(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "owner")))))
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
                                                IntegerArgumentType.getInteger(ctx, "amount"))))))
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

        // The root node has to be registered first: the alias below looks it up by name with
        // getChild.
        dispatcher.register(root);
        // The redirect only sends arguments on to the shopkeeper node. The alias's own executes
        // handles a bare call that has no subcommand.
        dispatcher.register(class_2170.method_9247("shopkeepers")
                .executes(ctx -> help(ctx.getSource()))
                .redirect(dispatcher.getRoot().getChild("shopkeeper")));
    }

    // --- lookups ---

    private static Shop byId(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        // The argument is declared with a minimum of 1, so zero and negative ids fail to parse and
        // never reach this lookup.
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Shop shop = ShopManager.get().getShop(id);
        if (shop == null) {
            throw new SimpleError("There is no shop #" + id + ".").create();
        }
        return shop;
    }

    /**
     * Picks the shop entity nearest along the player's line of sight. It projects the vector from
     * the eye to the centre of each entity's box onto the look vector, then measures how far that
     * centre lies off the ray.
     */
    private static Shop looked(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720();
        Shop best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Shop shop : ShopManager.get().all()) {
            class_1297 entity = shop.entity;
            // Skips shops with no entity, entities for which method_31481 is true, and entities
            // whose method_37908 is not the same object as the player's.
            if (entity == null || entity.method_31481() || entity.method_37908() != player.method_37908()) {
                continue;
            }
            class_243 center = entity.method_5829().method_1005();
            class_243 toShop = center.method_1020(eye);
            double along = toShop.method_1026(look);
            // Only entities in front of the eye count, and only when the projection along the look
            // vector is at most 10.
            if (along <= 0 || along > 10) {
                continue;
            }
            // Perpendicular distance: subtract look scaled by the projection from toShop, then
            // take the length of what is left.
            double offRay = toShop.method_1020(look.method_1021(along)).method_1033();
            // Hit radius is half the larger of the entity's two size values plus 0.3 of slack. For
            // sizes 0.6 and 1.95 it is 0.975 + 0.3 = 1.275.
            double radius = Math.max(entity.method_17681(), entity.method_17682()) / 2.0 + 0.3;
            // The strict less-than means that when two shops tie on distance, the one met first in
            // ShopManager's iteration order wins.
            if (offRay <= radius && along < bestDistance) {
                bestDistance = along;
                best = shop;
            }
        }
        if (best == null) {
            throw new SimpleError("Look at a shop, or give its id (see /shopkeeper list).").create();
        }
        return best;
    }

    /**
     * Sources with no player behind them, where method_44023 returns null, may manage any shop.
     * Players are held to ShopManager.canEdit.
     */
    private static boolean mayManage(class_2168 source, Shop shop) {
        class_3222 player = source.method_44023();
        if (player != null) {
            return ShopManager.canEdit(player, shop);
        }
        return true;
    }

    // --- commands ---

    private static int help(class_2168 source) {
        // Each line is added only if the sender has the node that gates that branch, so the list
        // matches what the sender can run. The closing how-to line is always added.
        StringBuilder text = new StringBuilder(PREFIX)
                .append("§eCommands §7(leave out the id to use the shop you look at)");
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
     * A null filter lists the caller's own shops by UUID. The words all and admin are checked
     * case-insensitively before any name, so they win over a player name spelled the same way.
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
            for (Shop shop : ShopManager.get().all())
                if (shop.isAdmin()) shops.add(shop);
            heading = "Admin shops";
        } else {
            for (Shop shop : ShopManager.get().all()) {
                // Name matching ignores case against the stored ownerName and skips admin shops,
                // whose owner is not a player.
                if (!shop.isAdmin() && shop.ownerName.equalsIgnoreCase(filter)) {
                    shops.add(shop);
                }
            }
            // The heading repeats the filter exactly as typed. It is not replaced by the stored
            // ownerName's spelling.
            heading = filter + "'s shops";
        }
        StringBuilder text = new StringBuilder(PREFIX).append("§e").append(heading)
                .append(" §7(").append(shops.size()).append(")");
        for (Shop shop : shops) {
            class_2338 pos = shop.blockPos();
            text.append("\n§f").append(shop.describe())
                    .append(" §7- ").append(shop.trades.size()).append(" trades, ")
                    .append(shop.world.method_29177().method_12832()).append(" ")
                    .append(pos.method_10263()).append(" ").append(pos.method_10264()).append(" ").append(pos.method_10260());
        }
        if (shops.isEmpty()) {
            text.append("\n§7None.");
        }
        // Only a caller's own listing, by someone who may list other owners, gets a pointer to
        // admin shops. With one admin shop it reads "1 exists", with three "3 exist".
        if (filter == null && Perms.has(source, "shopkeepers.command.list.others")) {
            long admin = ShopManager.get().all().stream().filter(Shop::isAdmin).count();
            if (admin > 0) {
                text.append("\n§7Admin shops aren't owned by anyone: ").append(admin)
                        .append(admin == 1 ? " exists" : " exist").append(". See §f/shopkeeper list admin§7.");
            }
        }
        source.method_9226(() -> class_2561.method_43470(text.toString()), false);
        // The result is the number of shops listed, so an empty listing gives 0 as the command
        // result.
        return shops.size();
    }

    /**
     * Checks with ShopManager.canEdit directly, not with mayManage, because the editor screen has
     * to be opened for a player.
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
        // The shop is removed before the refund check. isOwner is then read from the same Shop
        // object, which still holds the owner it had before removal.
        ShopManager.get().removeShop(shop);
        class_3222 player = source.method_44023();
        // Only a player who owned the removed player shop gets one creation item back. Admin shops
        // and removals by a console or by other managers give nothing.
        if (player != null
                && !shop.isAdmin() && shop.isOwner(player.method_5667())) {
            player.method_31548().method_7398(CreationItem.create(1));
        }
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aRemoved shop " + shop.describe() + "§a."), true);
        return 1;
    }

    private static int transfer(class_2168 source, Shop shop, class_3222 target) {
        // Checks run in this order: admin shop, caller's right to manage, target already the
        // owner, then the target's shop limit. The first one that fails decides the error text.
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
        // The bypass node is checked on the caller, not on the target. The limit is measured
        // against how many shops the target owns right now.
        if (!Perms.has(source, "shopkeepers.bypass.limit")
                && Perms.atShopLimit(target, ShopManager.get().ownedBy(target.method_5667()).size())) {
            source.method_9213(class_2561.method_43470(target.method_5477().getString()
                    + " already owns the maximum of " + Perms.maxShops(target) + " shops."));
            return 0;
        }
        ShopManager.get().transfer(shop, target);
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aShop " + shop.describe()
                + "§a now belongs to " + target.method_5477().getString() + "."), true);
        // After the transfer the new owner is told separately, because the feedback above goes to
        // the caller's source.
        target.method_7353(class_2561.method_43470(PREFIX + "§aYou now own shop " + shop.describe() + "§a."), false);
        return 1;
    }

    private static int remote(class_2168 source, Shop shop) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // No distance or manage check is made here; any holder of the remote node can open any
        // shop's trading by id.
        ShopInteractions.openTrading(player, shop, true);
        return 1;
    }

    private static int teleport(class_2168 source, Shop shop) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The shop's stored world key is resolved through the server. A null result stops the
        // teleport before any move.
        class_3218 world = source.method_9211().method_3847(shop.world);
        if (world == null) {
            source.method_9213(class_2561.method_43470("That shop's world is not loaded."));
            return 0;
        }
        // two blocks in front of the shop, facing it
        class_243 front = shop.pos.method_1019(class_243.method_1030(0.0F, shop.yaw).method_1021(2.0));
        // Pitch is 0, and the yaw is the shop's yaw turned by 180 degrees. A shop at yaw 90 gives
        // the player a yaw of 270.
        player.method_48105(world, front.field_1352, front.field_1351, front.field_1350, Set.of(), shop.yaw + 180F, 0F);
        return 1;
    }

    /**
     * Every target gets one stack of the given size, from 1 to 64 as the argument allows. The
     * result is the number of targets, not the number of items.
     */
    private static int give(class_2168 source, Collection<class_3222> targets, int amount) {
        for (class_3222 target : targets) {
            target.method_31548().method_7398(CreationItem.create(amount));
        }
        // Plurals follow each count: amount 1 with three targets gives "Gave 1 shop creation item
        // to 3 players."
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aGave " + amount + " shop creation item"
                + (amount == 1 ? "" : "s") + " to " + targets.size() + " player"
                + (targets.size() == 1 ? "" : "s") + "."), true);
        return targets.size();
    }

    private static int createAdmin(class_2168 source, class_2960 mob) {
        // With no mob argument, the first configured entity type is used. On an empty
        // allowedEntityTypes list, getFirst throws.
        class_2960 mobId = mob != null
                ? mob
                : class_2960.method_12829(ShopConfig.get().allowedEntityTypes.getFirst());
        // The id is rejected if it parsed to null or if method_10250 on field_41177 is false for
        // it. The error then shows the argument, or the raw config string when none was given.
        if (mobId == null || !class_7923.field_41177.method_10250(mobId)) {
            source.method_9213(class_2561.method_43470("Unknown mob: "
                    + (mob != null ? mob : ShopConfig.get().allowedEntityTypes.getFirst())));
            return 0;
        }
        // The shop stands centred on the source's block in x and z, at the block's floor height.
        // Block (10, 64, -4) gives (10.5, 64, -3.5).
        class_2338 block = class_2338.method_49638(source.method_9222());
        class_243 pos = new class_243(block.method_10263() + 0.5, block.method_10264(), block.method_10260() + 0.5);
        // Admin shops are created with a null owner, and their yaw is taken from field_1342 of
        // method_9210.
        Shop shop = ShopManager.get().createShop(Shop.Kind.ADMIN, null, source.method_9225(), pos,
                source.method_9210().field_1342, mobId, null);
        class_3222 player = source.method_44023();
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aCreated admin shop " + shop.describe() + "§a."
                + (player != null ? " Step aside and set up its trades." : "")), true);
        // The editor opens only for player sources; a console gets the message without the player
        // hint.
        if (player != null) {
            ShopEditorScreenHandler.open(player, shop, true);
        }
        return 1;
    }

    private static int reload(class_2168 source) {
        // Reloads the config only. Shops that already exist are not touched here; the mob
        // suggestions read the new list on their next use.
        ShopConfig.load();
        source.method_9226(() -> class_2561.method_43470(PREFIX + "§aConfig reloaded."), true);
        return 1;
    }

    /** A command error that is safe to show to the player. */
    private record SimpleError(String message) {
        /**
         * Builds a new exception type on each call, holding the message as plain literal text, so
         * it can be thrown anywhere Brigadier expects a syntax error.
         */
        CommandSyntaxException create() {
            return new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
        }
    }
}
