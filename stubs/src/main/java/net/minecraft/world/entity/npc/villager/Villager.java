// Stand-in for Minecraft's Villager: a merchant with villager data and experience, who gives traders a discount.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(
            BuiltInRegistries.VILLAGER_TYPE.get(VillagerType.PLAINS.identifier()).orElseThrow(),
            BuiltInRegistries.VILLAGER_PROFESSION.get(VillagerProfession.NONE.identifier()).orElseThrow(), 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        villagerData = data;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        villagerXp = xp;
    }

    @Override
    public void overrideXp(int xp) {
        villagerXp = xp;
    }

    /** Each trade teaches the villager the offer's experience. */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        super.notifyTrade(offer);
        // Experience only adds up in this stub: the villager's level never rises, while Minecraft
        // promotes a villager once it has gathered enough experience for the next level.
        villagerXp += offer.getXp();
    }

    @Override
    public boolean showProgressBar() {
        return true;
    }

    /** Villagers stay when players go away. */
    @Override
    protected boolean removeWhenFarAway() {
        return false;
    }

    /** Before each trading session the customer gets a discount: every offer costs one item less. */
    @Override
    protected void startTrading(Player player) {
        updateSpecialPrices(player);
        super.startTrading(player);
    }

    private void updateSpecialPrices(Player player) {
        // Every customer gets the same flat one-item cut on every offer here, while Minecraft
        // works each player's discount out from their reputation with this villager and from the
        // Hero of the Village effect.
        for (MerchantOffer offer : getOffers()) offer.addToSpecialPriceDiff(-1);
    }

    /** When the session ends the discount goes away again. */
    @Override
    public void setTradingPlayer(Player player) {
        if (player == null && getTradingPlayer() != null) {
            for (MerchantOffer offer : getOffers()) offer.resetSpecialPriceDiff();
        }
        super.setTradingPlayer(player);
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        CompoundTag data = new CompoundTag();
        data.putString("type", BuiltInRegistries.VILLAGER_TYPE.getKey(villagerData.type().value()).toString());
        data.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.profession().value()).toString());
        data.putInt("level", villagerData.level());
        tag.put("VillagerData", data);
        tag.putInt("Xp", villagerXp);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.get("VillagerData") instanceof CompoundTag data) {
            VillagerData loaded = villagerData.withLevel(data.getIntOr("level", villagerData.level()));
            Identifier type = Identifier.tryParse(data.getStringOr("type", ""));
            if (type != null) loaded = BuiltInRegistries.VILLAGER_TYPE.get(type).map(loaded::withType).orElse(loaded);
            Identifier profession = Identifier.tryParse(data.getStringOr("profession", ""));
            if (profession != null) {
                loaded = BuiltInRegistries.VILLAGER_PROFESSION.get(profession).map(loaded::withProfession).orElse(loaded);
            }
            villagerData = loaded;
        }
        villagerXp = tag.getIntOr("Xp", villagerXp);
    }

    @Override
    public String toString() {
        return super.toString() + " " + villagerData.type().value() + " " + villagerData.profession().value()
                + " level " + villagerData.level();
    }
}
