/*
 * Runs a server-side editor window in which a shop owner sets up trades and shop settings by
 * clicking items into display slots instead of moving real items. Each trade is held as three
 * stacks in the fields array: result, first price and second price. Every click is routed to
 * trade-field, control-row or drag handling, and the display is then rebuilt from fields. Rename,
 * mob type and villager look change the shop right away. The trade list is written back to the
 * shop only when the window closes without a delete, and that is skipped if the shop no longer
 * exists.
 */
package com.ixrerel.shopkeepers.gui;

import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.listener.ShopInteractions;
import com.ixrerel.shopkeepers.shop.CreationItem;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.ixrerel.shopkeepers.shop.Trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1826;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * The trade and settings editor for a shop.
 *
 * <p>Layout (4-row window):
 * <ul>
 *   <li>Columns 0..8: up to 9 trades per page.</li>
 *   <li>Row 1: the trade result, what the customer gets.</li>
 *   <li>Row 2: the price.</li>
 *   <li>Row 3: optional second price.</li>
 *   <li>Row 4 (slots 27-35): paging, help, rename, mob type, villager look, stock container, delete.</li>
 * </ul>
 *
 * <p>Display slots accept no items, so item movement is handled manually: <b>holding an item,
 * left-click adds the whole stack, right-click adds one, dragging spreads copies</b>. Your own
 * items are only ever <i>copied</i>; with the cursor empty, left-click takes the item out and
 * right-click takes one out. The trade list is saved when the inventory closes.
 */
public final class ShopEditorScreenHandler extends class_1703 {
    /**
     * Display slot indices run row by row, so index equals row times 9 plus column: indices 0 to
     * 26 are the three trade rows and 27 to 35 are the control row.
     */
    private static final int SIZE = 36;
    private static final int SLOT_PREV = 27;
    private static final int SLOT_PAGE = 28;
    private static final int SLOT_NEXT = 29;
    private static final int SLOT_HELP = 30;
    private static final int SLOT_NAME = 31;
    private static final int SLOT_MOB = 32;
    private static final int SLOT_VARIANT = 33;
    private static final int SLOT_STOCK = 34;
    private static final int SLOT_DELETE = 35;

    private final Shop shop;
    private final class_3222 player;
    /**
     * When true the window was opened away from the shop, and the distance check in method_7597 is
     * skipped.
     */
    private final boolean remote;
    /**
     * Holds only rendered copies, never the real trade data; render overwrites every slot of it
     * from fields and the shop state.
     */
    private final class_1277 display = new class_1277(SIZE);
    /** fields[trade][0=result, 1=cost1, 2=cost2]. */
    private final class_1799[][] fields;
    /**
     * Zero-based page index; page p shows trades p*9 through p*9+8.
     */
    private int page;
    /**
     * Set before the window closes on delete, so that close handling does not save trades and
     * later click handling does not re-render.
     */
    private boolean deleted;
    /** Trade slots visited during a drag; copies of the held item are spread across them. */
    private final List<Integer> dragSlots = new ArrayList<>();
    /**
     * Drag mode captured at drag start: 1 places one per slot, 2 places a full max-size stack, and
     * any other value splits the held count evenly.
     */
    private int dragMode;
    /** Players who already saw the how-to message, so it isn't repeated every open. */
    private static final Set<UUID> tipShown = new HashSet<>();

    private ShopEditorScreenHandler(int syncId, class_1661 playerInventory, class_3222 player, Shop shop,
            boolean remote) {
        super(class_3917.field_18666, syncId);
        this.shop = shop;
        this.player = player;
        this.remote = remote;

        // Uses the larger of the configured limit and the current trade count, so a shop that
        // already has more trades than the limit keeps them all. For example, a limit of 9 with 12
        // trades gives 12 rows.
        int maxTrades = Math.max(ShopConfig.get().maxTrades(), shop.trades.size());
        this.fields = new class_1799[maxTrades][3];
        for (class_1799[] row : fields) {
            Arrays.fill(row, class_1799.field_8037);
        }
        // Copies the trade stacks, so edits do not touch the shop's Trade objects until saveTrades
        // builds new ones.
        for (int i = 0; i < shop.trades.size(); i++) {
            Trade trade = shop.trades.get(i);
            fields[i][0] = trade.result().method_7972();
            fields[i][1] = trade.cost1().method_7972();
            fields[i][2] = trade.cost2().method_7972();
        }

        // Menu slots are added in a fixed order: display slots 0 to 35, then inventory indices 9
        // to 35 as menu slots 36 to 62, then inventory indices 0 to 8 as menu slots 63 to 71.
        // method_7593 relies on this order.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                method_7621(new LockedSlot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            method_7621(new class_1735(playerInventory, col, 8 + col * 18, 162));
        }

