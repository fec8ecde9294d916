package com.ixrerel.shopkeepers.shop;

import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.log.PurchaseLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Bridges a {@link Shop}'s trades to vanilla's merchant trade screen. One instance per open
 * session; it tracks which offer belongs to which sale and keeps availability in step with
 * the shop's stock.
 */
public final class ShopMerchant implements Merchant {
    /** Beyond this squared distance (8 blocks) the trade screen closes. */
    private static final double MAX_DISTANCE_SQ = 64.0;
    /** Shortest gap between two trade sounds, in ticks. */
    private static final int SOUND_COOLDOWN_TICKS = 10;

    private final Shop shop;
    private final ServerPlayer customer;
    private final boolean remote;
    /**
     * Kept in step with sales: offer i always belongs to sale i, which is why lookups go through
     * indexOf and then sales.get.
     */
    private final MerchantOffers offers = new MerchantOffers();
    private final List<Sale> sales = new ArrayList<>();
    private Player currentCustomer;

    /** One offer: its trade, plus the book listing it came from (null for plain trades). */
    private record Sale(Trade trade, BookOffer book) {
    }

    /**
     * Builds the sales first, then one offer per sale in the same order, then marks stock.
     */
    public ShopMerchant(Shop shop, ServerPlayer customer, boolean remote) {
        this.shop = shop;
        this.customer = customer;
        this.remote = remote;
        if (shop.sellsBooks()) {
            addBookSales();
        } else {
            for (Trade t : shop.trades) sales.add(new Sale(t, null));
        }
        // Offers are built from sales in order, so an offer's index is its sale's index.
        for (Sale sale : sales) offers.add(sale.trade().toOffer());
        refreshAvailability();
    }

    /** One offer per priced book listing, pricing a copy of the book itself. */
    private void addBookSales() {
        // Admin shops have no container; they price the book stored on the listing itself.
        Container inv = shop.isAdmin() ? null : ShopManager.get().getContainer(shop);
        if (!shop.isAdmin() && inv == null) return;
        for (BookOffer book : shop.books) {
            if (!book.priced()) continue;
            ItemStack source = shop.isAdmin() ? book.book() : Books.findSource(inv, book.title(), book.author());
            ItemStack result = Books.copyOf(source);
            // A copy is empty when the source book is missing, so that listing gets no offer.
            if (result.isEmpty()) continue;
            book.asTrade(result).ifPresent(trade -> sales.add(new Sale(trade, book)));
        }
    }

    public Shop shop() {
        return shop;
    }

    /** Opens the trade screen for the customer; {@code false} when there is nothing to trade. */
    public boolean open(Component title) {
        if (offers.isEmpty()) return false;
        setTradingPlayer(customer);
        openTradingScreen(customer, title, 0);
        return true;
    }

    /** Whether the given offer can be traded with the shop's current stock. */
    public boolean canTrade(MerchantOffer offer) {
        int index = indexOf(offer);
        // Only offers built by this instance match, because indexOf compares by identity.
        if (index < 0) return false;
        if (shop.isAdmin()) return true;
        return available(ShopManager.get().getContainer(shop), sales.get(index));
    }

    /** Whether the shop's stock can cover another round of this sale. */
    private boolean available(Container inv, Sale sale) {
        if (shop.isAdmin()) return true;
        if (inv == null) return false;
        if (sale.book() == null) return Stock.canTrade(inv, sale.trade());
        // The listed book may have been taken from the barrel since the offer was priced.
        ItemStack live = Books.copyOf(Books.findSource(inv, sale.book().title(), sale.book().author()));
        return ItemStack.isSameItemSameComponents(live, sale.trade().result())
                && Stock.canSellBook(inv, sale.book().title(), sale.book().author(), sale.trade().costs());
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        int index = indexOf(offer);
        if (index < 0) return;
        Sale sale = sales.get(index);
        Trade trade = sale.trade();
        offer.increaseUses(); // always unlimited; this is only a statistic
        if (!shop.isAdmin()) {
            Container inv = ShopManager.get().getContainer(shop);
            if (inv != null) {
                // Plain trades and book sales go through separate stock paths; book sales take a
                // blank quill rather than the result.
                if (sale.book() == null) Stock.applyTrade(inv, trade);
                else Stock.applyBookSale(inv, sale.book().title(),
                        sale.book().author(), trade.costs());
            }
            notifyOwner(trade);
        }
        PurchaseLog.record(shop, customer, trade, sale.book() == null ? null : sale.book().title());
        // Availability must be refreshed before the resend, or the client would see the old
        // in-stock states.
        refreshAvailability(); // stock changed - grey out whatever ran out
        resendOffers();
    }

