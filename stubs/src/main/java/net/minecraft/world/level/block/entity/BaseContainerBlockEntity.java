// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding a fixed number of item slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, int size) {
        super(pos);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    /** "Items": one {slot, item} per non-empty slot. */
    @Override
    public void saveAdditional(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot].isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            // Unlike Minecraft, which writes a "Slot" byte with the item's fields beside it, each
            // entry here has an int "slot" and the item nested under "item".
            entry.putInt("slot", slot);
            ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, items[slot]).result().ifPresent(item -> entry.put("item", item));
            list.add(entry);
        }
        tag.put("Items", list);
    }

    @Override
    public void loadAdditional(CompoundTag tag) {
        Arrays.fill(items, ItemStack.EMPTY);
        if (!(tag.get("Items") instanceof ListTag list)) return;
        for (Tag element : list) {
            if (!(element instanceof CompoundTag entry)) continue;
            int slot = entry.getIntOr("slot", -1);
            if (slot < 0 || slot >= items.length || entry.get("item") == null) continue;
            items[slot] = ItemStack.CODEC.parse(NbtOps.INSTANCE, entry.get("item")).result().orElse(ItemStack.EMPTY);
        }
    }
}
