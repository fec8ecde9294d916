// Stand-in for Minecraft's AbstractVillager: a mob that trades its offers with one player at a time.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob implements Merchant {
    private Player tradingPlayer;
    private MerchantOffers offers = new MerchantOffers();

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    @Override
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    @Override
    public MerchantOffers getOffers() {
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Only the offer's use count rises here; the game's merchant also rewards trade experience
        // and fires the player's trade advancement trigger.
        offer.increaseUses();
    }

    /** The client-side hint that the trade slots changed; nothing to do on the server. */
    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        return 0;
    }

    @Override
    public void overrideXp(int xp) {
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
        return level().isClientSide();
    }

    /** A grown-up merchant with offers and no other customer opens its trading screen to the player. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive() || isBaby() || tradingPlayer != null || offers.isEmpty()) return InteractionResult.PASS;
        startTrading(player);
        return InteractionResult.SUCCESS;
    }

    protected void startTrading(Player player) {
        setTradingPlayer(player);
        openTradingScreen(player, getName(), 1);
    }

    /** The offers are saved with the merchant. */
    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        ListTag saved = new ListTag();
        for (MerchantOffer offer : offers) saved.add(offer.save());
        tag.put("Offers", saved);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.get("Offers") instanceof ListTag saved) {
            offers = new MerchantOffers();
            for (Tag offer : saved) {
                if (offer instanceof CompoundTag data) MerchantOffer.load(data).ifPresent(offers::add);
            }
        }
    }
}
