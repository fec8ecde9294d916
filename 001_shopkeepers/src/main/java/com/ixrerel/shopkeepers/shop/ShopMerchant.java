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
 * Bridges a shop and the standard trade screen, settling trades against the shop's container.
 *
 * <p>In {@code remote} mode the screen stays usable at any distance and in any world.
 */
public final class ShopMerchant implements class_1915 {
	/**
	 * Squared, so customers must stay within 8 blocks unless remote.
	 */
	private static final double maxDistanceSq = 64D;

	/** Ticks between two trade sounds of one shop. */
	private static final int soundCooldownTicks = 10;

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

		// A copy taken when the screen opens. trades and offers stay aligned by index even if the
		// shop's list changes later.
		this.trades = new ArrayList<>(shop.trades);
		for (Trade trade : this.trades) {
			this.offers.add(trade.toOffer());
		}
		this.refreshAvailability();
	}

	/** Opens the standard trade screen; false when the shop has no offers. */
	public boolean open(class_2561 title) {
		if (this.offers.isEmpty()) {
			return false;
		}
		this.method_8259(this.customer);
		this.method_17449(this.customer, title, 0);
		return true;
	}

	/** Whether the offer belongs to this shop and the container can serve it. */
	public boolean canTrade(class_1914 offer) {
		// Matched by identity, so only offer objects built by this merchant are accepted.
		int index = this.indexOf(offer);
		if (index < 0) {
			return false;
		}
		/* Admin offers never consume anything, so they are always available. */
		if (this.shop.isAdmin()) {
			return true;
		}
		class_1263 container = ShopManager.get().getContainer(this.shop);
		return container != null && Stock.canTrade(container, this.trades.get(index));
	}

	/** Settles one trade against the real container. */
	@Override
	public void method_8262(class_1914 offer) {
		int index = this.indexOf(offer);
		if (index < 0) {
			return;
		}
		Trade trade = this.trades.get(index);
		// The use is counted on the offer before the container is settled.
		offer.method_8244();
		if (!this.shop.isAdmin()) {
			class_1263 container = ShopManager.get().getContainer(this.shop);
			if (container != null) {
				Stock.applyTrade(container, trade);
			}
			this.notifyOwner(trade);
		}
		// Recomputed and resent after every trade, so the next trade sees the new stock.
		this.refreshAvailability();
		this.resendOffers();
	}

	/** Tells an online owner about the sale. */
	private void notifyOwner(Trade trade) {
		// Skipped when notifications are off, for shops without an owner, and when owners buy from
		// their own shop.
		if (!ShopConfig.get().notifyOwnerOnTrade || this.shop.owner == null || this.shop.isOwner(this.customer.method_5667())) {
			return;
		}
		class_3222 owner = this.customer.method_37908().method_8503()
			.method_3760().method_14602(this.shop.owner);
		if (owner == null) {
			return;
		}
		// The § codes are the game's colour formatting codes inside the message text.
		owner.method_7353(class_2561.method_43470("§8[§aShop§8] §f" + this.customer.method_5477().getString()
			+ " §7bought §f" + describe(trade.result()) + " §7for §f" + describe(trade.cost1())
			+ (trade.cost2().method_7960() ? "" : " §7+ §f" + describe(trade.cost2()))
			+ (this.shop.name.isEmpty() ? "" : " §7at §r" + this.shop.name)), false);
	}

	private static String describe(class_1799 stack) {
		return stack.method_7947() + "x " + stack.method_7964().getString();
	}

	/** Marks each offer usable or sold out by what the container currently holds. */
	private void refreshAvailability() {
		class_1263 container = this.shop.isAdmin() ? null : ShopManager.get().getContainer(this.shop);
		for (int i = 0; i < this.offers.size(); i++) {
			class_1914 offer = this.offers.get(i);
			// Admin shops are always available. Player shops need a loaded container that can
			// serve the trade.
			boolean available = this.shop.isAdmin()
				|| container != null && Stock.canTrade(container, this.trades.get(i));
			if (available) {
				offer.method_19275();
			} else {
				offer.method_8254();
			}
		}
	}

	/**
	 * Plays the trade sound at the keeper's position, at most once per
	 * {@value soundCooldownTicks} ticks per shop.
	 */
	public void playYesSound() {
		int now = this.customer.method_37908().method_8503().method_3780();
		// With the last sound at tick 100, a trade at tick 105 is silent and one at tick 110
		// plays.
		if (now - this.shop.lastSoundTick < soundCooldownTicks) {
			return;
		}
		this.shop.lastSoundTick = now;
		// Falls back to the stored shop position while no keeper exists.
		double x = this.shop.entity != null ? this.shop.entity.method_23317() : this.shop.pos.field_1352;
		double y = this.shop.entity != null ? this.shop.entity.method_23318() : this.shop.pos.field_1351;
		double z = this.shop.entity != null ? this.shop.entity.method_23321() : this.shop.pos.field_1350;
		this.customer.method_37908().method_8503().method_3847(this.shop.world).method_43128(null, x, y, z,
			this.method_18010(), class_3419.field_15254, 1F, 1F);
	}

	/** Resends the offers after an availability change so open screens follow immediately. */
	private void resendOffers() {
		if (this.customer.field_7512 instanceof class_1728 handler) {
			this.customer.method_17354(handler.field_7763, this.offers, 0, 0, false, false);
		}
	}

	private int indexOf(class_1914 offer) {
		for (int i = 0; i < this.offers.size(); i++) {
			if (this.offers.get(i) == offer) {
				return i;
			}
		}
		return -1;
	}

	public boolean canInteract(class_1657 player) {
		// Only the customer this merchant was built for, and only while the shop instance is still
		// registered.
		if (player != this.customer || !ShopManager.get().exists(this.shop)) {
			return false;
		}
		if (this.remote) {
			return true;
		}
		if (player.method_37908().method_27983() != this.shop.world) {
			return false;
		}
		return player.method_5707(this.shop.pos) <= maxDistanceSq;
	}

	@Override
	public void method_8259(class_1657 customer) {
		this.currentCustomer = customer;
	}

	@Override
	public class_1657 method_8257() {
		// Reports no customer once canInteract fails, for example after the shop is removed or the
		// player moves out of range.
		return this.currentCustomer != null && !this.canInteract(this.currentCustomer) ? null : this.currentCustomer;
	}

	@Override
	public class_1916 method_8264() {
		return this.offers;
	}

	@Override
	public void method_8261(class_1916 offers) {
		// Offers are decided by the server side alone.
	}

	@Override
	public void method_8258(class_1799 stack) {
	}

	@Override
	public void method_19271(int experience) {
	}

	@Override
	public int method_19269() {
		return 0;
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
