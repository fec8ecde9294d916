// Stand-in for Minecraft's Merchant: something a player trades with through the merchant menu.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    /** A trade of this offer was made (the payment is already taken). */
    void notifyTrade(MerchantOffer offer);

    /** The result slot now shows this stack. */
    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    boolean isClientSide();

    /** Whether the player's merchant menu stays open. */
    default boolean stillValid(Player player) {
        return getTradingPlayer() == player;
    }

    /** Opens the merchant menu on this merchant's offers for the player and sends them the offers. */
    default void openTradingScreen(Player player, Component title, int level) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), title));
        if (player.containerMenu instanceof MerchantMenu menu && !getOffers().isEmpty()) {
            player.sendMerchantOffers(menu.containerId, getOffers(), level, getVillagerXp(), showProgressBar(), false);
        }
    }
}
