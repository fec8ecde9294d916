/*
 * Runs one customer's trading session with a shop. It copies the shop's trades into a list and
 * builds an offer table whose indexes match, so an offer is mapped back to its Trade by an
 * identity search. Availability comes from the shop's container through Stock (admin shops are
 * always available); it is recomputed after each trade and sent to the customer's open menu. In
 * player shops a trade moves items through Stock.applyTrade and may message the owner. The
 * customer stays valid only while they are the same player and the shop still exists; unless the
 * session is remote, they must also be in the shop's world within 8 blocks.
 */
package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.config.ShopConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1728;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1915;
import net.minecraft.class_1916;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/** One immutable trading session, built from the shop's trades as they stand when a customer opens it. */
public final class ShopMerchant implements class_1915 {
    /**
     * Compared against method_5707, so 64 means 8 blocks.
     */
    private static final double MAX_DISTANCE_SQ = 64.0; // 8 blocks
    /**
     * 10 ticks is half a second at 20 ticks per second.
     */
    private static final int SOUND_COOLDOWN_TICKS = 10;

    private final Shop shop;
    private final class_3222 customer;
    private final boolean remote;
    private final List<Trade> trades;
    private final class_1916 offers = new class_1916();
    private class_1657 currentCustomer;

    public ShopMerchant(Shop shop, class_3222 customer, boolean remote) {
        this.shop = shop;
        this.customer = customer;
        this.remote = remote;
        // This copy keeps its indexes aligned with offers even if shop.trades changes during the
        // session.
        this.trades = new ArrayList<>(shop.trades);
        for (Trade trade : trades) {
            offers.add(trade.toOffer());
        }
        // Offers are marked before the menu opens, so the first screen already shows what stock
        // can cover.
        refreshAvailability();
    }

    /** Opens the trade UI; returns false when there is nothing to open. */
    public boolean open(class_2561 title) {
        // A shop with no trades opens no menu; the caller decides what to tell the player.
        if (offers.isEmpty()) {
            return false;
        }
        method_8259(customer);
        method_17449(customer, title, 0);
        return true;
    }

    public boolean canTrade(class_1914 offer) {
        // An offer not built by this session is rejected.
        int index = indexOf(offer);
        if (index < 0) {
            return false;
        }
        if (shop.isAdmin()) {
            return true; // admin shops sell from an infinite supply
        }
        class_1263 container = ShopManager.get().getContainer(shop);
        return container != null && Stock.canTrade(container, trades.get(index));
    }

    @Override
    public void method_8262(class_1914 offer) {
        int index = indexOf(offer);
        if (index < 0) {
            return;
        }
        Trade trade = trades.get(index);
        offer.method_8244();
        // Admin shops move no stock and send no notification.
        if (!shop.isAdmin()) {
            class_1263 container = ShopManager.get().getContainer(shop);
            if (container != null) {
                Stock.applyTrade(container, trade);
            }
            notifyOwner(trade);
        }
        // Availability is recomputed before resending, so the client sees offers this trade has
        // just made unaffordable.
        refreshAvailability();
        resendOffers();
    }

    /** On-screen ledger for the owner, gated by the notify-owner-on-trade config. */
    private void notifyOwner(Trade trade) {
        // No message is sent when the config disables it, when the shop has no owner, or when the
        // owner is the one trading.
        if (!ShopConfig.get().notifyOwnerOnTrade || shop.owner == null || shop.isOwner(customer.method_5667())) {
            return;
        }
        class_3222 owner = customer.method_51469()
                .method_8503()
                .method_3760()
                .method_14602(shop.owner);
        if (owner == null) {
            return; // offline
        }
        // The parts for cost2 and the shop name are added only when present. With no second cost
        // and no name, the message ends after cost1.
        owner.method_7353(class_2561.method_43470("§8[§aShop§8] §f" + customer.method_5477().getString()
                + " §7bought §f" + describe(trade.result()) + " §7for §f" + describe(trade.cost1())
                + (trade.cost2().method_7960() ? "" : " §7+ §f" + describe(trade.cost2()))
                + (shop.name.isEmpty() ? "" : " §7at §r" + shop.name)), false);
    }

