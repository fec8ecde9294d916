/*
 * Builds the looks menu of a shop: a 27-slot display of locked buttons above the player's own
 * inventory, where each button is stored as a pair of left and right click callbacks in the order
 * it was added. A click on a display slot runs its callback. The callback changes the shop's
 * fields and asks ShopManager to save and refresh the entity, while sign shops change their form
 * through changeForm. After every click the whole display is rebuilt from the shop's current state
 * and sent again, so labels always show the new values. The menu stays open only while the shop
 * exists, the player may edit it and, unless it was opened remotely, the player is close by.
 */
package com.ixrerel.shopkeepers.gui;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.ShopForms;
import com.ixrerel.shopkeepers.shop.ShopLooks;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.ixrerel.shopkeepers.shop.SignShops;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * The looks GUI of a shop: each button cycles one setting of the shop entity (left click forward,
 * right click backward); sign shops choose their wood type and style instead. The hand item
 * button takes the item carried on the cursor. Back to the editor with the arrow.
 */
public final class MobLooksScreenHandler extends AbstractContainerMenu {

    /**
     * Three rows of nine, matching GENERIC_9x3; display slots are menu indices 0..26, so clicked
     * can compare a slot index against SIZE directly.
     */
    private static final int SIZE = 27;
    /**
     * The second slot of the middle row; buttons fill 10..16 first, then wrap to slots 1..9.
     */
    private static final int FIRST_BUTTON = 10;
    /**
     * The middle of the bottom row; click checks it before the button mapping, so it never counts
     * as a button.
     */
    private static final int SLOT_BACK = 22;

