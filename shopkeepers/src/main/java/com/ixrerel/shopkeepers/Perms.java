package com.ixrerel.shopkeepers;

import com.ixrerel.shopkeepers.config.ShopConfig;

import java.util.function.Predicate;

import me.lucko.fabric.api.permissions.v0.Options;
import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The permission nodes this mod understands, and how a check resolves when the server has no permission
 * mod installed.
 *
 * <p>Every node is checked through {@link Permissions#check}, which is the permission-API shim: with no
 * provider interception it resolves to exactly the fallback default passed below, so these defaults are
 * the <b>no-mod behavior</b>. Installing a permission mod then takes control of individual nodes without
 * touching the code.
 */
public final class Perms {

    private Perms() {}

    /** The operator permission level. */
    private static final int OP_LEVEL = 2;

    // --- shopkeepers.* node tree ---

    /** Open and use other players' shops. Default: everyone. */
    public static final String TRADE = "shopkeepers.trade";

    /** Create a shop. Default: everyone. */
    public static final String CREATE = "shopkeepers.create";

    /** {@code /shopkeeper list} — the caller's own shops. Default: everyone. */
    public static final String LIST = "shopkeepers.command.list";

    /** {@code /shopkeeper edit} — the caller's own shop. Default: everyone. */
    public static final String EDIT = "shopkeepers.command.edit";

    /** {@code /shopkeeper remove} — the caller's own shop. Default: everyone. */
    public static final String REMOVE = "shopkeepers.command.remove";

    /** {@code /shopkeeper transfer} — the caller's own shop. Default: everyone. */
    public static final String TRANSFER = "shopkeepers.command.transfer";

    /** {@code /shopkeeper history} — the caller's own shop. Default: everyone. */
    public static final String HISTORY = "shopkeepers.command.history";

    /** {@code /shopkeeper list <player>} — seeing somebody else's shops. Default: operators. */
    public static final String LIST_OTHERS = "shopkeepers.command.list.others";

    /** {@code /shopkeeper give}. Default: operators. */
    public static final String GIVE = "shopkeepers.command.give";

    /** {@code /shopkeeper remote}. Default: operators. */
    public static final String REMOTE = "shopkeepers.command.remote";

    /** {@code /shopkeeper tp}. Default: operators. */
    public static final String TP = "shopkeepers.command.tp";

    /** {@code /shopkeeper reload}. Default: operators. */
    public static final String RELOAD = "shopkeepers.command.reload";

    /** {@code /shopkeeper history <id>} — reading another player's shop log. Default: operators. */
    public static final String HISTORY_OTHERS = "shopkeepers.command.history.others";

    /** {@code /shopkeeper editvillager}. Default: operators. */
    public static final String EDIT_VILLAGER = "shopkeepers.command.editvillager";

    /** {@code /shopkeeper inactive}. Default: operators. */
    public static final String INACTIVE = "shopkeepers.command.inactive";

    /** Administrative access. Default: operators. */
    public static final String ADMIN = "shopkeepers.admin";

    /** Bypasses shop protections. Default: operators, only when {@link ShopConfig#opsBypassProtection} is set. */
    public static final String BYPASS = "shopkeepers.bypass";

    /** Exempts from the per-player shop cap. Default: operators. */
    public static final String BYPASS_LIMIT = "shopkeepers.bypass.limit";

    /** Bypasses the container protection of shops. Default: operators. */
    public static final String BYPASS_CONTAINER = "shopkeepers.bypass.container";

    // --- shopkeepers.* options (read with Options.get, not check) ---

    /** The per-player shop cap as an option, for permission mods that vend values. */
    public static final String MAX_SHOPS_OPTION = "shopkeepers.max-shops";

    // --- checks ---

    /** Whether a player holds a node, falling back to the operator default. */
    public static boolean has(Player player, String node) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Checked through the player's own command source so a permission mod resolves the
            // node for that player; the operator default is only the fallback.
            return Permissions.check(serverPlayer.createCommandSourceStack(), node, defaultFor(isOp(player), node));
        }
        // Non-server players fall back to the default check.
        return defaultFor(isOp(player), node);
    }

    /**
     * Whether a command source holds a node. A source that is actually a player is checked as that player;
     * non-player sources (console, command blocks) keep the source-aware check.
     */
    public static boolean has(CommandSourceStack source, String node) {
        // A player behind a source is routed to the player check, so the same player gets the same
        // answer from a command and from an interaction.
        if (source.getPlayer() != null) return has(source.getPlayer(), node);
        // Console and command blocks get the operator default from the source's own permission
        // level.
        return Permissions.check(source, node, defaultFor(isOp(source), node));
    }

    /** A {@code requires} predicate for a branch that gates on exactly one node. */
    public static Predicate<CommandSourceStack> require(String node) {
        return source -> has(source, node);
    }

    /**
     * The no-mod defaults. Player-facing leaves are open to everyone; everything else falls to the operator
     * check; {@link #BYPASS} additionally requires {@link ShopConfig#opsBypassProtection}.
     */
    private static boolean defaultFor(boolean op, String node) {
        return switch (node) {
            // Player-facing leaves are granted whether or not the holder is an operator.
            case TRADE, CREATE, LIST, EDIT, REMOVE, TRANSFER, HISTORY -> true;
            // Both conditions must hold. The config is read on each check, so a reload changes
            // this default at once.
            case BYPASS -> ShopConfig.get().opsBypassProtection && op;
            // Every other node, including any string not listed here, is operator-only.
            default -> op;
        };
    }

    private static boolean isOp(Player player) {
        // Operator means passing the gamemaster level check on the player's permissions.
        return Commands.LEVEL_GAMEMASTERS.check(player.permissions());
    }

    private static boolean isOp(CommandSourceStack source) {
        return Commands.LEVEL_GAMEMASTERS.check(source.permissions());
    }

    // --- options ---

    /** The maximum number of shops a player may hold, honoring a permission-mod override of the config. */
    public static int maxShops(Player player) {
        // Unset everywhere falls to the config value; a permission mod that vends the option overrides
        // it per player. Unparseable overrides are treated as unset rather than as a lockout.
        int fallback = ShopConfig.get().maxShopsPerPlayer;
        if (player instanceof ServerPlayer serverPlayer) {
            // The option is trimmed and parsed per call. For example " 10 " gives 10, while "ten"
            // gives the config value.
            return Options.get(serverPlayer.createCommandSourceStack(), MAX_SHOPS_OPTION, fallback,
                    value -> {
                        try {
                            return Integer.parseInt(value.trim());
                        } catch (NumberFormatException e) {
                            return fallback;
                        }
                    });
        }
        // Non-server players always get the config value, with no option lookup.
        return fallback;
    }

    /**
     * Whether a player is at the shop cap and may not add another. Holding {@link #BYPASS_LIMIT} exempts
     * them entirely; a negative cap disables enforcement.
     */
    public static boolean atShopLimit(Player player, int owned) {
        // The bypass is checked first, so exempt players never read the cap.
        if (has(player, BYPASS_LIMIT)) return false;
        int max = maxShops(player);
        // With max 3, owning 3 is at the limit and owning 2 is not. Max 0 blocks every new shop.
        // Any negative max never blocks.
        return max >= 0 && owned >= max;
    }
}
