package com.ixrerel.shopkeepers.command;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.gui.ShopEditorScreenHandler;
import com.ixrerel.shopkeepers.gui.VillagerTradeEditor;
import com.ixrerel.shopkeepers.listener.ShopInteractions;
import com.ixrerel.shopkeepers.log.PurchaseLog;
import com.ixrerel.shopkeepers.shop.CreationItem;
import com.ixrerel.shopkeepers.shop.InactiveShops;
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

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The "/shopkeeper" command (alias "/shopkeepers").
 */
public final class ShopCommand
{
    /**
     * Read on every call, so a reload of the messages takes effect at once.
     */
    private static String prefix() {return Messages.get("prefix");}

    private static Component feedback(String key, Object... args)
    {
        return Component.literal(prefix() + Messages.get(key, args));
    }

    /**
     * Entity types a shopkeeper could be summoned as, for tab-completion.
     */
    private static final SuggestionProvider<CommandSourceStack> ENTITY_TYPES = (ctx, builder) ->
            SharedSuggestionProvider.suggest(ShopConfig.get().allowedEntityTypes, builder);

    /**
     * What "/shopkeeper list" can be asked for: the sentinels, then the online players.
     */
    private static final SuggestionProvider<CommandSourceStack> LIST_TARGETS = (ctx, builder) ->
    {
        // List.of is immutable, so the names go into an ArrayList. The sentinels come before the
        // player names.
        List<String> names = new java.util.ArrayList<>(List.of("admin", "all"));
        names.addAll(List.of(ctx.getSource().getServer().getPlayerNames()));
        return SharedSuggestionProvider.suggest(names, builder);
    };

    /**
     * How many purchases {@code /shopkeeper history} shows per page; more can be paged {@code /shopkeeper history <id> <page>}.
     */
    private static final int HISTORY_PAGE = 10;

    private ShopCommand()
    {
    }