    /**
     * The remote flag is passed on to the editor and skips the distance check in stillValid.
     */
    public static void open(ServerPlayer player, Shop shop, boolean remote) {
        // The factory ignores its own player argument and uses the ServerPlayer given to open.
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, menuPlayer) -> new MobLooksScreenHandler(syncId, inventory, player, shop, remote),
                Messages.text(shop.isSign() ? "looks.sign_title" : "looks.title")));
    }

    private final Shop shop;
    private final ServerPlayer player;
    private final boolean remote;
    private final SimpleContainer display = new SimpleContainer(SIZE);
    /** Callbacks per button: [left click, right click]. */
    private final List<Runnable[]> buttons = new ArrayList<>();

    /**
     * Slots are added in a fixed order: the 27 display slots, then 27 main-inventory slots, then 9
     * hotbar slots, for 63 menu slots in all.
     */
    private MobLooksScreenHandler(int syncId, Inventory playerInventory, ServerPlayer player, Shop shop, boolean remote) {
        super(MenuType.GENERIC_9x3, syncId);
        this.shop = shop;
        this.player = player;
        this.remote = remote;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Display slot col + row * 9 maps menu index to container index one to one, so a
                // slot number from clicked is also the display index.
                addSlot(new ShopEditorScreenHandler.LockedSlot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The offset of 9 skips the hotbar, so this covers player inventory indices 9..35.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 144));
        }

        // Fills the display before the menu is first synced, so the client sees the buttons at
        // once.
        render();
    }

    public Shop shop() {
        return shop;
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player clicker) {
        // the display slots only react to normal and shift clicks, everything else on them is
        // ignored; shift clicks in the player inventory are blocked.
        if (slotIndex >= 0 && slotIndex < SIZE) {
            // Other input types on a display slot, such as swaps, throws or drags, do nothing.
            if (actionType == ContainerInput.PICKUP || actionType == ContainerInput.QUICK_MOVE) {
                click(slotIndex, button);
            }
        } else if (actionType != ContainerInput.QUICK_MOVE) {
            // Normal clicks in the player inventory go through vanilla handling, which lets an
            // item be picked up onto the cursor for the hand item button.
            super.clicked(slotIndex, button, actionType, clicker);
        }
        // A click may have opened the editor (back arrow), which replaces this menu; in that case
        // nothing is redrawn here.
        if (player.containerMenu == this) {
            render();
            sendAllDataToRemote();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Nothing is ever shift-moved; clicked already ignores QUICK_MOVE outside the display.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player user) {
        // A removed shop or lost edit permission closes the menu, even when it was opened
        // remotely.
        if (!ShopManager.get().exists(shop) || !ShopManager.canEdit(user, shop)) {
            return false;
        }
        if (remote) {
            return true;
        }
        // Same dimension, and squared distance at most 100, which means within 10 blocks of
        // shop.pos.
        return user.level().dimension() == shop.world && user.distanceToSqr(shop.pos) <= 10 * 10;
    }

    // --------------------------------------------------------------------------------
    // Clicks
    // --------------------------------------------------------------------------------

    private void click(int slot, int button) {
        if (slot == SLOT_BACK) {
            ShopEditorScreenHandler.open(player, shop, remote);
            return;
        }
        // Buttons past the middle row sit in top-row slots 1..9 (see add); slot 0 and the bottom
        // row hold no button.
        int index = slot == 0 || slot > 16 ? -1
                : slot < FIRST_BUTTON ? slot + 16 - FIRST_BUTTON : slot - FIRST_BUTTON;
        // For example, slot 12 gives index 2 and slot 3 gives 3 + 16 - 10 = 9, the tenth button.
        // Indices past the list are empty filler slots and are ignored.
        if (index < 0 || index >= buttons.size()) {
            return;
        }
        // Button 1 is a right click; any other value, including shift clicks, runs the left
        // action.
        Runnable action = buttons.get(index)[button == 1 ? 1 : 0];
        if (action != null) {
            action.run();
        }
    }

    // --------------------------------------------------------------------------------
    // Display
    // --------------------------------------------------------------------------------

    private void render() {
        // Every slot is reset and the button list cleared first. Button indices then restart at 0
        // and match this render's slots, and icons of buttons that no longer exist are removed.
        for (int i = 0; i < SIZE; i++) {
            display.setItem(i, filler());
        }
        buttons.clear();

        // Sign shops get only their own two buttons and back arrow.
        if (shop.isSign()) {
            renderSign();
            return;
        }

        Identifier type = shop.entityType;
        boolean villager = type.equals(Identifier.withDefaultNamespace("villager"));
        List<String> cycleLore = Messages.lines("looks.cycle_lore");

        // Added first, so profession and biome always take slots 10 and 11.
        if (villager) {
            add(ShopEditorScreenHandler.icon(Items.LECTERN,
                            Messages.get("looks.profession", "value", shop.profession.getPath()), cycleLore),
                    () -> cycleVillager(true, 1), () -> cycleVillager(true, -1));
            add(ShopEditorScreenHandler.icon(Items.GRASS_BLOCK,
                            Messages.get("looks.biome", "value", shop.villagerType.getPath()), cycleLore),
                    () -> cycleVillager(false, 1), () -> cycleVillager(false, -1));
        }

        if (ShopLooks.canBeBaby(type)) {
            // A missing key parses as false, so the shop counts as grown up.
            boolean baby = Boolean.parseBoolean(shop.looks.get(ShopLooks.BABY));
            // The new value is captured at render time, which is safe because every click renders
            // again; both mouse buttons toggle.
            Runnable toggle = () -> setLook(ShopLooks.BABY, String.valueOf(!baby));
            add(ShopEditorScreenHandler.icon(Items.EGG,
                            Messages.get("looks.baby", "value", pretty(String.valueOf(baby))),
                            Messages.lines(baby ? "looks.baby_lore_grown" : "looks.baby_lore_baby")),
                    toggle, toggle);
        }

        // One button per choice for this entity type; the label comes from the key
        // looks.label.<choice key>.
        for (ShopLooks.Choice choice : ShopLooks.choicesFor(type)) {
            String value = ShopLooks.value(shop.looks, choice);
            String label = Messages.get("looks.label." + choice.key());
            add(ShopEditorScreenHandler.icon(iconFor(choice, value),
                            Messages.get("looks.choice", "label", label, "value", pretty(value)), cycleLore),
                    () -> cycle(choice, 1), () -> cycle(choice, -1));
        }

        if (ShopLooks.canHoldItem(type)) {
            ItemStack shown;
            if (shop.handItem.isEmpty()) {
                shown = ShopEditorScreenHandler.icon(Items.ITEM_FRAME,
                        Messages.get("looks.hand_empty"),
                        Messages.lines("looks.hand_empty_lore"));
            } else {
                // a single copy of the hand item, with non-italic lore
                shown = shop.handItem.copyWithCount(1);
                List<Component> lore = new ArrayList<>();
                for (String line : Messages.lines("looks.hand_lore")) {
                    lore.add(Component.literal(line).withStyle(style -> style.withItalic(false)));
                }
                shown.set(DataComponents.LORE, new ItemLore(lore));
            }
            Runnable set = this::setHandItem;
            // both clicks take the carried item
            add(shown, set, set);
        }

        // Only entity shops can reach this, since renderSign always adds two buttons; the barrier
        // sits in the centre slot.
        if (buttons.isEmpty()) {
            display.setItem(13, ShopEditorScreenHandler.icon(Items.BARRIER, Messages.get("looks.none")));
        }
        display.setItem(SLOT_BACK, ShopEditorScreenHandler.icon(Items.ARROW, Messages.get("looks.back")));
    }

    /** A sign shop has two settings: the wood type and whether the sign is hanging. */
    private void renderSign() {
        var current = SignShops.variantOf(shop);
        add(ShopEditorScreenHandler.icon(current.item(),
                        Messages.get("looks.sign_wood", "value", SignShops.woodName(shop.signWood)),
                        Messages.lines("looks.cycle_lore")),
                () -> cycleWood(1), () -> cycleWood(-1));
        Runnable toggle = this::toggleHanging;
        // The lantern icon means hanging; the lore picks the text for the style a click switches
        // to.
        add(ShopEditorScreenHandler.icon(shop.signHanging ? Items.LANTERN : Items.OAK_SIGN,
                Messages.get("looks.sign_style", "value", Messages.get(shop.signHanging ? "looks.sign_hanging" : "looks.sign_normal")),
                Messages.lines(shop.signHanging ? "looks.sign_style_lore_normal" : "looks.sign_style_lore_hanging")), toggle, toggle);
        display.setItem(SLOT_BACK, ShopEditorScreenHandler.icon(Items.ARROW, Messages.get("looks.back")));
    }

    /** Moves to the next (or previous) wood type – only among the existing variants of the same style. */
    private void cycleWood(int direction) {
        // Only variants of the current style are candidates, so cycling never changes normal to
        // hanging.
        List<SignShops.Variant> woods = new ArrayList<>();
        for (SignShops.Variant variant : SignShops.variants()) {
            if (variant.hanging() == shop.signHanging) {
                woods.add(variant);
            }
        }
        // If the current variant is not in the list, the index is -1, and floorMod still yields a
        // valid position.
        int index = woods.indexOf(SignShops.variantOf(shop));
        // variants that cannot be applied are skipped
        for (int step = 1; step < woods.size(); step++) {
            SignShops.Variant next = woods.get(Math.floorMod(index + direction * step, woods.size()));
            if (ShopManager.get().changeForm(shop, new ShopForms.Form(null, next))) {
                return;
            }
        }
    }

    /**
     * Switches between normal and hanging with the same wood type, if that variant exists.
     */
    private void toggleHanging() {
        SignShops.Variant other = new SignShops.Variant(shop.signWood, !shop.signHanging);
        // The short-circuit skips changeForm when the variant does not exist; either failure shows
        // the overlay message.
        if (!SignShops.variants().contains(other) || !ShopManager.get().changeForm(shop, new ShopForms.Form(null, other))) {
            player.sendOverlayMessage(Messages.text(other.hanging() ? "looks.sign_no_hanging" : "looks.sign_no_normal"));
        }
    }

    private void add(ItemStack icon, Runnable left, Runnable right) {
        // For example, the third button lands in slot 12 and the eighth in 17 - 16 = 1.
        int slot = FIRST_BUTTON + buttons.size();
        if (slot > 16) {
            // once the middle row is full, the buttons continue in the top row
            slot -= 16;
        }
        display.setItem(slot, icon);
        buttons.add(new Runnable[]{left, right});
    }

    // --------------------------------------------------------------------------------
    // Changing looks
    // --------------------------------------------------------------------------------

    private void cycleVillager(boolean profession, int direction) {
        if (profession) {
            // The registry's keys are copied into a new list because cycle sorts the list it gets.
            shop.profession = cycle(new ArrayList<>(BuiltInRegistries.VILLAGER_PROFESSION.keySet()), shop.profession, direction);
        } else {
            shop.villagerType = cycle(new ArrayList<>(BuiltInRegistries.VILLAGER_TYPE.keySet()), shop.villagerType, direction);
        }
        // Marks the shop for saving and updates the living entity to the new profession or biome.
        ShopManager.get().markDirty();
        ShopManager.get().refreshEntity(shop);
    }

    private static Identifier cycle(List<Identifier> ids, Identifier current, int direction) {
        // Sorting gives a fixed order that does not depend on registry iteration. An unknown
        // current id has index -1, so forward gives the first id and backward floorMod(-2, n), the
        // second to last.
        ids.sort(Identifier::compareTo);
        int index = ids.indexOf(current);
        return ids.get(Math.floorMod(index + direction, ids.size()));
    }

    private void cycle(ShopLooks.Choice choice, int direction) {
        List<String> values = choice.values();
        int index = values.indexOf(ShopLooks.value(shop.looks, choice));
        // Wraps around at both ends; for example, with three values, backward from index 0 gives
        // index 2.
        setLook(choice.key(), values.get(Math.floorMod(index + direction, values.size())));
    }

    private void setLook(String key, String value) {
        shop.looks.put(key, value);
        ShopManager.get().markDirty();
        // Looks go through rebuildEntity, while profession, biome and hand item use refreshEntity.
        ShopManager.get().rebuildEntity(shop);
    }

    /** Takes one of the carried item as the hand item; an empty cursor removes it. */
    private void setHandItem() {
        ItemStack carried = getCarried();
        // The cursor stack is left as it is; only a one-item copy is stored.
        shop.handItem = carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
        ShopManager.get().markDirty();
        ShopManager.get().refreshEntity(shop);
    }

    // --------------------------------------------------------------------------------
    // Icons
    // --------------------------------------------------------------------------------

    /** An item that represents a look. */
    private static Item iconFor(ShopLooks.Choice choice, String value) {
        // Only sheep_color depends on the value; llama colour always shows white carpet.
        return switch (choice.key()) {
            case "fox_type" -> Items.SWEET_BERRIES;
            case "panda_type" -> Items.BAMBOO;
            case "rabbit_type" -> Items.RABBIT_FOOT;
            case "parrot_variant" -> Items.FEATHER;
            case "cat_variant" -> Items.STRING;
            case "wolf_variant" -> Items.BONE;
            case "llama_color" -> Compat.dyed(DyeColor.WHITE, "carpet");
            // The dye's serialized name plus _wool in the default namespace selects the wool of
            // that colour.
            case "sheep_color" -> BuiltInRegistries.ITEM.getValue(
                    Identifier.withDefaultNamespace(ShopLooks.dye(value).getSerializedName() + "_wool"));
            case "powered" -> Items.CREEPER_HEAD;
            case "pumpkin" -> Items.CARVED_PUMPKIN;
            default -> Items.NAME_TAG;
        };
    }

    /** Yes/no for booleans; otherwise underscores become spaces ({@code dark_oak} becomes {@code dark oak}). */
    private static String pretty(String value) {
        // For example, dark_oak becomes dark oak, and true becomes the looks.yes text.
        return switch (value) {
            case "true" -> Messages.get("looks.yes");
            case "false" -> Messages.get("looks.no");
            default -> value.replace('_', ' ');
        };
    }

    private static ItemStack filler() {
        ItemStack pane = new ItemStack(Compat.dyed(DyeColor.GRAY, "stained_glass_pane"));
        // A single space as custom name, so hovering a filler pane shows a blank name instead of
        // the item's.
        pane.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return pane;
    }
}