    /** Tells the online owner about the sale - silently skipped when they're offline. */
    private void notifyOwner(Trade trade) {
        if (!ShopConfig.get().notifyOwnerOnTrade || shop.owner == null) return;
        if (shop.isOwner(customer.getUUID())) return; // selling to yourself tells you nothing
        ServerPlayer owner = customer.level().getServer().getPlayerList().getPlayer(shop.owner);
        if (owner == null) return;
        // A single-price trade names only cost1; the two-price message is used only when cost2 is
        // set.
        String paid = trade.cost2().isEmpty() ? describe(trade.cost1())
                : Messages.get("notify.two_prices", "first", describe(trade.cost1()),
                "second", describe(trade.cost2()));
        owner.sendSystemMessage(Messages.text(shop.name.isEmpty() ? "notify.sale" : "notify.sale_at",
                "buyer", customer.getName().getString(), "got", describe(trade.result()),
                "paid", paid, "shop", shop.name));
    }

    private static String describe(ItemStack stack) {
        return stack.getCount() + "x " + stack.getHoverName().getString();
    }

    /** Marks each offer available again or out of stock, according to the current stock. */
    private void refreshAvailability() {
        Container inv = shop.isAdmin() ? null : ShopManager.get().getContainer(shop);
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer o = offers.get(i);
            // resetUses reopens an offer; setToOutOfStock greys it out on the client.
            if (available(inv, sales.get(i))) o.resetUses();
            else o.setToOutOfStock();
        }
    }

    /** Plays the trade sound at the shop, at most once per cooldown. */
    public void playYesSound() {
        int now = customer.level().getServer().getTickCount();
        // The cooldown is stored on the shop, so every customer of the same shop shares it.
        if (now - shop.lastSoundTick < SOUND_COOLDOWN_TICKS) return;
        shop.lastSoundTick = now;
        // Falls back to the stored shop position when no entity is present.
        double x = shop.entity != null ? shop.entity.getX() : shop.pos.x;
        double y = shop.entity != null ? shop.entity.getY() : shop.pos.y;
        double z = shop.entity != null ? shop.entity.getZ() : shop.pos.z;
        customer.level().getServer().getLevel(shop.world).playSound(null, x, y, z, getNotifyTradeSound(), SoundSource.NEUTRAL, 1f, 1f);
    }

    /** Re-sends the offer list to the customer's open trade screen. */
    private void resendOffers() {
        // Nothing is sent unless the customer's open menu is a merchant menu.
        if (customer.containerMenu instanceof MerchantMenu handler) {
            customer.sendMerchantOffers(handler.containerId, offers, 0, 0, false, false);
        }
    }

    private int indexOf(MerchantOffer offer) {
        // Identity, not equality: two offers for equal trades are still different sales.
        for (int i = 0; i < offers.size(); i++) if (offers.get(i) == offer) return i;
        return -1;
    }

    /** True while the shop still exists and the customer is still close by (or trading remotely). */
    public boolean stillValid(Player player) {
        // Only the customer this session was opened for is valid, and a removed shop closes the
        // screen.
        if (player != customer || !ShopManager.get().exists(shop)) return false;
        if (remote) return true; // remote screens ignore distance
        // Distance is only meaningful in the shop's own dimension.
        if (player.level().dimension() != shop.world) return false;
        // 64 is 8 squared, so the screen closes beyond 8 blocks.
        return player.distanceToSqr(shop.pos) <= MAX_DISTANCE_SQ;
    }

    // ---- Merchant interface plumbing ----

    @Override
    public void setTradingPlayer(Player player) {
        this.currentCustomer = player;
    }

    @Override
    public Player getTradingPlayer() {
        return currentCustomer;
    }

    @Override
    public MerchantOffers getOffers() {
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        // All changes to the offer list flow through the live MerchantOffers reference,
        // so there's nothing to swap in here.
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
        // Nothing reacts to slot updates.
    }

    @Override
    public int getVillagerXp() {
        return 0; // never awarded anything
    }

    @Override
    public void overrideXp(int xp) {
        // Shops have no trade experience.
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }
}