    /**
     * Registers {@code /shopkeeper} -- and {@code /shopkeepers} -- with its subcommands.
     *
     * <p>Each subcommand is gated by its permission through a {@code requires} clause, so one the caller may not use is hidden from them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext access,
                                Commands.CommandSelection environment)
    {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("shopkeeper")
            .executes(ctx -> help(ctx.getSource())) // bare "/shopkeeper" runs the same as "/shopkeeper help"
            .then(Commands.literal("help")
                .executes(ctx -> help(ctx.getSource())))
            .then(Commands.literal("list")
                .requires(Perms.require(Perms.LIST))
                .executes(ctx -> list(ctx.getSource(), null))
                .then(Commands.argument("owner", StringArgumentType.word())
                    .requires(Perms.require(Perms.LIST_OTHERS))
                    .suggests(LIST_TARGETS)
                    .executes(ctx -> list(ctx.getSource(), StringArgumentType.getString(ctx, "owner")))))
            .then(Commands.literal("edit")
                .requires(Perms.require(Perms.EDIT))
                .executes(ctx -> edit(ctx.getSource(), looked(ctx)))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> edit(ctx.getSource(), byId(ctx)))))
            .then(Commands.literal("remove")
                .requires(Perms.require(Perms.REMOVE))
                .executes(ctx -> remove(ctx.getSource(), looked(ctx)))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> remove(ctx.getSource(), byId(ctx)))))
            .then(Commands.literal("transfer")
                .requires(Perms.require(Perms.TRANSFER)) // hand a shop to another player
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> transfer(ctx.getSource(), looked(ctx), EntityArgument.getPlayer(ctx, "player"))))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> transfer(ctx.getSource(), byId(ctx), EntityArgument.getPlayer(ctx, "player"))))))
            .then(Commands.literal("history")
                .requires(Perms.require(Perms.HISTORY)) // who bought what from a shop
                .executes(ctx -> history(ctx.getSource(), looked(ctx), 1))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> history(ctx.getSource(), byId(ctx), 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> history(ctx.getSource(), byId(ctx), IntegerArgumentType.getInteger(ctx, "page"))))))
            .then(Commands.literal("remote")
                .requires(Perms.require(Perms.REMOTE)) // trade from anywhere, without walking over
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> remote(ctx.getSource(), byId(ctx)))))
            .then(Commands.literal("tp")
                .requires(Perms.require(Perms.TP))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> teleport(ctx.getSource(), byId(ctx)))))
            .then(Commands.literal("give")
                .requires(Perms.require(Perms.GIVE))
                .executes(ctx -> give(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), 1))
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(ctx -> give(
                        ctx.getSource(),
                        EntityArgument.getPlayers(ctx, "targets"),
                        1))
                    .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                        .executes(ctx -> give(
                            ctx.getSource(),
                            EntityArgument.getPlayers(ctx, "targets"),
                            IntegerArgumentType.getInteger(ctx, "amount"))))))
            .then(Commands.literal("admin")
                .requires(Perms.require(Perms.ADMIN))
                .executes(ctx -> createAdmin(ctx.getSource(), null))
                .then(Commands.argument("mob", IdentifierArgument.id())
                    .suggests(ENTITY_TYPES)
                    .executes(ctx -> createAdmin(ctx.getSource(), IdentifierArgument.getId(ctx, "mob")))))
            .then(Commands.literal("editvillager")
                .requires(Perms.require(Perms.EDIT_VILLAGER))
                .executes(ctx -> editVillager(ctx.getSource())))
            .then(Commands.literal("inactive")
                .requires(Perms.require(Perms.INACTIVE))
                .executes(ctx -> inactive(ctx.getSource(), -1))
                .then(Commands.argument("days", IntegerArgumentType.integer(1))
                    .executes(ctx -> inactive(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "days")))))
            .then(Commands.literal("reload")
                .requires(Perms.require(Perms.RELOAD))
                .executes(ctx -> reload(ctx.getSource())));

        // This must be registered before the alias below, which looks up the "shopkeeper" child of
        // the root and would get null otherwise.
        dispatcher.register(root);
        // The alias is a redirect to the "shopkeeper" node, so its subcommands and their requires
        // clauses are the same nodes. A redirect alone does not run anything for the bare alias,
        // so it needs its own executes to show help.
        dispatcher.register(Commands.literal("shopkeepers")
            .executes(ctx -> help(ctx.getSource()))
            .redirect(dispatcher.getRoot().getChild("shopkeeper")));
    }

    // --- targeting ---------------------------------------------------------------

    /** The shop numbered {@code id}, or an error if there is none. */
    private static Shop byId(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
    {
        int id = IntegerArgumentType.getInteger(ctx, "id");
        Shop shop = ShopManager.get().getShop(id);
        if (shop == null) {throw new SimpleError(Messages.get("command.no_such_shop", "id", id)).create();}
        return shop;
    }

    /**
     * The shop the player is looking at -- the closest one along their line of sight within reach, not merely the nearest one.
     */
    private static Shop looked(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException
    {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        final double REACH = 10.0;

        Shop best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Shop shop : ShopManager.get().all())
        {
            net.minecraft.world.entity.Entity entity = shop.entity;
            if (entity == null || entity.isRemoved() || entity.level() != player.level()) {continue;}

            // Distance along the view ray to the centre of the entity's bounding box.
            Vec3 center = entity.getBoundingBox().getCenter();
            Vec3 toShop = center.subtract(eye);
            double along = toShop.dot(look);
            // Entities behind the eye (along <= 0) or farther than REACH along the ray are
            // skipped. The look vector is unit length, so along is in blocks.
            if (along <= 0.0 || along > REACH) {continue;}

            // Perpendicular distance from the entity centre to the view ray. Example: eye at the
            // origin looking along +Z, centre at (0.5, 1, 4): along is 4 and offRay is about 1.12.
            double offRay = toShop.subtract(look.scale(along)).length();

            // Within the hitbox, plus a small margin.
            double radius = Math.max(entity.getBbWidth(), entity.getBbHeight()) / 2.0 + 0.3;
            // The radius is half the larger of width and height, plus 0.3. A villager-sized box of
            // 0.6 by 1.95 gives 1.275, so the 1.12 example above counts as a hit. Among hits, the
            // one nearest along the ray wins.
            if (offRay <= radius && along < bestDistance) {best = shop; bestDistance = along;}
        }

        // A sign shop is found by the block under the crosshair, if that is nearer than any entity shop.
        HitResult hit = player.pick(REACH, 0.0F, false);
        // pick also returns a BlockHitResult of type MISS when nothing is hit, so the type must be
        // checked. Fluids are not picked.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK)
        {
            Shop sign = ShopManager.get().signShopAt(player.level(), blockHit.getBlockPos());
            // The hit point's distance is compared with the best entity shop's distance along the
            // ray. With no entity shop, bestDistance is still Double.MAX_VALUE, so any sign shop
            // under the crosshair wins.
            if (sign != null && hit.getLocation().distanceTo(eye) < bestDistance) {best = sign;}
        }

        // Thrown as a CommandSyntaxException, so brigadier reports the message as the command's
        // failure.
        if (best == null) {throw new SimpleError(Messages.get("command.look_at_shop")).create();}
        return best;
    }

    /**
     * Whether the caller may manage {@code shop} -- the console always may, a player if {@link ShopManager#canEdit} allows it.
     */
    private static boolean mayManage(CommandSourceStack source, Shop shop)
    {
        ServerPlayer player = source.getPlayer();
        // A source without a player, such as the console or a command block, may manage every
        // shop.
        if (player == null) {return true;} // console / command block
        return ShopManager.canEdit(player, shop);
    }

    // --- subcommands -------------------------------------------------------------

    private static int help(CommandSourceStack source)
    {
        StringBuilder text = new StringBuilder(prefix() + Messages.get("help.title"));
        if (Perms.has(source, Perms.LIST)) {text.append('\n').append(Messages.get("help.list"));}
        if (Perms.has(source, Perms.EDIT)) {text.append('\n').append(Messages.get("help.edit"));}
        if (Perms.has(source, Perms.REMOVE)) {text.append('\n').append(Messages.get("help.remove"));}
        if (Perms.has(source, Perms.TRANSFER)) {text.append('\n').append(Messages.get("help.transfer"));}
        if (Perms.has(source, Perms.HISTORY)) {text.append('\n').append(Messages.get("help.history"));}
        if (Perms.has(source, Perms.LIST_OTHERS)) {text.append('\n').append(Messages.get("help.list_others"));}
        if (Perms.has(source, Perms.GIVE)) {text.append('\n').append(Messages.get("help.give"));}
        if (Perms.has(source, Perms.ADMIN)) {text.append('\n').append(Messages.get("help.admin"));}
        if (Perms.has(source, Perms.REMOTE)) {text.append('\n').append(Messages.get("help.remote"));}
        if (Perms.has(source, Perms.TP)) {text.append('\n').append(Messages.get("help.tp"));}
        if (Perms.has(source, Perms.EDIT_VILLAGER)) {text.append('\n').append(Messages.get("help.editvillager"));}
        if (Perms.has(source, Perms.INACTIVE)) {text.append('\n').append(Messages.get("help.inactive"));}
        if (Perms.has(source, Perms.RELOAD)) {text.append('\n').append(Messages.get("help.reload"));}
        // The "make a shop" line depends on whether sign shops are allowed.
        text.append('\n').append(Messages.get(ShopConfig.get().allowSignShops ? "help.make_shop_signs" : "help.make_shop"));
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        return 1;
    }

    /**
     * {@code /shopkeeper list [owner]} -- {@code owner} is a player name, or one of the sentinels {@code admin} and {@code all}; the argument needs
     * {@code shopkeepers.command.list.others}. Left off, it is the caller's own shops.
     */
    private static int list(CommandSourceStack source, String filter) throws CommandSyntaxException
    {
        List<Shop> shops = new java.util.ArrayList<>();
        String heading;
        if (filter == null)
        {
            // With no owner argument the list is "yours", so a console caller gets an error here
            // instead of a list.
            java.util.UUID self = source.getPlayerOrException().getUUID();
            shops.addAll(ShopManager.get().ownedBy(self));
            heading = Messages.get("list.yours");
        }
        else if (filter.equalsIgnoreCase("all"))
        {
            shops.addAll(ShopManager.get().all());
            heading = Messages.get("list.all");
        }
        else if (filter.equalsIgnoreCase("admin"))
        {
            for (Shop shop : ShopManager.get().all()) {if (shop.isAdmin()) {shops.add(shop);}}
            heading = Messages.get("list.admin");
        }
        else
        {
            // The sentinels are tested first, so a player literally named "admin" or "all" cannot
            // be listed by name. The name match ignores case.
            for (Shop shop : ShopManager.get().all())
            {
                // Admin shops are skipped before ownerName is read, so the comparison only touches
                // player shops.
                if (!shop.isAdmin() && shop.ownerName.equalsIgnoreCase(filter)) {shops.add(shop);}
            }
            heading = Messages.get("list.player", "player", filter);
        }

        StringBuilder text = new StringBuilder(prefix()
            + Messages.get("list.heading", "heading", heading, "count", shops.size()));
        for (Shop shop : shops)
        {
            BlockPos pos = shop.blockPos();
            text.append('\n').append(
                Messages.get("list.entry", "shop", shop.describe(), "trades", shop.trades.size(),
                    "world", shop.world.identifier().getPath(), "x", pos.getX(), "y", pos.getY(), "z", pos.getZ()));
        }
        if (shops.isEmpty()) {text.append('\n').append(Messages.get("list.none"));}
        // Listing your own shops, with permission to list others: point out the admin shops that exist.
        if (filter == null && Perms.has(source, Perms.LIST_OTHERS))
        {
            long admin = ShopManager.get().all().stream().filter(Shop::isAdmin).count();
            // Singular or plural message by count. Example: 1 admin shop uses list.admin_hint_one,
            // 3 use list.admin_hint.
            if (admin > 0) {text.append('\n').append(Messages.get(admin == 1 ? "list.admin_hint_one" : "list.admin_hint", "count", admin));}
        }
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        // The result is the number of shops listed, 0 when none matched.
        return shops.size();
    }

    private static int edit(CommandSourceStack source, Shop shop) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        if (!ShopManager.canEdit(player, shop)) {source.sendFailure(Messages.text("command.cant_edit")); return 0;}
        ShopEditorScreenHandler.open(player, shop, true);
        return 1;
    }

