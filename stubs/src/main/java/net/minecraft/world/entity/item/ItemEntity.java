// Stand-in for Minecraft's ItemEntity: an item stack lying on the ground.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        // Only Item is saved here; the game's item entity also saves its Age, PickupDelay and
        // Health.
        ItemStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, item).result().ifPresent(t -> tag.put("Item", t));
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.get("Item") != null) item = ItemStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag.get("Item")).result().orElse(ItemStack.EMPTY);
    }

    @Override
    public String toString() {
        return super.toString() + " holding " + item;
    }
}
