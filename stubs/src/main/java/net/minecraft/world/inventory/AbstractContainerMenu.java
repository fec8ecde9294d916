// Stand-in for Minecraft's AbstractContainerMenu: an open screen's slots, the stack on the cursor and the game's click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** The slot number of a click outside the screen (drops the cursor stack). */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    // The drag in progress: stage (0 none, 1 collecting slots), kind (0 split evenly, 1 one each, 2 full stacks), slots.
    private int quickcraftStatus;
    private int quickcraftType = -1;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The kind of screen (null for a player's own inventory). */
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Shift-click: moves the slot's stack elsewhere; returns a copy of what was there, EMPTY when nothing moved. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Would send every slot and the cursor to the client; this server has no client, the host reads the menu directly. */
    public void sendAllDataToRemote() {
    }

    /** The menu was closed: the cursor stack goes back to the player's inventory (or drops when it is full). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // In this stub the cursor stack is always offered back to the inventory, while
            // Minecraft throws it on the ground instead when the player has disconnected or been
            // removed from the world.
            player.getInventory().placeItemBackInInventory(carried, Prediction.SERVER_ONLY);
            carried = ItemStack.EMPTY;
        }
    }

    /** Drag buttons: bits 0-1 are the stage (0 start, 1 add a slot, 2 end), bits 2-3 the kind. */
    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    public static int getQuickcraftType(int button) {
        return button >> 2 & 3;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotIndex, button, player);
            return;
        }
        if (quickcraftStatus != 0) { // any other click cancels a drag
            resetQuickCraft();
            return;
        }
        switch (input) {
            case PICKUP -> pickup(slotIndex, button, player);
            case QUICK_MOVE -> quickMove(slotIndex, player);
            case SWAP -> swap(slotIndex, button, player);
            case CLONE -> {
                if (player.isCreative() && carried.isEmpty() && validSlot(slotIndex) && slots.get(slotIndex).hasItem()) {
                    ItemStack item = slots.get(slotIndex).getItem();
                    carried = item.copyWithCount(item.getMaxStackSize());
                }
            }
            case THROW -> {
                if (carried.isEmpty() && validSlot(slotIndex)) {
                    Slot slot = slots.get(slotIndex);
                    int amount = button == 0 ? 1 : slot.getItem().getCount();
                    ItemStack thrown = slot.safeTake(amount, Integer.MAX_VALUE, player);
                    if (!thrown.isEmpty()) player.drop(thrown, true);
                }
            }
            case PICKUP_ALL -> pickupAll(slotIndex, button, player);
            default -> {
            }
        }
    }

    private boolean validSlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < slots.size();
    }

    private void pickup(int slotIndex, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (!validSlot(slotIndex)) return;
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.getItem();
        // This stub goes straight to the plain click handling, while Minecraft first lets the item
        // in the slot or on the cursor take over the click itself, as bundles do.
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    carried = taken;
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) { // different items swap places
                    ItemStack put = carried;
                    carried = inSlot;
                    slot.set(put);
                    slot.onTake(player, inSlot);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) { // e.g. a result slot: adds to the cursor
                slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    private void quickMove(int slotIndex, Player player) {
        if (!validSlot(slotIndex)) return;
        Slot slot = slots.get(slotIndex);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotIndex);
        while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
            moved = quickMoveStack(player, slotIndex);
        }
    }

    private void swap(int slotIndex, int button, Player player) {
        if (!validSlot(slotIndex) || !(button >= 0 && button < 9 || button == 40)) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotIndex);
        ItemStack other = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (other.isEmpty() && inSlot.isEmpty()) return;
        if (other.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, inSlot);
                slot.set(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(other)) {
                int max = slot.getMaxStackSize(other);
                if (other.getCount() > max) {
                    slot.set(other.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.set(other);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(other)) {
            int max = slot.getMaxStackSize(other);
            if (other.getCount() > max) {
                slot.set(other.split(max));
                slot.onTake(player, inSlot);
                inventory.placeItemBackInInventory(inSlot, Prediction.SERVER_ONLY);
            } else {
                inventory.setItem(button, inSlot);
                slot.set(other);
                slot.onTake(player, inSlot);
            }
        }
    }

    /** Double click: pulls matching items from the other slots onto the cursor, partial stacks first. */
    private void pickupAll(int slotIndex, int button, Player player) {
        if (!validSlot(slotIndex) || carried.isEmpty()) return;
        Slot clickedSlot = slots.get(slotIndex);
        if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                ItemStack item = slot.getItem();
                // Any slot holding a matching item can be emptied here, while Minecraft also asks
                // the menu whether pick-all may take from that slot, which lets crafting menus
                // keep their result slot out.
                if (item.isEmpty() || !ItemStack.isSameItemSameComponents(item, carried) || !slot.mayPickup(player)) continue;
                if (pass == 0 && item.getCount() == item.getMaxStackSize()) continue;
                ItemStack taken = slot.safeTake(item.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    private void quickCraft(int slotIndex, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus || carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == 0) {
            quickcraftType = getQuickcraftType(button);
            boolean valid = quickcraftType == 0 || quickcraftType == 1 || quickcraftType == 2 && player.isCreative();
            if (valid) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            if (validSlot(slotIndex)) {
                Slot slot = slots.get(slotIndex);
                // Any slot that passes these checks joins the drag in this stub, while Minecraft
                // also asks the menu whether dragging into that slot is allowed, so crafting menus
                // can keep their result slot out.
                if (canItemQuickReplace(slot, carried) && slot.mayPlace(carried)
                        && (quickcraftType == 2 || carried.getCount() > quickcraftSlots.size())) {
                    quickcraftSlots.add(slot);
                }
            }
        } else if (quickcraftStatus == 2) {
            if (quickcraftSlots.size() == 1) {
                int only = quickcraftSlots.iterator().next().index;
                int kind = quickcraftType;
                resetQuickCraft();
                pickup(only, kind, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int left = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    if (!canItemQuickReplace(slot, carried) || !slot.mayPlace(carried)) continue;
                    int existing = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int share = switch (quickcraftType) {
                        case 0 -> source.getCount() / quickcraftSlots.size();
                        case 1 -> 1;
                        default -> source.getMaxStackSize();
                    };
                    int target = Math.min(existing + share, slot.getMaxStackSize(source));
                    if (quickcraftType != 2) target = Math.min(target, existing + left); // creative fills keep the cursor
                    if (target <= existing) continue;
                    if (quickcraftType != 2) left -= target - existing;
                    slot.set(source.copyWithCount(target));
                }
                carried = source.copyWithCount(left);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    private void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** An empty slot, or one holding the same item with room for it. */
    private static boolean canItemQuickReplace(Slot slot, ItemStack stack) {
        ItemStack inSlot = slot.getItem();
        return inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, stack)
                && inSlot.getCount() < slot.getMaxStackSize(inSlot);
    }

    /**
     * Moves the stack into slots start..end-1 (backwards when reverse): first onto matching stacks, then into
     * empty slots. The stack shrinks by what was moved; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack inSlot = slot.getItem();
                if (inSlot.isEmpty() || !ItemStack.isSameItemSameComponents(stack, inSlot)) continue;
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int add = Math.min(room, stack.getCount());
                if (add > 0) {
                    stack.shrink(add);
                    inSlot.grow(add);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // This pass keeps filling empty slots until the stack runs out or the range ends, while
        // Minecraft stops after the first empty slot it fills.
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
            moved = true;
        }
        return moved;
    }
}