    private static int remove(CommandSourceStack source, Shop shop)
    {
        if (!mayManage(source, shop)) {source.sendFailure(Messages.text("command.cant_remove")); return 0;}

        // False means the shop was already gone. That is reported as a failure, and no creation
        // item is handed back.
        if (!ShopManager.get().removeShop(shop))
        {
            source.sendFailure(Messages.text("command.already_removed"));
            return 0;
        }

        // Hand the creation item back -- but only to a player removing their own shop.
        ServerPlayer player = source.getPlayer();
        // Admin shops, console removals and removals of another player's shop give nothing back.
        // At most one item is returned per removed shop.
        if (player != null && !shop.isAdmin() && shop.isOwner(player.getUUID()))
        {
            Compat.giveBack(player.getInventory(), CreationItem.create(1));
        }

        source.sendSuccess(() -> feedback("command.removed", "shop", shop.describe()), true);
        return 1;
    }

    /**
     * {@code /shopkeeper transfer [id] <player>} -- hand a shop to another player.
     *
     * <p>Admin shops have no owner and cannot be transferred. The target's shop limit applies unless the caller has {@code shopkeepers.bypass.limit}.
     */
    private static int transfer(CommandSourceStack source, Shop shop, ServerPlayer target)
    {
        // An admin shop has no owner to hand over.
        if (shop.isAdmin())
        {
            source.sendFailure(Messages.text("command.admin_no_owner"));
            return 0;
        }

        if (!mayManage(source, shop))
        {
            source.sendFailure(Messages.text("command.cant_transfer"));
            return 0;
        }

        String name = target.getName().getString();
        if (shop.isOwner(target.getUUID()))
        {
            source.sendFailure(Messages.text("command.already_owner", "player", name));
            return 0;
        }

        // A transfer must not take the target past their shop limit.
        if (!Perms.has(source, Perms.BYPASS_LIMIT)
            && Perms.atShopLimit(target, ShopManager.get().ownedBy(target.getUUID()).size()))
        {
            source.sendFailure(Messages.text("command.target_limit", "player", name, "max", Perms.maxShops(target)));
            return 0;
        }

        // Reached only after the limit check. shopkeepers.bypass.limit is checked on the caller,
        // not the target, so a caller holding it can move a target past their limit.
        ShopManager.get().transfer(shop, target);

        source.sendSuccess(() -> feedback("command.transferred", "shop", shop.describe(), "player", name), true);
        target.sendSystemMessage(feedback("command.you_own", "shop", shop.describe()));
        return 1;
    }

