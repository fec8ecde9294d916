/*
 * Handles every player interaction with shops and with the shop-creation item on the server side,
 * wired up through Fabric event callbacks in register(). Right-clicks on shop entities or shop
 * signs open trading or the editor, attacks and damage on shop entities are cancelled, and shop
 * signs, the blocks holding them and stock containers are protected from breaking and from
 * unauthorised use. Creating a shop is a two-step flow: the player first selects a recently placed
 * container, then clicks where the shop should go. Per-player state sits in three static maps
 * (creation progress, pending renames, recent container placements), which tick() prunes and
 * onDisconnect() clears.
 */
package com.ixrerel.shopkeepers.listener;

import com.ixrerel.shopkeepers.Perms;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.gui.ShopEditorScreenHandler;
import com.ixrerel.shopkeepers.gui.VillagerTradeEditor;
import com.ixrerel.shopkeepers.shop.CreationItem;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.ShopForms;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.ixrerel.shopkeepers.shop.ShopMerchant;
import com.ixrerel.shopkeepers.shop.SignShops;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All player interactions with shops and the shop-creation item:
 * right-click opens trading, shift + right-click edits,
 * left-click / damage is cancelled so shops cannot be killed, shop signs and
 * stock containers are protected, and chat input renames shops.
 */
public final class ShopInteractions {

    /**
     * Static-only holder; all state lives in the static maps below.
     */
    private ShopInteractions() {}

    // ---------------- creation ----------------

    private static final class Creation {
        /**
         * Dimension in which the container was selected; creation refuses a selection made in
         * another dimension.
         */
        ResourceKey<Level> world;
        /**
         * Stays null until a container is selected; cleared once a shop uses it, or when it turns
         * out to be gone or already taken.
         */
        BlockPos container;
        /**
         * Index into ShopForms.all(), advanced by each right-click in air; both stepping and
         * reading wrap it with floorMod, so it always maps to a form.
         */
        int typeIndex;
        /**
         * Toggled by shift + right-click in air, but only honoured while the player still has the
         * admin permission.
         */
        boolean admin;
        /** Server tick of the last creation-item use on a block. */
        int lastBlockUseTick = -10;
    }

    /**
     * Created lazily by creation() and removed on disconnect, so a selection does not survive a
     * relog.
     */
    private static final Map<UUID, Creation> creations = new HashMap<>();

    /** Pending renames: the next chat message becomes the shop name. */
    private static final Map<UUID, PendingRename> renames = new HashMap<>();

    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    private static final int RENAME_TIMEOUT_TICKS = 20 * 60;

    /**
     * expiresAt is an absolute server tick: a prompt started at tick 500 expires at tick 1700.
     */
    private record PendingRename(int shopId, int expiresAt) {}

    /** Containers recently placed: "dimension|packed pos" -> placer and tick. */
    private record Placement(UUID player, int tick) {}

    /**
     * Keyed by placementKey(); entries are dropped by tick() once older than the window, and a
     * later placement at the same spot overwrites the earlier one.
     */
    private static final Map<String, Placement> placedContainers = new HashMap<>();

    /**
     * 12000 ticks, ten minutes; a container counts as recently placed for roughly this long.
     */
    private static final int PLACEMENT_WINDOW_TICKS = 20 * 60 * 10;

