/*
 * Serves one customer's trading session at one shop. The constructor copies the shop's trades and
 * builds one offer per trade at the same index, so index i of offers always means trades.get(i).
 * For player shops, availability and completed trades go through Stock against the container from
 * ShopManager.getContainer. Each completed trade updates stock, tells the owner, re-checks
 * availability and resends the offers. Offers are found by identity, never by equal contents.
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

/**
 * The merchant a customer trades with when opening a shop. For admin shops the stock is
 * unlimited; for player shops every trade is checked against, and applied to, the shop's container.
 * The merchant copies the shop's trades when it is created.
 */
public final class ShopMerchant implements class_1915 {

    /**
     * Squared distance, i.e. 8 blocks from the shop's saved position.
     */
    private static final double MAX_DISTANCE_SQ = 64.0;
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
        // Copied so later edits to the shop's trades cannot shift the index mapping while the
        // window is open.
        this.trades = new ArrayList<>(shop.trades);
        for (Trade trade : trades) {
            offers.add(trade.toOffer());
        }
        refreshAvailability();
    }

    /** Opens the shop window for the customer. */
    public boolean open(class_2561 title) {
        // With no trades no window opens, and the caller gets false.
        if (offers.isEmpty()) {
            return false;
        }
        method_8259(customer);
        method_17449(customer, title, 0);
        return true;
    }

    /** Whether the shop can currently serve this offer. */
    public boolean canTrade(class_1914 offer) {
        // Offers not built by this merchant give -1 and are refused.
        int index = indexOf(offer);
        if (index < 0) {
            return false;
        }
        if (shop.isAdmin()) {
            return true;
        }
        class_1263 inventory = ShopManager.get().getContainer(shop);
        return inventory != null && Stock.canTrade(inventory, trades.get(index));
    }

    /**
     * Runs when the customer completes a trade: applies it to the shop's stock, tells the owner
     * and re-sends the offers.
     */
    @Override
    public void method_8262(class_1914 offer) {
        // Unknown offers are ignored, so a stale offer cannot touch the stock.
        int index = indexOf(offer);
        if (index < 0) {
            return;
        }
        Trade trade = trades.get(index);
        offer.method_8244();

        if (!shop.isAdmin()) {
            class_1263 inventory = ShopManager.get().getContainer(shop);
            if (inventory != null) {
                Stock.applyTrade(inventory, trade);
            }
            // The owner is told even if the container was missing and no stock moved.
            notifyOwner(trade);
        }
        refreshAvailability();
        resendOffers();
    }

    private void notifyOwner(Trade trade) {
        // No message when disabled, for admin shops (owner null) or when owners buy from
        // themselves.
        if (!ShopConfig.get().notifyOwnerOnTrade || shop.owner == null || shop.isOwner(customer.method_5667())) {
            return;
        }
        class_3222 owner = customer.method_37908().method_8503().method_3760().method_14602(shop.owner);
        if (owner == null) {
            return;
        }
        // Offline owners are skipped above. The second cost is left out when empty, and the shop
        // name is added only if set.
        owner.method_7353(class_2561.method_43470("§8[§aShop§8] §f" + customer.method_5477().getString()
                + " §7bought §f" + describe(trade.result())
                + " §7for §f" + describe(trade.cost1())
                + (trade.cost2().method_7960() ? "" : " §7+ §f" + describe(trade.cost2()))
                + (shop.name.isEmpty() ? "" : " §7at §r" + shop.name)), false);
    }

    /**
     * Count then name, e.g. a stack of 16 gives "16x " followed by its name.
     */
    private static String describe(class_1799 stack) {
        return stack.method_7947() + "x " + stack.method_7964().getString();
    }

    private void refreshAvailability() {
        // The container is fetched once and used for every offer in this pass.
        class_1263 inventory = shop.isAdmin() ? null : ShopManager.get().getContainer(shop);
        for (int i = 0; i < offers.size(); i++) {
            class_1914 offer = offers.get(i);
            boolean available = shop.isAdmin()
                    || (inventory != null && Stock.canTrade(inventory, trades.get(i)));
            if (available) {
                offer.method_19275();
            } else {
                offer.method_8254();
            }
        }
    }

    /** Plays the merchant's yes sound at the keeper, at most once every SOUND_COOLDOWN_TICKS ticks per shop. */
    public void playYesSound() {
        int now = customer.method_37908().method_8503().method_3780();
        // Cooldown is stored on the shop, so sessions share it: last sound at tick 100 skips tick
        // 105 and plays at 110.
        if (now - shop.lastSoundTick < SOUND_COOLDOWN_TICKS) {
            return;
        }
        shop.lastSoundTick = now;
        // The keeper's current position when there is one, otherwise the shop's saved position.
        double x = shop.entity != null ? shop.entity.method_23317() : shop.pos.field_1352;
        double y = shop.entity != null ? shop.entity.method_23318() : shop.pos.field_1351;
        double z = shop.entity != null ? shop.entity.method_23321() : shop.pos.field_1350;
        customer.method_37908().method_8503().method_3847(shop.world).method_43128(null, x, y, z, method_18010(), class_3419.field_15254, 1.0f, 1.0f);
    }

    /** Re-syncs the offers, e.g. after their availability changed. */
    private void resendOffers() {
        // Only sent while the customer still has a merchant screen open, using that screen's sync
        // id.
        if (customer.field_7512 instanceof class_1728 handler) {
            customer.method_17354(handler.field_7763, offers, 0, 0, false, false);
        }
    }

    /**
     * Identity search, since two trades can produce offers with equal contents.
     */
    private int indexOf(class_1914 offer) {
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i) == offer) {
                return i;
            }
        }
        return -1;
    }

    // --- Merchant -------------------------------------------------------------------------------

    @Override
    public boolean method_65125(class_1657 player) {
        // Only the original customer, and only while this exact shop is registered.
        if (player != customer || !ShopManager.get().exists(shop)) {
            return false;
        }
        // Remote sessions skip the world and distance checks.
        if (remote) {
            return true;
        }
        if (player.method_37908().method_27983() != shop.world) {
            return false;
        }
        return player.method_5707(shop.pos) <= MAX_DISTANCE_SQ;
    }

    @Override
    public void method_8259(class_1657 customer) {
        this.currentCustomer = customer;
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
     * Offers from outside are ignored; the list built from the shop's trades stays in use.
     */
    @Override
    public void method_8261(class_1916 offers) {
    }

    @Override
    public void method_8258(class_1799 stack) {
    }

    /**
     * No experience is tracked or reported for shop trades.
     */
    @Override
    public int method_19269() {
        return 0;
    }

    @Override
    public void method_19271(int experience) {
    }

    @Override
    public boolean method_19270() {
        return false;
    }

    @Override
    public class_3414 method_18010() {
        return class_3417.field_14815;
    }

    @Override
    public boolean method_38069() {
        return false;
    }

}