    /**
     * {@code /shopkeeper history [id] [page]} -- who bought what from a shop.
     *
     * <p>Without {@code shopkeepers.command.history.others} only the caller's own (non-admin) shops can be read. The log is read asynchronously and the
     * result is sent from the server thread.
     */
    private static int history(CommandSourceStack source, Shop shop, int page)
    {
        ServerPlayer player = source.getPlayer();
        // Only a player can own a shop, so the console always needs
        // shopkeepers.command.history.others.
        boolean own = player != null && !shop.isAdmin() && shop.isOwner(player.getUUID());
        if (!own && !Perms.has(source, Perms.HISTORY_OTHERS))
        {
            source.sendFailure(Messages.text("history.own_only"));
            return 0;
        }

        // Tell the caller that purchases are currently not being logged.
        if (!ShopConfig.get().logPurchases)
        {
            // This is only a notice. The history below is still read, since entries logged earlier
            // may exist.
            source.sendSuccess(() -> feedback("history.logging_off"), false);
        }

        net.minecraft.server.MinecraftServer server = source.getServer();
        // The callback may run off the server thread. server.execute moves the message building
        // and sending back onto it.
        PurchaseLog.history(shop.id, page, HISTORY_PAGE, result -> server.execute(() ->
        {
            StringBuilder text = new StringBuilder(prefix() + Messages.get(
                "history.heading", "shop", shop.describe(), "page", result.page(),
                "pages", result.pages(), "total", result.total()));

            if (result.entries().isEmpty())
            {
                // A shop that has not sold anything says so; a page beyond the end says that page is empty.
                text.append('\n').append(Messages.get(result.total() == 0 ? "history.none" : "history.none_on_page"));
            }
            for (PurchaseLog.Entry entry : result.entries())
            {
                text.append('\n').append(Messages.get(
                    "history.entry", "time", entry.time(), "buyer", entry.buyer(),
                    "got", entry.got(), "paid", entry.paid()));
            }
            // The "next page" hint appears only while pages remain, so the last page and empty
            // pages past the end show none.
            if (result.page() < result.pages())
            {
                text.append('\n').append(Messages.get("history.next", "id", shop.id, "page", result.page() + 1));
            }
            source.sendSuccess(() -> Component.literal(text.toString()), false);
        }));
        // Returns before the log has been read, so the result is 1 whatever the history holds.
        return 1;
    }