        render();
    }

    /**
     * Opens the editor with a title built from the shop name, falling back to a generic label that
     * depends on whether the shop is an admin shop.
     */
    public static void open(class_3222 player, Shop shop, boolean remote) {
        player.method_17355(new class_747((syncId, inventory, p) ->
                new ShopEditorScreenHandler(syncId, inventory, player, shop, remote),
                class_2561.method_43470("Edit "
                        + (shop.name.isEmpty() ? (shop.isAdmin() ? "admin shop" : "shop") : shop.name))));
        // The tip set is static and keyed by player UUID, so the chat tip is sent once per player
        // for as long as the set lives, shared by every editor.
        if (!tipShown.add(player.method_5667())) {
            return;
        }
        player.method_7353(class_2561.method_43470("§6[Shop editor] §7Click an item into a slot to set the trade. "
                + "§fThe editor uses copies, so your items stay in your inventory. "
                + "§7Holding an item: left-click adds the stack, right-click adds 1. "
                + "Empty hand: left-click takes the item out, right-click takes 1 out."), false);
    }

    /**
     * Rounds up by integer division; 20 rows give (20+8)/9 = 3 pages. The max keeps at least one
     * page when fields is empty.
     */
    private int pages() {
        return Math.max(1, (fields.length + 8) / 9);
    }

    /**
     * Drag actions run the editor's drag logic and then the base handling. The display slots are
     * LockedSlots, so the base handling cannot place items into them.
     */
    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 clicker) {
        if (actionType == class_1713.field_7789) {
            handleDrag(slotIndex, button);
            super.method_7593(slotIndex, button, actionType, clicker);
        } else if (slotIndex >= 0 && slotIndex < SIZE) {
            if (slotIndex < SLOT_PREV) {
                clickTradeField(slotIndex, button, actionType);
            } else {
                clickControl(slotIndex, button, actionType);
            }
        } else if (actionType == class_1713.field_7794 && slotIndex >= SIZE
                && slotIndex < this.field_7761.size()) {
            addTradeFromInventory(this.field_7761.get(slotIndex).method_7677());
        } else {
            super.method_7593(slotIndex, button, actionType, clicker);
        }
        // After a delete the window is already closed, so nothing is re-rendered or synced.
        if (!deleted) {
            render();
            method_34252();
        }
    }

    /**
     * Maps a display slot to a trade and a field. On page 1, slot 20 gives trade 9 + 2 = 11 and
     * field 20/9 = 2, the second price. Columns past the last trade row are ignored.
     */
    private void clickTradeField(int slotIndex, int button, class_1713 actionType) {
        int trade = page * 9 + slotIndex % 9;
        int field = slotIndex / 9;
        if (trade >= fields.length) {
            return;
        }
        class_1799 current = fields[trade][field];
        class_1799 cursor = method_34255();
        switch (actionType) {
            case field_7790 -> {
                if (!cursor.method_7960()) {
                    // Left click adds the whole held stack, right click adds one.
                    addCopy(trade, field, cursor, button == 0 ? cursor.method_7947() : 1);
                } else if (!current.method_7960()) {
                    if (button == 0) {
                        fields[trade][field] = class_1799.field_8037;
                    } else {
                        adjust(trade, field, -1);
                    }
                }
            }
            // Shift-click and the drop action both clear the field, as the help icon describes.
            case field_7794, field_7795 -> fields[trade][field] = class_1799.field_8037;
            // A hotbar swap copies the hotbar stack chosen by button into the field; an empty
            // hotbar slot leaves the field unchanged.
            case field_7791 -> {
                class_1799 hotbar = player.method_31548().method_5438(button);
                if (!hotbar.method_7960()) {
                    fields[trade][field] = hotbar.method_7972();
                }
            }
            default -> { /* other click types do nothing */ }
        }
    }

    /** Adds a copy of {@code held} to a field, capped at the stack's max size. */
    private void addCopy(int trade, int field, class_1799 held, int amount) {
        class_1799 current = fields[trade][field];
        // The existing count is added only when the field already holds a matching stack; a
        // different item is replaced outright.
        int base = class_1799.method_31577(current, held) ? current.method_7947() : 0;
        // The count is clamped to between 1 and the held item's max size. For example, 10 emeralds
        // plus a held 64 gives min(64, 74) = 64, while a right-click gives 11.
        int count = Math.max(1, Math.min(held.method_7914(), base + amount));
        fields[trade][field] = held.method_46651(count);
    }

    /** Spreads copies of the held item across the trade slots visited during a drag. */
    private void handleDrag(int slotIndex, int button) {
        // Stage 0 starts a drag, stage 1 records each visited slot, and stage 2 applies the drag.
        int stage = class_1703.method_7594(button);
        if (stage == 0) {
            dragSlots.clear();
            dragMode = class_1703.method_7620(button);
        } else if (stage == 1 && slotIndex >= 0 && slotIndex < SLOT_PREV && !dragSlots.contains(slotIndex)) {
            dragSlots.add(slotIndex);
        } else if (stage == 2 && !dragSlots.isEmpty()) {
            class_1799 held = method_34255();
            if (!held.method_7960()) {
                // In split mode, 64 held items over 4 slots give 16 each, while 2 items over 3
                // slots still give 1 each because of the max. The held stack itself is never
                // reduced here.
                int each = dragMode == 1 ? 1
                        : dragMode == 2 ? held.method_7914() : Math.max(1, held.method_7947() / dragSlots.size());
                for (int slot : dragSlots) {
                    int trade = page * 9 + slot % 9;
                    if (trade < fields.length) {
                        addCopy(trade, slot / 9, held, each);
                    }
                }
            }
            dragSlots.clear();
        }
    }

    /**
     * Changes a field's count by delta, clamped to the max size; a result of 0 empties the field
     * rather than keeping a zero-count stack.
     */
    private void adjust(int trade, int field, int delta) {
        class_1799 stack = fields[trade][field];
        int count = Math.max(0, Math.min(stack.method_7914(), stack.method_7947() + delta));
        fields[trade][field] = count == 0 ? class_1799.field_8037 : stack.method_46651(count);
    }

    /** Shift-clicking an item from the player inventory starts a new trade with it as the result. */
    private void addTradeFromInventory(class_1799 stack) {
        if (stack.method_7960()) {
            return;
        }
        // Uses the first row whose three fields are all empty and switches to the page showing it;
        // row 13, for example, moves to page 1.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0].method_7960() && fields[i][1].method_7960() && fields[i][2].method_7960()) {
                fields[i][0] = stack.method_7972();
                page = i / 9;
                return;
            }
        }
        // Reached only when every row has at least one field set.
        player.method_7353(class_2561.method_43470("§cThis shop has no free trade slots left."), true);
    }

    /**
     * Only plain clicks and shift-clicks act on controls; other action types are ignored. Button 1
     * reverses the cycling direction.
     */
    private void clickControl(int slotIndex, int button, class_1713 actionType) {
        boolean shift = actionType == class_1713.field_7794;
        if (actionType != class_1713.field_7790 && !shift) {
            return;
        }
        boolean right = button == 1;

        switch (slotIndex) {
            case SLOT_PREV -> {
                if (page > 0) {
                    page--;
                }
            }
            case SLOT_NEXT -> {
                if (page < pages() - 1) {
                    page++;
                }
            }
            case SLOT_NAME -> {
                // Closing the editor for the chat rename saves the trades.
                player.method_7346();
                ShopInteractions.beginRename(player, shop);
            }
            // Left-click steps forward and right-click steps back through the allowed mob types.
            case SLOT_MOB -> cycleEntityType(right ? -1 : 1);
            case SLOT_VARIANT -> {
                // Villager look controls work only while the mob type is villager; render shows
                // the icon only then too. Shift-click cycles the biome type and a plain click
                // cycles the profession.
                if (shop.entityType.equals(class_2960.method_60656("villager"))) {
                    if (shift) {
                        shop.villagerType = cycle(class_7923.field_41194.method_10235(), shop.villagerType,
                                right ? -1 : 1);
                    } else {
                        shop.profession = cycle(class_7923.field_41195.method_10235(), shop.profession,
                                right ? -1 : 1);
                    }
                    ShopManager.get().markDirty();
                    ShopManager.get().refreshEntity(shop);
                }
            }
            // Delete requires a shift-click so that a plain click cannot remove the shop.
            case SLOT_DELETE -> {
                if (shift) {
                    delete();
                } else {
                    player.method_7353(class_2561.method_43470("§eShift-click to delete this shop."), true);
                }
            }
            default -> { /* the other controls are display-only */ }
        }
    }

    /**
     * Builds the cycle list from the config in its given order, skipping ids that fail to parse or
     * are not in the entity registry. If none remain, the type is left unchanged.
     */
    private void cycleEntityType(int direction) {
        List<class_2960> allowed = new ArrayList<>();
        for (String id : ShopConfig.get().allowedEntityTypes) {
            class_2960 parsed = class_2960.method_12829(id);
            if (parsed != null && class_7923.field_41177.method_10250(parsed)) {
                allowed.add(parsed);
            }
        }
        if (allowed.isEmpty()) {
            return;
        }
        // If the current type is not in the list, indexOf gives -1. Stepping forward then lands on
        // index 0, and stepping back with 3 entries gives floorMod(-2, 3) = 1.
        int index = allowed.indexOf(shop.entityType);
        index = Math.floorMod(index + direction, allowed.size());
        shop.entityType = allowed.get(index);
        ShopManager.get().markDirty();
        ShopManager.get().refreshEntity(shop);
    }

    /**
     * Sorts the registry ids so the cycling order is stable between clicks. An id missing from the
     * set behaves like index -1, as in cycleEntityType.
     */
    private static class_2960 cycle(Set<class_2960> ids, class_2960 current, int direction) {
        List<class_2960> sorted = new ArrayList<>(ids);
        sorted.sort(class_2960::method_12833);
        int index = sorted.indexOf(current);
        return sorted.get(Math.floorMod(index + direction, sorted.size()));
    }

    /**
     * The flag is set before closing, so the close handler skips saveTrades for a shop that is
     * about to be removed.
     */
    private void delete() {
        deleted = true;
        player.method_7346();
        ShopManager.get().removeShop(shop);
        // Only non-admin shops return one creation item, after the shop has been removed.
        if (!shop.isAdmin()) {
            player.method_31548().method_7398(CreationItem.create(1));
        }
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15008, class_3419.field_15254, 1.0F, 1.0F);
        player.method_7353(class_2561.method_43470("§aShop deleted."
                + (shop.isAdmin() ? "" : " Your shop item was returned.")), false);
    }

    /**
     * Saves the edited trades on every close except after a delete, including the close done for a
     * rename.
     */
    @Override
    public void method_7595(class_1657 closer) {
        super.method_7595(closer);
        if (!deleted) {
            saveTrades();
        }
    }

    private void saveTrades() {
        // The shop may have been removed while the editor was open; saving is skipped so that a
        // removed shop is not marked dirty.
        if (!ShopManager.get().exists(shop)) {
            return;
        }
        List<Trade> trades = new ArrayList<>();
        int incomplete = 0;
        for (class_1799[] row : fields) {
            // Fully blank rows are dropped silently. Only rows with some content that Trade.of
            // rejects are counted and reported.
            boolean blank = row[0].method_7960() && row[1].method_7960() && row[2].method_7960();
            if (blank) {
                continue;
            }
            Optional<Trade> trade = Trade.of(row[0], row[1], row[2]);
            if (trade.isPresent()) {
                trades.add(trade.get());
            } else {
                incomplete++;
            }
        }
        // Replaces the whole trade list, keeping row order but closing any gaps left by blank or
        // rejected rows.
        shop.trades = trades;
        ShopManager.get().markDirty();
        // Two rejected rows, for example, give the message "2 incomplete trades were removed".
        if (incomplete > 0) {
            player.method_7353(class_2561.method_43470("§e" + incomplete + " incomplete trade"
                    + (incomplete == 1 ? " was" : "s were") + " removed (each trade needs an item and a price)."),
                    false);
        }
    }

    /**
     * Shift-click moves are handled in method_7593; this always returns an empty stack, so no
     * stack is transferred on this path.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }

    /**
     * The window stays usable only while the shop exists. A window opened at the shop also
     * requires the player to be in the shop's world and within the 100.0 limit of the distance
     * check to shop.pos.
     */
    @Override
    public boolean method_7597(class_1657 user) {
        if (!ShopManager.get().exists(shop)) {
            return false;
        }
        if (remote) {
            // Opened remotely: no distance check.
            return true;
        }
        return user.method_37908().method_27983() == shop.world && user.method_5707(shop.pos) <= 100.0;
    }

    /**
     * Rebuilds every display slot on each call. Trade stacks are copied, so the display never
     * shares stack objects with fields, and columns past the last trade show empty slots.
     */
    private void render() {
        for (int col = 0; col < 9; col++) {
            int trade = page * 9 + col;
            for (int field = 0; field < 3; field++) {
                class_1799 stack = trade < fields.length ? fields[trade][field].method_7972() : class_1799.field_8037;
                display.method_5447(field * 9 + col, stack);
            }
        }
        // The control row is first filled with filler panes, so the previous, next and villager
        // slots stay as filler when their icon is not shown.
        for (int i = SLOT_PREV; i < SIZE; i++) {
            display.method_5447(i, filler());
        }
        if (page > 0) {
            display.method_5447(SLOT_PREV, icon(class_1802.field_8107, "§ePrevious page"));
        }
        display.method_5447(SLOT_PAGE, icon(class_1802.field_8407, "§fPage " + (page + 1) + " of " + pages()));
        if (page < pages() - 1) {
            display.method_5447(SLOT_NEXT, icon(class_1802.field_8107, "§eNext page"));
        }
        display.method_5447(SLOT_HELP, icon(class_1802.field_8529, "§6How to set up trades",
                "§7Top row: §fwhat the customer gets",
                "§7Row 2: §fthe price",
                "§7Row 3: §foptional second price",
                "",
                "§7Holding an item: §fleft-click adds the stack,",
                "§f  right-click adds 1 (dragging works too)",
                "§7Your items are copied, never taken.",
                "§7Empty hand, left-click: §ftake the item out",
                "§7Empty hand, right-click: §ftake 1 out",
                "§7Shift-click or Q: §fclear the slot",
                "§7Shift-click your inventory: §fnew trade",
                "",
                shop.isAdmin() ? "§dAdmin shop: unlimited stock." : "§7Stock comes from the shop's container,",
                shop.isAdmin() ? "" : "§7and payments are put into it."));
        display.method_5447(SLOT_NAME, icon(class_1802.field_8448, "§eRename shop",
                "§7Current: §f" + (shop.name.isEmpty() ? "(none)" : shop.name),
                "§7Click, then type the name in chat."));

        // An unregistered entity id falls back to a default type for display, and if that type has
        // no spawn egg a fallback item is shown instead.
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
        class_1826 egg = class_1826.method_8019(type);
        display.method_5447(SLOT_MOB, icon(egg != null ? egg : class_1802.field_8086,
                "§eMob: §f" + type.method_5897().getString(), "§7Left click: next", "§7Right click: previous"));

        if (shop.entityType.equals(class_2960.method_60656("villager"))) {
            display.method_5447(SLOT_VARIANT, icon(class_1802.field_16312, "§eVillager look",
                    "§7Profession: §f" + shop.profession.method_12832(),
                    "§7Biome type: §f" + shop.villagerType.method_12832(),
                    "§7Click: change profession",
                    "§7Shift-click: change biome type"));
        }

        if (shop.isAdmin()) {
            display.method_5447(SLOT_STOCK, icon(class_1802.field_8866, "§dAdmin shop", "§7Unlimited stock."));
        } else {
            // Shows whether ShopManager currently returns a container for the shop's stock
            // position; a null result shows the missing warning.
            class_1263 container = ShopManager.get().getContainer(shop);
            display.method_5447(SLOT_STOCK, icon(class_1802.field_8106, "§eStock container",
                    "§7At §f" + shop.container.method_10263() + " " + shop.container.method_10264() + " "
                            + shop.container.method_10260(),
                    container == null ? "§cMissing or not loaded!" : "§aConnected"));
        }
        display.method_5447(SLOT_DELETE, icon(class_1802.field_8077, "§cDelete shop", "§7Shift-click to delete."));
    }

    /**
     * Builds a placeholder stack with a one-space custom name for unused control slots.
     */
    private static class_1799 filler() {
        class_1799 stack = new class_1799(class_1802.field_8871);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        return stack;
    }

    /**
     * Builds a control icon with a styled name. Lore lines are attached only when at least one is
     * given, and each line gets the same style plus a colour.
     */
    private static class_1799 icon(class_1792 item, String name, String... lore) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631,
                class_2561.method_43470(name).method_27694(s -> s.method_10978(false)));
        if (lore.length > 0) {
            List<class_2561> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(class_2561.method_43470(line)
                        .method_27694(s -> s.method_10978(false).method_10977(class_124.field_1080)));
            }
            stack.method_57379(class_9334.field_49632, new class_9290(lines));
        }
        return stack;
    }

    /** Display slots that accept no items and can't be taken from. */
    private static final class LockedSlot extends class_1735 {
        LockedSlot(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        /**
         * Both overrides return false, so the base click and drag handling can neither insert into
         * nor take from display slots; only the editor changes them, through method_5447 on
         * display.
         */
        @Override
        public boolean method_7680(class_1799 stack) {
            return false;
        }

        @Override
        public boolean method_7674(class_1657 player) {
            return false;
        }
    }
}
