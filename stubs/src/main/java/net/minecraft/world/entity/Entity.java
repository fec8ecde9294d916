// Stand-in for Minecraft's Entity: a thing in a level with a type, position, rotation, tags, a name and saved data.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new LinkedHashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean removed;
    private int remainingFireTicks;
    private boolean silent;
    private boolean invulnerable;
    protected int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    /** The custom name if there is one, else the type's name. */
    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // --- position and rotation ---

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves and turns the entity at once. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public double distanceToSqr(Vec3 pos) {
        return position().distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** The box the entity takes up: its width around its feet position, its height upwards. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double getEyeY() {
        // The eye height is fixed per type in this stub; in Minecraft it follows the entity's
        // current pose, so it drops when crouching.
        return y + type.getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public boolean isShiftKeyDown() {
        // Always false in this stub; in Minecraft it reads the entity's crouching flag.
        return false;
    }

    /** A player's right-click on the entity; plain entities do nothing with it. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // --- life ---

    public void tick() {
        tickCount++;
        // Fire only counts down in this stub; Minecraft also puts it out when the entity is in
        // water.
        if (remainingFireTicks > 0) {
            // Burning hurts once a second until the fire goes out.
            if (remainingFireTicks % 20 == 0 && level instanceof ServerLevel serverLevel) {
                hurtServer(serverLevel, new DamageSource("onFire", null), 1.0f);
            }
            remainingFireTicks--;
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    /** Removes the entity from its level without a death. */
    public void discard() {
        removed = true;
    }

    /** The /kill path: the entity is removed. */
    public void kill(ServerLevel level) {
        discard();
    }

    /** Plain entities take no damage. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** A lightning strike sets the entity on fire for 8 seconds and deals 5 damage. */
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        remainingFireTicks = Math.max(remainingFireTicks, 160);
        hurtServer(level, new DamageSource("lightningBolt", lightning), 5.0f);
    }

    /** Sets the entity on fire for at least that long. */
    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    // --- saving ---

    /** Whether the level writes this entity into its save; removed entities are not saved. */
    public boolean shouldBeSaved() {
        return !removed;
    }

    /** Writes the type id and the entity's data, if it is to be saved at all. */
    public boolean save(CompoundTag tag) {
        if (!shouldBeSaved()) return false;
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public void saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(new DoubleTag(x));
        pos.add(new DoubleTag(y));
        pos.add(new DoubleTag(z));
        // Only position and rotation are saved in this stub; Minecraft also writes the velocity
        // under Motion.
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(new FloatTag(yRot));
        rotation.add(new FloatTag(xRot));
        tag.put("Rotation", rotation);
        // The UUID is written as a string in this stub; Minecraft stores it as an array of four
        // ints.
        tag.putString("UUID", uuid.toString());
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("Silent", silent);
        tag.putBoolean("Invulnerable", invulnerable);
        if (customName != null) {
            Component.CODEC.encodeStart(NbtOps.INSTANCE, customName).result().ifPresent(t -> tag.put("CustomName", t));
        }
        tag.putBoolean("CustomNameVisible", customNameVisible);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(new StringTag(t));
            tag.put("Tags", list);
        }
    }

    /** Reads what saveWithoutId wrote; missing keys keep the current values. */
    public void load(CompoundTag tag) {
        if (tag.get("Pos") instanceof ListTag pos && pos.size() == 3) {
            setPos(number(pos.get(0)), number(pos.get(1)), number(pos.get(2)));
        }
        if (tag.get("Rotation") instanceof ListTag rotation && rotation.size() == 2) {
            yRot = (float) number(rotation.get(0));
            xRot = (float) number(rotation.get(1));
        }
        String id = tag.getStringOr("UUID", "");
        if (!id.isEmpty()) setUUID(UUID.fromString(id));
        remainingFireTicks = tag.getIntOr("Fire", remainingFireTicks);
        silent = tag.getBooleanOr("Silent", silent);
        invulnerable = tag.getBooleanOr("Invulnerable", invulnerable);
        if (tag.get("CustomName") != null) {
            customName = Component.CODEC.parse(NbtOps.INSTANCE, tag.get("CustomName")).result().orElse(null);
        }
        customNameVisible = tag.getBooleanOr("CustomNameVisible", customNameVisible);
        if (tag.get("Tags") instanceof ListTag list) {
            tags.clear();
            for (Tag t : list) if (t instanceof StringTag s) tags.add(s.value());
        }
    }

    private static double number(Tag tag) {
        return tag instanceof DoubleTag d ? d.value() : tag instanceof FloatTag f ? f.value() : 0.0;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id + " " + getName().getString() + " " + uuid + " at " + x + " " + y + " " + z;
    }
}