    /**
     * {@code /shopkeeper remote <id>} -- open a shop's trading screen from anywhere.
     */
    private static int remote(CommandSourceStack source, Shop shop) throws CommandSyntaxException
    {
        ShopInteractions.openTrading(source.getPlayerOrException(), shop, true);
        return 1;
    }

    /**
     * {@code /shopkeeper tp <id>} -- teleport to a shop.
     */
    private static int teleport(CommandSourceStack source, Shop shop) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // Null when the shop's dimension is not loaded. The player is then not moved.
        ServerLevel world = source.getServer().getLevel(shop.world);
        if (world == null) {source.sendFailure(Messages.text("command.world_not_loaded")); return 0;}

        // Two blocks in front of the shop, facing it.
        Vec3 front = shop.pos.add(Vec3.directionFromRotation(0.0F, shop.yaw).scale(2.0));
        // directionFromRotation(0, yaw) is a horizontal unit vector. Example: a shop at (10, 64,
        // 10) with yaw 0 faces +Z, so the player lands at (10, 64, 12) with yaw 180, facing back
        // at it. The empty flag set makes every coordinate absolute, and pitch 0 looks level.
        player.teleportTo(world, front.x, front.y, front.z,
            java.util.Set.of(), shop.yaw + 180.0F, 0.0F, false);
        return 1;
    }

    private static int give(CommandSourceStack source, Collection<ServerPlayer> targets, int amount)
    {
        for (ServerPlayer target : targets)
        {
            // Each target receives amount items, so 5 items to 3 players hands out 15 in all.
            Compat.giveBack(target.getInventory(), CreationItem.create(amount));
        }
        // The key is picked by both counts. Example: amount 5 with 3 targets gives
        // command.gave_many_many. The explicit-target form cannot match zero players, because
        // EntityArgument.getPlayers fails first.
        String key = amount == 1
            ? (targets.size() == 1 ? "command.gave_one_one" : "command.gave_one_many")
            : (targets.size() == 1 ? "command.gave_many_one" : "command.gave_many_many");
        source.sendSuccess(() -> feedback(key, "amount", amount, "players", targets.size()), true);
        return targets.size();
    }

    /** Summon an admin shop at the caller's feet as {@code mob} (defaulting to the first allowed entity type), then open its editor. */
    private static int createAdmin(CommandSourceStack source, Identifier mob)
    {
        // Without a mob argument the first configured entity type is used. An empty
        // allowedEntityTypes list makes getFirst throw. tryParse returns null for a malformed
        // name, which is caught below.
        Identifier type = mob != null ? mob : Identifier.tryParse(ShopConfig.get().allowedEntityTypes.getFirst());
        if (type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(type))
        {
            source.sendFailure(Messages.text("command.unknown_mob", "mob",
                mob != null ? String.valueOf(mob) : ShopConfig.get().allowedEntityTypes.getFirst()));
            return 0;
        }

        // Stand the shopkeeper on the block you are standing on, facing your way.
        BlockPos block = BlockPos.containing(source.getPosition());
        // The position is floored to the block and then centred on it. Example: standing at (12.7,
        // 64.2, -3.4) gives block (12, 64, -4) and position (12.5, 64.0, -3.5).
        Vec3 pos = new Vec3(block.getX() + 0.5, block.getY(), block.getZ() + 0.5);
        // The y of getRotation is the yaw. An admin shop is created with no owner.
        Shop shop = ShopManager.get().createShop(
            Shop.Kind.ADMIN, null,
            source.getLevel(), pos, source.getRotation().y, type, null);

        ServerPlayer player = source.getPlayer();
        // The message differs for a player because only a player gets the editor opened
        // afterwards.
        source.sendSuccess(() -> feedback(player != null ? "command.admin_created_player" : "command.admin_created",
            "shop", shop.describe()), true);

        // A player gets the new shop's editor opened right away.
        if (player != null) {ShopEditorScreenHandler.open(player, shop, true);}
        return 1;
    }

    /**
     * {@code /shopkeeper editvillager} -- open the trade editor on the villager you are looking at.
     */
    private static int editVillager(CommandSourceStack source) throws CommandSyntaxException
    {
        ServerPlayer player = source.getPlayerOrException();
        // The search reach here is 6 blocks, shorter than the 10 used by looked.
        net.minecraft.world.entity.Entity target = lookedMerchant(player, 6.0);
        if (target == null) {source.sendFailure(Messages.text("villager.none")); return 0;}

        String refusal = VillagerTradeEditor.refusal(target);
        if (refusal != null) {source.sendFailure(Messages.text(refusal)); return 0;}

        // The cast relies on refusal returning null only for an AbstractVillager. lookedMerchant
        // can also return a shop entity, and one that is not a villager would fail the cast.
        VillagerTradeEditor.open(player, (net.minecraft.world.entity.npc.villager.AbstractVillager) target);
        return 1;
    }

    /**
     * The villager or shop entity the player is looking at -- the closest one along the line of sight within {@code reach}.
     */
    private static net.minecraft.world.entity.Entity lookedMerchant(ServerPlayer player, double reach)
    {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        net.minecraft.world.entity.Entity best = null;
        double bestDistance = Double.MAX_VALUE;

        // The caller is excluded from the search. The box grows by reach plus 2 so that an entity
        // whose centre is within reach is not left out when its box extends past the edge.
        for (net.minecraft.world.entity.Entity entity : player.level().getEntities(player,
            player.getBoundingBox().inflate(reach + 2.0), e ->
                e instanceof net.minecraft.world.entity.npc.villager.AbstractVillager || ShopManager.isShopEntity(e)))
        {
            // Distance along the view ray to the centre of the entity's bounding box.
            Vec3 toEntity = entity.getBoundingBox().getCenter().subtract(eye);
            // Same ray test as in looked, with the caller's reach instead of 10.
            double along = toEntity.dot(look);
            if (along <= 0.0 || along > reach) {continue;}

            double offRay = toEntity.subtract(look.scale(along)).length();
            double radius = Math.max(entity.getBbWidth(), entity.getBbHeight()) / 2.0 + 0.3;
            if (offRay <= radius && along < bestDistance) {best = entity; bestDistance = along;}
        }
        return best;
    }

    /**
     * {@code /shopkeeper inactive [days]} -- list the shops whose owners have been gone this many days.
     *
     * <p>Without {@code days}, the configured {@code removeInactiveShopsAfterDays} is used.
     */
    private static int inactive(CommandSourceStack source, int given)
    {
        int setting = ShopConfig.get().removeInactiveShopsAfterDays;
        // -1 means no days were given, and then the setting is used. Example: no argument with a
        // setting of 30 checks 30 days, while a setting of 0 turns the listing off.
        int days = given > 0 ? given : setting;
        if (days <= 0) {source.sendSuccess(() -> feedback("inactive.off"), false); return 0;}

        List<Shop> shops = ShopManager.get().inactiveShops(days);
        // Read once, so every "days ago" figure is measured from the same instant.
        long now = ShopManager.now();

        StringBuilder text = new StringBuilder(prefix() + Messages.get(
            given > 0 ? "inactive.heading_given" : "inactive.heading", "days", days, "count", shops.size()));
        for (Shop shop : shops)
        {
            BlockPos pos = shop.blockPos();
            text.append('\n').append(Messages.get(
                "inactive.entry", "shop", shop.describe(), "owner", shop.ownerName,
                "ago", InactiveShops.daysAgo(ShopManager.get().lastSeen(shop.owner), now),
                "world", shop.world.identifier().getPath(), "x", pos.getX(), "y", pos.getY(), "z", pos.getZ()));
        }
        if (shops.isEmpty()) {text.append('\n').append(Messages.get("inactive.none"));}

        // This note appears even when days were given explicitly, since it describes the setting,
        // not this listing.
        if (setting <= 0)
        {
            // Automatic removal of inactive shops is switched off.
            text.append('\n').append(Messages.get("inactive.setting_off"));
        }
        else if (ShopManager.get().trackingStartedThisRun())
        {
            // Tracking of when players were last seen only began with this run.
            text.append('\n').append(Messages.get("inactive.first_start"));
        }
        source.sendSuccess(() -> Component.literal(text.toString()), false);
        return shops.size();
    }

    /**
     * {@code /shopkeeper reload} -- re-read the config and messages, clean up the purchase log, and refresh every sign shop.
     */
    private static int reload(CommandSourceStack source)
    {
        ShopConfig.load();
        Messages.load();

        PurchaseLog.cleanUpNow();

        // Sign shops are refreshed so they reflect the reloaded settings.
        for (Shop shop : ShopManager.get().all())
        {
            // Only sign shops are refreshed here, after both files have been reloaded, so they use
            // the new values. Entity shops are left as they are.
            if (shop.isSign()) {ShopManager.get().refreshEntity(shop);}
        }

        source.sendSuccess(() -> feedback("command.reloaded"), true);
        return 1;
    }

    /**
     * An error message, turned into the exception a brigadier executor throws to report failure.
     */
    private record SimpleError(String message)
    {
        /**
         * The message is used literally and not looked up again, so it stays as formatted when the
         * error was raised.
         */
        CommandSyntaxException create()
        {
            return new SimpleCommandExceptionType(Component.literal(message)).create();
        }
    }
}
