// Stand-in for Minecraft's LivingEntity: an entity with health, equipment and head/body rotation.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;
    private float yHeadRot;
    private float yBodyRot;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0f;
    }

    public float getHealth() {
        return health;
    }

    public boolean isBaby() {
        return false;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    public void setYBodyRot(float rot) {
        yBodyRot = rot;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Takes the damage unless the entity is invulnerable or a damage listener refuses it; dies at zero health. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Health drops by the raw amount here; the game also applies armour and a short
        // invulnerability after each hit.
        if (!isAlive() || isInvulnerable()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        health = Math.max(0.0f, health - amount);
        if (health <= 0.0f) die(source);
        return true;
    }

    /** The /kill path for living things: health drops to zero and the entity dies. */
    @Override
    public void kill(ServerLevel level) {
        // The game's kill goes through hurtServer with generic kill damage, so damage listeners
        // see it; here it skips them.
        health = 0.0f;
        die(new DamageSource("genericKill", null));
    }

    protected void die(DamageSource source) {
        // Discarded at once here; the game keeps a dead entity for its death animation.
        discard();
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.put("Health", new FloatTag(health));
        tag.put("yHeadRot", new FloatTag(yHeadRot));
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.get("Health") instanceof FloatTag h) health = h.value();
        if (tag.get("yHeadRot") instanceof FloatTag r) yHeadRot = r.value();
    }

    @Override
    public String toString() {
        return super.toString() + " health " + health + (isBaby() ? " baby" : "");
    }
}