    public static void register() {
        // Right-clicks on entities: villagers being edited and shop entities.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> onUseEntity(player, world, hand, entity, hit));

        // On the server, attacking a shop entity returns FAIL, which cancels the attack before it
        // lands.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!world.isClientSide() && ShopManager.isShopEntity(entity)) return InteractionResult.FAIL;
            return InteractionResult.PASS;
        });
        // Returning false vetoes damage from any source, so shop entities cannot be killed by
        // mobs, fire or falling either.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !ShopManager.isShopEntity(entity));

        // Lets ShopManager recognise shop entities whenever they load from disk.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> ShopManager.get().onEntityLoad(entity));

        UseBlockCallback.EVENT.register((player, world, hand, hit) -> onUseBlock(player, world, hand, hit));
        UseItemCallback.EVENT.register((player, world, hand) -> onUseItem(player, world, hand));
        // Returning false from BEFORE cancels the break.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> onBreakBlock(world, player, pos, state, blockEntity));

        // A pending rename takes the next chat line as the name.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                !handleRename(sender, message.decoratedContent().getString()));
    }

    /**
     * Drops the creation selection and any pending rename; placement records stay so a player who
     * reconnects can still claim a container.
     */
    public static void onDisconnect(ServerPlayer player) {
        creations.remove(player.getUUID());
        renames.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        // The pruning runs once per second (every 20 ticks), not every tick.
        if (server.getTickCount() % 20 != 0) return;
        int now = server.getTickCount();
        // A container placed at tick 1000 is forgotten at the first check where now exceeds 13000,
        // which is tick 13020.
        placedContainers.values().removeIf(p -> now - p.tick() > PLACEMENT_WINDOW_TICKS);
        // Expire abandoned rename prompts.
        renames.entrySet().removeIf(e -> {
            // A prompt expiring at 1700 is still kept at tick 1680 and removed at the check on
            // tick 1700.
            if (e.getValue().expiresAt() > now) return false;
            // The player may be offline, in which case the entry is dropped without a message.
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player != null) player.sendSystemMessage(Messages.text("rename.timed_out"));
            return true;
        });
    }

    // ---------------- entity interaction ----------------

    private static InteractionResult onUseEntity(Player player, Level world, InteractionHand hand, Entity entity, EntityHitResult hit) {
        // Client-side calls pass through; every decision is made on the server.
        if (world.isClientSide()) return InteractionResult.PASS;
        // A villager whose trades are being edited can only be used from within the editor.
        if (VillagerTradeEditor.isBeingEdited(entity)
                && !(player.containerMenu instanceof VillagerTradeEditor)) {
            // Both hands are refused, but only the main-hand call shows the message, so one click
            // yields one message.
            if (hand == InteractionHand.MAIN_HAND) {
                player.sendOverlayMessage(Messages.text("villager.being_edited"));
            }
            return InteractionResult.FAIL;
        }
        if (!ShopManager.isShopEntity(entity)) return InteractionResult.PASS;
        // Off-hand uses of a shop entity are swallowed so the shop is used only once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.FAIL;

        Shop shop = ShopManager.get().getShop(entity);
        // An entity flagged as a shop but without a matching record is refused rather than opened.
        if (shop == null) return InteractionResult.FAIL;
        useShop(sp, shop);
        return InteractionResult.SUCCESS;
    }

    private static void useShop(ServerPlayer player, Shop shop) {
        // Shift-click by someone without edit rights falls through to the trade branch and opens
        // trading like a plain click.
        if (player.isShiftKeyDown() && ShopManager.canEdit(player, shop)) {
            ShopEditorScreenHandler.open(player, shop, false);
        } else if (!Perms.has(player, Perms.TRADE)) {
            player.sendOverlayMessage(Messages.text("trade.no_permission"));
        } else {
            openTrading(player, shop, false);
        }
    }

    public static void openTrading(ServerPlayer player, Shop shop, boolean remote) {
        // A custom name wins; an empty name falls back to the admin title or to a title carrying
        // the owner's name.
        Component title = Component.literal(shop.name.isEmpty()
                ? (shop.isAdmin() ? Messages.get("trade.title_admin") : Messages.get("trade.title_player", "owner", shop.ownerName))
                : shop.name);
        // The remote flag is handed to the merchant unchanged; right-clicks here always pass
        // false.
        ShopMerchant merchant = new ShopMerchant(shop, player, remote);
        // The merchant screen does not open when the shop has no trades.
        if (!merchant.open(title)) {
            // Someone able to edit gets a hint aimed at the owner, everyone else a plain
            // empty-shop notice.
            player.sendOverlayMessage(Messages.text(ShopManager.canEdit(player, shop)
                    ? "trade.empty_owner" : "trade.empty"));
        }
    }

    // ---------------- container protection ----------------

    /** Items that could reach into a protected container when placed next to it. */
    private static final Set<Item> CONTAINER_ACCESS_ITEMS = Set.of(
            Items.HOPPER, Items.HOPPER_MINECART,
            Items.CHEST, Items.TRAPPED_CHEST, Items.CHEST_MINECART);

    /**
     * Checks run in a fixed order: shop signs first, then the creation item, then container
     * protection, then placement of hopper or chest items next to protected containers.
     */
    private static InteractionResult onUseBlock(Player player, Level world, InteractionHand hand, BlockHitResult hit) {
        if (world.isClientSide()) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        ItemStack held = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();

        // Shop signs open the normal shop UI/trading.
        Shop signShop = ShopManager.get().signShopAt(world, pos);
        if (signShop != null) {
            // Both hands are cancelled so the sign is not edited or used, but only the main hand
            // opens the shop.
            if (hand == InteractionHand.MAIN_HAND) useShop(sp, signShop);
            // The click is swallowed, so resend the real block state to the client.
            resync(sp, (ServerLevel) world, pos);
            return InteractionResult.FAIL;
        }

        // Creation item on a block.
        if (CreationItem.is(held)) {
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;
            // Records the tick so onUseItem can ignore the air-use that directly follows this
            // block use.
            creation(sp).lastBlockUseTick = sp.level().getServer().getTickCount();
            return useCreationItemOnBlock(sp, (ServerLevel) world, hit, held);
        }

        // Protected containers: only those with access may open or interact.
        if (!ShopConfig.get().protectContainers) return InteractionResult.PASS;
        Shop shop = ShopManager.get().protectingShop(world, pos);
        // Blocks opening or using any block that protects a shop's stock unless the player has
        // container access.
        if (shop != null && !ShopManager.canAccessContainer(player, shop)) {
            player.sendOverlayMessage(Messages.text("container.belongs", "owner", shop.ownerName));
            return InteractionResult.FAIL;
        }

        // Hoppers and chests may not be placed next to someone else's protected container.
        if (CONTAINER_ACCESS_ITEMS.contains(held.getItem())) {
            // The placed block lands in the clicked block if that block is replaceable (tall
            // grass, for example), otherwise in the neighbour on the clicked face.
            BlockPos where = world.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
            Shop near = nearbyProtectedContainer(world, where);
            if (near != null && !ShopManager.canAccessContainer(player, near)) {
                player.sendOverlayMessage(Messages.text("container.no_place_next", "owner", near.ownerName));
                // restore the held stack on the client after the cancelled placement
                sp.containerMenu.sendAllDataToRemote();
                return InteractionResult.FAIL;
            }
        }
        return InteractionResult.PASS;
    }

    /** Sends a block's real state, its block entity data and the open menu back to the client. */
    private static void resync(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // Sends the block state, then the block entity data (sign text, for example) if the block
        // entity provides an update packet, and finally the open menu.
        player.connection.send(new ClientboundBlockUpdatePacket(world, pos));
        BlockEntity be = world.getBlockEntity(pos);
        if (be != null) {
            Packet<ClientGamePacketListener> packet = be.getUpdatePacket();
            if (packet != null) player.connection.send(packet);
        }
        player.containerMenu.sendAllDataToRemote();
    }

    private static Shop nearbyProtectedContainer(Level world, BlockPos pos) {
        // scans one block around horizontally and two blocks up and down
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -2, -1), pos.offset(1, 2, 1))) {
            Shop s = ShopManager.get().protectingShop(world, p);
            if (s != null) return s;
        }
        return null;
    }

    private static boolean onBreakBlock(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        // On the client, true lets the event continue; the server decides.
        if (world.isClientSide()) return true;

        // Shop signs and the blocks holding them cannot be broken.
        Shop sign = ShopManager.get().signShopAt(world, pos);
        // If the position is not a sign itself, it may be the block that a shop sign hangs on or
        // stands on.
        if (sign == null) sign = ShopManager.get().signSupportedBy(world, pos);
        if (sign != null) {
            // The message tells the sign itself apart from its support block.
            player.sendOverlayMessage(Messages.text(sign.blockPos().equals(pos)
                    ? "sign.protected" : "sign.support_protected"));
            // Swallowed break: push the real block state back to the client.
            if (player instanceof ServerPlayer sp) {
                // The client has already removed the block locally, so the real state is pushed
                // back.
                resync(sp, (ServerLevel) world, pos);
            }
            return false;
        }

        if (!ShopConfig.get().protectContainers) return true;
        Shop shop = ShopManager.get().protectingShop(world, pos);
        if (shop == null) return true;

        // Even players with access cannot break a stock container; they are only told which shop
        // it belongs to.
        if (ShopManager.canAccessContainer(player, shop)) {
            player.sendSystemMessage(Messages.text("container.is_stock", "shop", shop.describe()));
        } else {
            player.sendOverlayMessage(Messages.text("container.belongs", "owner", shop.ownerName));
        }
        return false;
    }

    // ---------------- creation item use ----------------

    /** Remembers who placed a container and when. */
    public static void onBlockPlaced(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // Only container blocks are recorded; other placements are ignored.
        BlockState state = world.getBlockState(pos);
        if (ShopManager.isContainerBlock(state)) {
            placedContainers.put(placementKey(world, pos),
                    new Placement(player.getUUID(), world.getServer().getTickCount()));
        }
    }

    private static String placementKey(Level world, BlockPos pos) {
        // Combines the dimension identifier with the packed position, so identical coordinates in
        // different dimensions get separate keys.
        return world.dimension().identifier() + "|" + pos.asLong();
    }

    /** A container only qualifies as "just placed" if this same player placed it.
     *  For a double chest, both halves must have been placed by that player. */
    private static boolean placedRecentlyBy(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // The age is not checked here; expiry relies on tick() pruning, so a record may outlive
        // the window by up to 20 ticks.
        Placement own = placedContainers.get(placementKey(world, pos));
        if (own == null || !own.player().equals(player.getUUID())) return false;

        BlockState state = world.getBlockState(pos);
        // A double chest qualifies only if the other half, found through the connected direction,
        // was also placed by this player, so joining onto someone else's chest is not enough.
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction facing = ChestBlock.getConnectedDirection(state);
            Placement other = placedContainers.get(placementKey(world, pos.relative(facing)));
            return other != null && other.player().equals(player.getUUID());
        }
        return true;
    }

    private static Creation creation(ServerPlayer player) {
        // Creates the state on first use, so callers never see null.
        return creations.computeIfAbsent(player.getUUID(), k -> new Creation());
    }

    /**
     * Right-click in air with the creation item: shift toggles admin mode for admins, otherwise it
     * steps to the next shop form.
     */
    private static InteractionResult onUseItem(Player player, Level world, InteractionHand hand) {
        if (world.isClientSide()) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (!CreationItem.is(player.getItemInHand(hand))) return InteractionResult.PASS;
        // Off-hand uses are cancelled so the item does nothing from the off-hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.FAIL;

        // A fresh Creation starts with lastBlockUseTick at -10, so its first air-use is never
        // mistaken for a follow-up.
        Creation c = creation(sp);
        int now = sp.level().getServer().getTickCount();
        // Ignore an item use that directly follows a use on a block.
        if (now - c.lastBlockUseTick <= 1) return InteractionResult.FAIL;

        // An admin's shift-click only toggles the mode; it never also cycles the form.
        if (player.isShiftKeyDown() && Perms.has(player, Perms.ADMIN)) {
            c.admin = !c.admin;
            sp.sendOverlayMessage(Messages.text(c.admin ? "create.admin_mode" : "create.player_mode"));
            return InteractionResult.FAIL;
        }
        List<ShopForms.Form> forms = ShopForms.all();
        // With three forms, index 2 wraps to 0.
        c.typeIndex = Math.floorMod(c.typeIndex + 1, forms.size());
        sp.sendOverlayMessage(Messages.text("create.form", "form", forms.get(c.typeIndex).label()));
        return InteractionResult.FAIL;
    }

    /**
     * A non-admin click on a container selects it as stock; any other click validates the spot and
     * the player's rights, then creates the shop and opens its editor.
     */
    private static InteractionResult useCreationItemOnBlock(ServerPlayer player, ServerLevel world, BlockHitResult hit, ItemStack held) {
        Creation c = creation(player);
        BlockPos pos = hit.getBlockPos();
        BlockState state = world.getBlockState(pos);

        // Selecting a container instead of placing a shop there.
        // As at creation below, admin mode counts only while the player still has the permission.
        if (!(c.admin && Perms.has(player, Perms.ADMIN)) && ShopManager.isContainerBlock(state)) {
            // A container already protecting some shop cannot be selected again.
            Shop existing = ShopManager.get().protectingShop(world, pos);
            if (existing != null) {
                player.sendSystemMessage(Messages.text("create.container_taken", "shop", existing.describe()));
                return InteractionResult.FAIL;
            }
            // Anti-hijack: only a container recently placed by this very player
            // is claimable as shop stock.
            if (ShopConfig.get().requireRecentlyPlacedContainer
                    && !Perms.has(player, Perms.BYPASS_CONTAINER)
                    && !placedRecentlyBy(player, world, pos)) {
                player.sendSystemMessage(Messages.text("create.container_not_recent"));
                return InteractionResult.FAIL;
            }
            // Only the dimension and position are stored; the container is checked again when the
            // shop is actually placed.
            c.world = world.dimension();
            c.container = pos.immutable();
            player.sendSystemMessage(Messages.text("create.container_selected"));
            return InteractionResult.SUCCESS;
        }

        List<ShopForms.Form> forms = ShopForms.all();
        // floorMod again, in case the form list changed since the index was stepped.
        ShopForms.Form form = forms.get(Math.floorMod(c.typeIndex, forms.size()));

        // A replaceable clicked block is used in place and treated as a ground click; otherwise
        // the shop goes on the clicked face's neighbour.
        BlockPos spawn = state.canBeReplaced() ? pos : pos.relative(hit.getDirection());
        Direction face = state.canBeReplaced() ? Direction.UP : hit.getDirection();

        // validate placement space before anything is taken
        Shop.SignAttach attach = null;
        BlockState signBlock = null;
        int signRotation = 0;
        if (form.isSign()) {
            boolean hanging = form.sign().hanging();
            // Clicking a block's top gives ground, its underside gives ceiling, any side gives
            // wall.
            attach = face == Direction.UP ? Shop.SignAttach.GROUND
                    : face == Direction.DOWN ? Shop.SignAttach.CEILING : Shop.SignAttach.WALL;
            // hanging signs cannot stand on the ground; standing signs cannot hang from a ceiling
            if ((hanging && attach == Shop.SignAttach.GROUND)
                    || (!hanging && attach == Shop.SignAttach.CEILING)) {
                player.sendOverlayMessage(Messages.text(hanging ? "sign.bad_place_hanging" : "sign.bad_place"));
                return InteractionResult.FAIL;
            }
            // The sign's rotation comes from how it attaches, the clicked face and the player's
            // yaw.
            signRotation = SignShops.directionFor(attach, face, player.getYRot());
            signBlock = SignShops.state(form.sign().wood(), hanging, attach, signRotation);
            // The sign state is built first so SignShops.canPlace can test the exact block that
            // would be placed.
            if (!SignShops.canPlace(world, spawn, signBlock)) {
                player.sendOverlayMessage(Messages.text(hanging ? "sign.bad_place_hanging" : "sign.bad_place"));
                return InteractionResult.FAIL;
            }
        } else if (!world.getBlockState(spawn).getCollisionShape(world, spawn).isEmpty()
                || !world.getBlockState(spawn.above()).getCollisionShape(world, spawn.above()).isEmpty()) {
            player.sendOverlayMessage(Messages.text("create.no_room"));
            return InteractionResult.FAIL;
        }
        // Refuses a spot that already holds a shop.
        if (ShopManager.get().shopAt(world.dimension(), spawn)) {
            player.sendOverlayMessage(Messages.text("create.occupied"));
            return InteractionResult.FAIL;
        }

        // Admin mode without the permission quietly produces a player shop.
        Shop.Kind kind = c.admin && Perms.has(player, Perms.ADMIN) ? Shop.Kind.ADMIN : Shop.Kind.PLAYER;
        BlockPos container = null;

        // Admin shops skip all of these checks and get no container, so container stays null for
        // them.
        if (kind == Shop.Kind.PLAYER) {
            if (!Perms.has(player, Perms.CREATE)) {
                player.sendSystemMessage(Messages.text("create.no_permission"));
                return InteractionResult.FAIL;
            }
            // A selection made in another dimension counts as no selection.
            if (c.container == null || c.world != world.dimension()) {
                player.sendSystemMessage(Messages.text("create.select_container_first"));
                return InteractionResult.FAIL;
            }
            container = c.container;
            if (!ShopManager.isContainerBlock(world.getBlockState(container))) {
                // A vanished or already-taken container clears the selection; the distance and
                // limit failures below keep it so the player can try again.
                c.container = null;
                player.sendSystemMessage(Messages.text("create.container_gone"));
                return InteractionResult.FAIL;
            }
            if (ShopManager.get().protectingShop(world, container) != null) {
                c.container = null;
                player.sendSystemMessage(Messages.text("create.container_other_shop"));
                return InteractionResult.FAIL;
            }
            int maxDist = ShopConfig.get().maxContainerDistance;
            // The distance must be strictly less than the limit: with a limit of 10, a container
            // exactly 10 blocks from the spawn block is refused.
            if (!container.closerThan(spawn, maxDist)) {
                player.sendSystemMessage(Messages.text("create.too_far", "max", maxDist));
                return InteractionResult.FAIL;
            }
            int owned = ShopManager.get().ownedBy(player.getUUID()).size();
            // The count covers shops this player already owns, and is checked only for player
            // shops.
            if (Perms.atShopLimit(player, owned)) {
                player.sendSystemMessage(Messages.text("create.limit", "max", Perms.maxShops(player)));
                return InteractionResult.FAIL;
            }
        }

        Shop shop;
        if (form.isSign()) {
            shop = ShopManager.get().createSignShop(kind, player, world, spawn,
                    form.sign(), attach, signRotation, container);
        } else {
            // Centres the villager on the block horizontally with its feet on the block's bottom.
            Vec3 villagerPos = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
            // Turns the mob to face the player: a player yaw of 30 gives 210, wrapped to -150.
            float yaw = Mth.wrapDegrees(player.getYRot() + 180.0f);
            shop = ShopManager.get().createShop(kind, player, world, villagerPos, yaw, form.mob(), container);
        }
        // Only player shops cost an item, and not in creative mode.
        if (kind == Shop.Kind.PLAYER && !player.isCreative()) {
            held.shrink(1);
        }
        // The container selection is used up by the new shop.
        c.container = null;
        player.sendSystemMessage(Messages.text("create.done"));
        // The editor opens right away so the new shop can be stocked and priced.
        ShopEditorScreenHandler.open(player, shop, false);
        return InteractionResult.SUCCESS;
    }

    // ---------------- rename via chat ----------------

    public static void beginRename(ServerPlayer player, Shop shop) {
        // Starting a rename replaces any earlier pending rename by the same player, and each start
        // gives a full minute.
        int now = player.level().getServer().getTickCount();
        renames.put(player.getUUID(), new PendingRename(shop.id, now + RENAME_TIMEOUT_TICKS));
        player.sendSystemMessage(Messages.text("rename.prompt"));
    }

    /**
     * Returns true when the message was taken as a rename, which blocks it from chat; removing the
     * entry first means only one message is consumed.
     */
    private static boolean handleRename(ServerPlayer player, String message) {
        PendingRename pending = renames.remove(player.getUUID());
        if (pending == null) return false;
        // apply the rename on the server thread
        MinecraftServer server = player.level().getServer();
        // The chat event may run off the server thread, so reading and changing shop state is
        // handed to the server thread.
        server.execute(() -> {
            String input = message.trim();
            // The cancel word is matched after trimming and ignoring case.
            if (input.equalsIgnoreCase(Messages.get("rename.cancel_word"))) {
                player.sendSystemMessage(Messages.text("rename.cancelled"));
                return;
            }
            Shop shop = ShopManager.get().getShop(pending.shopId());
            // re-check: ownership/permissions may have changed while the prompt was open
            if (shop == null || !ShopManager.canEdit(player, shop)) return;
            // "-" clears the name; otherwise &-codes become formatting codes, so "&aMy Shop" turns
            // into a green "My Shop".
            String newName = input.equals("-") ? "" : input.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
            // The length limit counts only visible text: "§aShop" counts as 4 characters.
            String plain = newName.replaceAll("§.", "");
            int max = ShopConfig.get().maxNameLength;
            if (plain.length() > max) {
                player.sendSystemMessage(Messages.text("rename.too_long", "max", max));
                return;
            }
            // Marks the data for saving and refreshes the shop's entity so the new name shows.
            shop.name = newName;
            ShopManager.get().markDirty();
            ShopManager.get().refreshEntity(shop);
            player.sendSystemMessage(newName.isEmpty()
                    ? Messages.text("rename.removed")
                    : Messages.text("rename.done", "name", newName));
        });
        return true;
    }
}
