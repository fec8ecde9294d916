// Stand-in for Minecraft's Mob: a living entity that may have AI, may despawn and drops its equipment by chance.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** Beyond this distance from the nearest player a mob that may despawn is removed. */
    private static final double DESPAWN_DISTANCE = 128.0;
    private static final Random RANDOM = new Random();

    private boolean noAi;
    private boolean persistenceRequired;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Whether this kind of mob goes away when no player is near. */
    protected boolean removeWhenFarAway() {
        return true;
    }

    /** Removes the mob when it may despawn and the nearest player is too far away. */
    public void checkDespawn() {
        if (persistenceRequired || getCustomName() != null || !removeWhenFarAway()) return;
        Player nearest = level().getNearestPlayer(this, -1.0);
        if (nearest != null && nearest.distanceToSqr(this) > DESPAWN_DISTANCE * DESPAWN_DISTANCE) discard();
    }

    /** On death each equipped item falls to the ground with its drop chance. */
    @Override
    protected void die(DamageSource source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && RANDOM.nextFloat() < dropChances.getOrDefault(slot, 0.085f)
                    && level() instanceof ServerLevel serverLevel) {
                serverLevel.addFreshEntity(new ItemEntity(serverLevel, getX(), getY(), getZ(), stack));
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        super.die(source);
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) checkDespawn();
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putBoolean("NoAI", noAi);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        ItemStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, getItemBySlot(EquipmentSlot.MAINHAND)).result()
                .ifPresent(t -> tag.put("MainHand", t));
        tag.put("MainHandDropChance", new FloatTag(dropChances.getOrDefault(EquipmentSlot.MAINHAND, 0.085f)));
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        noAi = tag.getBooleanOr("NoAI", noAi);
        persistenceRequired = tag.getBooleanOr("PersistenceRequired", persistenceRequired);
        if (tag.get("MainHand") != null) {
            ItemStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag.get("MainHand")).result()
                    .ifPresent(stack -> setItemSlot(EquipmentSlot.MAINHAND, stack));
        }
        if (tag.get("MainHandDropChance") instanceof FloatTag chance) {
            dropChances.put(EquipmentSlot.MAINHAND, chance.value());
        }
    }
}