    private static String describe(class_1799 stack) {
        // Produces the count, "x ", then the display name, such as "3x " followed by the item's
        // name.
        return stack.method_7947() + "x " + stack.method_7964().getString();
    }

    /** Greys out trades the container can no longer cover. */
    private void refreshAvailability() {
        class_1263 container = shop.isAdmin() ? null : ShopManager.get().getContainer(shop);
        for (int i = 0; i < offers.size(); i++) {
            class_1914 offer = offers.get(i);
            // && binds tighter than ||, so a trade is available in admin shops, or when the
            // container exists and Stock says it covers the trade.
            boolean available = shop.isAdmin() || container != null && Stock.canTrade(container, trades.get(i));
            if (available) {
                offer.method_19275(); // clears a disabled state
            } else {
                offer.method_8254(); // the flag renders as a disabled button client-side
            }
        }
    }

    /** Plays the merchant's yes sound, throttled per shop. */
    public void playYesSound() {
        int now = customer.method_51469().method_8503().method_3780();
        // lastSoundTick lives on the shop, so concurrent sessions share the throttle. For example,
        // with the last sound at tick 100, a call at 105 is skipped and one at 110 plays.
        if (now - shop.lastSoundTick < SOUND_COOLDOWN_TICKS) {
            return;
        }
        shop.lastSoundTick = now;
        // The sound plays at the entity's position when it has one, otherwise at the stored shop
        // position.
        double x = shop.entity != null ? shop.entity.method_23317() : shop.pos.field_1352;
        double y = shop.entity != null ? shop.entity.method_23318() : shop.pos.field_1351;
        double z = shop.entity != null ? shop.entity.method_23321() : shop.pos.field_1350;
        customer.method_51469().method_8503().method_3847(shop.world)
                .method_43128(null, x, y, z, method_18010(), class_3419.field_15254, 1.0F, 1.0F);
    }

    /** Re-sends the offer table after a stock change. */
    private void resendOffers() {
        // Resends only while the customer's open menu is a class_1728, reusing that menu's id.
        if (customer.field_7512 instanceof class_1728 menu) {
            customer.method_17354(
                    menu.field_7763, offers, 0, 0, false, false); // mid-trade update, no villager details
        }
    }

    private int indexOf(class_1914 offer) {
        for (int i = 0; i < offers.size(); i++) {
            // Compares by identity, because offers are matched by object rather than by content.
            if (offers.get(i) == offer) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean method_65125(class_1657 player) {
        // Any other player, or a shop that has since been removed, ends the session.
        if (player != customer || !ShopManager.get().exists(shop)) {
            return false;
        }
        if (remote) {
            return true; // remote sessions ignore distance
        }
        if (player.method_37908().method_27983() != shop.world) {
            return false;
        }
        // Same-world players must be within 8 blocks of the stored shop position, not of the
        // entity.
        return player.method_5707(shop.pos) <= MAX_DISTANCE_SQ;
    }

    @Override
    public void method_8259(class_1657 player) {
        this.currentCustomer = player;
    }

    @Override
    public class_1657 method_8257() {
        return currentCustomer;
    }

    @Override
    public class_1916 method_8264() {
        return offers;
    }

    /**
     * The offer table stays fixed for the session, so any replacement passed in is ignored.
     */
    @Override
    public void method_8261(class_1916 offers) {}

    @Override
    public void method_8258(class_1799 stack) {}

    @Override
    public void method_19271(int xp) {}

    /**
     * Sessions never report experience; the experience setter above ignores what it is given.
     */
    @Override
    public int method_19269() {
        return 0;
    }

    @Override
    public boolean method_19270() {
        return false;
    }

    @Override
    public boolean method_38069() {
        return false;
    }

    @Override
    public class_3414 method_18010() {
        return class_3417.field_14815;
    }
}
