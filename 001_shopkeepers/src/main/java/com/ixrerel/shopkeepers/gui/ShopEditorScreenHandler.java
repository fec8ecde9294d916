/*
 * Builds a 36-slot editor view over one shop's trades and keeps every edit in a private grid of
 * copies, `fields`, with one row of three stacks per trade. Clicks on display slots 0–26 change
 * `fields`, clicks on slots 27–35 run the page, mob, variant, rename and delete controls, and
 * after each click `render` rebuilds `display` from `fields` and the shop. The shop's trade list
 * is replaced only when the screen closes, through `method_7595` and `saveTrades`, and not at all
 * once `delete` has run. Shift-clicking a stack in the player's own inventory seeds a new trade
 * instead of moving the stack.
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
 * The trade editor: pages of 9 trade columns. Each column has the
 * trade result on top, the first cost in the middle and an optional second cost
 * at the bottom. Items are copies, so editing never moves real items out of the
 * player's inventory.
 */
public final class ShopEditorScreenHandler extends class_1703 {

    /**
     * Display slots 0–35: slots below SLOT_PREV form three rows of nine trade fields, with index
     * field * 9 + column, and slots 27–35 are the control row.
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
     * When true, method_7597 skips the world and distance check and keeps the screen valid for as
     * long as the shop exists.
     */
    private final boolean remote;
    /**
     * Only a view: render overwrites all 36 slots after every click, so anything placed here is
     * lost and `fields` stays the source of truth.
     */
    private final class_1277 display = new class_1277(SIZE);
    /**
     * fields[trade] holds the result, the first cost and the second cost. The row count is fixed
     * at construction, and empty positions hold class_1799.field_8037 instead of null.
     */
    private final class_1799[][] fields;
    /**
     * Zero-based page index; page p shows trades 9p through 9p + 8.
     */
    private int page;
    /**
     * Set by delete so that neither the re-render in method_7593 nor saveTrades on close runs for
     * a removed shop.
     */
    private boolean deleted;

    /**
     * State of one drag gesture, shared across the start, add-slot and end calls of handleDrag;
     * only trade-field indices are collected.
     */
    private final List<Integer> dragSlots = new ArrayList<>();
    private int dragMode;

    /**
     * Static and keyed by player UUID, so the chat tip is sent once per player across all editors;
     * nothing in this class ever removes entries.
     */
    private static final Set<UUID> tipShown = new HashSet<>();

    public static void open(class_3222 player, Shop shop, boolean remote) {
        player.method_17355(new class_747(
                (syncId, inv, p) -> new ShopEditorScreenHandler(syncId, inv, player, shop, remote),
                class_2561.method_43470("Edit " + (shop.name.isEmpty() ? (shop.isAdmin() ? "admin shop" : "shop") : shop.name))));
        // Set.add returns true only on the first insert, which gates the tip.
        if (tipShown.add(player.method_5667())) {
            player.method_7353(class_2561.method_43470("§6[Shop editor] §7Click an item into a slot to set the trade. "
                    + "§fThe editor uses copies, so your items stay in your inventory. "
                    + "§7Holding an item: left-click adds the stack, right-click adds 1. "
                    + "Empty hand: left-click takes the item out, right-click takes 1 out."), false);
        }
    }

    private ShopEditorScreenHandler(int syncId, class_1661 playerInventory, class_3222 player,
                                    Shop shop, boolean remote) {
        super(class_3917.field_18666, syncId);
        this.shop = shop;
        this.player = player;
        this.remote = remote;

        // Takes the larger of the configured limit and the current trade count, so a shop already
        // holding more trades keeps all of them editable. For example, a limit of 18 and 20 trades
        // gives 20 rows and 3 pages.
        int maxTrades = Math.max(ShopConfig.get().maxTrades(), shop.trades.size());
        fields = new class_1799[maxTrades][3];
        // Filled with the empty stack so that every later method_7960 check has a non-null value.
        for (class_1799[] row : fields) Arrays.fill(row, class_1799.field_8037);
        for (int i = 0; i < shop.trades.size(); i++) {
            Trade trade = shop.trades.get(i);
            // Copies, so the shop's Trade objects stay untouched until saveTrades builds new ones.
            fields[i][0] = trade.result().method_7972();
            fields[i][1] = trade.cost1().method_7972();
            fields[i][2] = trade.cost2().method_7972();
        }

        // Slot order matters: indices 0–35 are the locked display slots, 36–62 the main inventory
        // and 63–71 the hotbar. method_7593 relies on SIZE as the boundary between them.
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 9; col++)
                method_7621(new LockedSlot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
        // Inventory index col + row * 9 + 9 skips indices 0–8, which the hotbar loop below adds
        // last.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
        for (int col = 0; col < 9; col++)
            method_7621(new class_1735(playerInventory, col, 8 + col * 18, 162));
        render();
    }

    private int pages() {
        // Ceiling division with a floor of one: 18 rows gives (18 + 8) / 9 = 2, 19 rows gives 3,
        // and 0 rows still gives 1.
        return Math.max(1, (fields.length + 8) / 9);
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 clicker) {
        // Drag steps are recorded by handleDrag and also passed on to the superclass.
        if (actionType == class_1713.field_7789) {
            handleDrag(slotIndex, button);
            super.method_7593(slotIndex, button, actionType, clicker);
        } else if (slotIndex >= 0 && slotIndex < SIZE) {
            if (slotIndex < SLOT_PREV) {
                clickTradeField(slotIndex, button, actionType);
            } else {
                clickControl(slotIndex, button, actionType);
            }
        } else if (actionType == class_1713.field_7794 && slotIndex >= SIZE && slotIndex < this.field_7761.size()) {
            addTradeFromInventory(((class_1735) this.field_7761.get(slotIndex)).method_7677());
        } else {
            super.method_7593(slotIndex, button, actionType, clicker);
        }
        // After delete the shop is gone, so no re-render or sync follows.
        if (!deleted) {
            render();
            method_34252();
        }
    }

    private void clickTradeField(int slotIndex, int button, class_1713 actionType) {
        // Maps a display slot to a grid cell: slot 20 on page 1 gives trade 9 + 20 % 9 = 11 and
        // field 20 / 9 = 2, the second cost.
        int trade = page * 9 + slotIndex % 9;
        int field = slotIndex / 9;
        if (trade >= fields.length) return;
        class_1799 current = fields[trade][field];
        class_1799 cursor = method_34255();
        switch (actionType) {
            // With a held stack, button 0 adds its whole count and any other button adds 1. With
            // an empty cursor, button 0 clears the field and any other button removes 1.
            case field_7790 -> { // pick up with the cursor
                if (!cursor.method_7960()) {
                    addCopy(trade, field, cursor, button == 0 ? cursor.method_7947() : 1);
                } else if (!current.method_7960()) {
                    if (button == 0) fields[trade][field] = class_1799.field_8037;
                    else adjust(trade, field, -1);
                }
            }
            case field_7794 -> fields[trade][field] = class_1799.field_8037; // shift: clear
            case field_7795 -> fields[trade][field] = class_1799.field_8037; // Q: clear
            case field_7791 -> { // number key: paste the item from that hotbar slot
                // button is used as the inventory index. The field is replaced by a full copy, not
                // merged, and an empty slot leaves the field unchanged.
                class_1799 hotbar = player.method_31548().method_5438(button);
                if (!hotbar.method_7960()) fields[trade][field] = hotbar.method_7972();
            }
            default -> { }
        }
    }

    private void addCopy(int trade, int field, class_1799 held, int amount) {
        class_1799 current = fields[trade][field];
        // Counts accumulate only when method_31577 accepts current and held as matching; otherwise
        // the field is replaced. The total is clamped to 1..held.method_7914(). For example, 10
        // matching plus 64 with a cap of 64 gives 64, while a different item plus 1 gives 1.
        int base = class_1799.method_31577(current, held) ? current.method_7947() : 0;
        fields[trade][field] = held.method_46651(Math.max(1, Math.min(held.method_7914(), base + amount)));
    }

    /** Drags: the held stack is copied across all dragged slots. */
    private void handleDrag(int slotIndex, int button) {
        // Stage 0 starts a gesture and reads its mode, stage 1 adds a slot, and stage 2 applies
        // the gesture; stage 2 with no collected slots does nothing.
        int stage = class_1703.method_7594(button);
        if (stage == 0) {
            dragSlots.clear();
            dragMode = class_1703.method_7620(button);
        } else if (stage == 1) {
            // Only trade fields count, and a slot entered twice is recorded once, so it is not
            // filled twice.
            if (slotIndex >= 0 && slotIndex < SLOT_PREV && !dragSlots.contains(slotIndex)) {
                dragSlots.add(slotIndex);
            }
        } else if (stage == 2 && !dragSlots.isEmpty()) {
            class_1799 held = method_34255();
            if (!held.method_7960()) {
                // Mode 1 gives 1 per slot, mode 2 gives held.method_7914(), and any other mode
                // splits the held count evenly with at least 1. For example, 10 over 3 slots gives
                // 3 each, added to matching existing counts.
                int each = switch (dragMode) {
                    case 1 -> 1;
                    case 2 -> held.method_7914();
                    default -> Math.max(1, held.method_7947() / dragSlots.size());
                };
                for (int slot : dragSlots) {
                    int trade = page * 9 + slot % 9;
                    // On the last page, columns past the final row are skipped.
                    if (trade < fields.length) addCopy(trade, slot / 9, held, each);
                }
            }
            dragSlots.clear();
        }
    }

    private void adjust(int trade, int field, int delta) {
        class_1799 stack = fields[trade][field];
        // Clamped to 0..method_7914(); a count of 0 becomes the empty stack, so right-clicking a
        // field of 1 clears it.
        int count = Math.max(0, Math.min(stack.method_7914(), stack.method_7947() + delta));
        fields[trade][field] = count == 0 ? class_1799.field_8037 : stack.method_46651(count);
    }

    private void addTradeFromInventory(class_1799 stack) {
        if (stack.method_7960()) return;
        // The first row with all three fields empty takes the stack as its result, and the page
        // jumps there. Its costs start empty, so closing before filling them counts the row as
        // incomplete.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i][0].method_7960() && fields[i][1].method_7960() && fields[i][2].method_7960()) {
                fields[i][0] = stack.method_7972();
                page = i / 9;
                return;
            }
        }
        player.method_7353(class_2561.method_43470("§cThis shop has no free trade slots left."), true);
    }

    private void clickControl(int slotIndex, int button, class_1713 actionType) {
        boolean shift = actionType == class_1713.field_7794;
        // Only a plain pick-up click or a shift-click triggers a control; any other action on
        // slots 27–35 is ignored. Button 1 reverses the mob and variant cycles.
        if (actionType != class_1713.field_7790 && !shift) return;
        boolean right = button == 1;
        switch (slotIndex) {
            case SLOT_PREV -> {
                // Bounds checks keep page within 0..pages() - 1; render also hides the arrow at
                // each end.
                if (page > 0) page--;
            }
            case SLOT_NEXT -> {
                if (page < pages() - 1) page++;
            }
            case SLOT_MOB -> cycleEntityType(right ? -1 : 1);
            case SLOT_VARIANT -> {
                // Variant changes apply only to villagers, otherwise the click does nothing. A
                // shift-click cycles villagerType and a plain click cycles profession.
                if (shop.entityType.equals(class_2960.method_60656("villager"))) {
                    if (shift) {
                        shop.villagerType = cycle(class_7923.field_41194.method_10235(), shop.villagerType, right ? -1 : 1);
                    } else {
                        shop.profession = cycle(class_7923.field_41195.method_10235(), shop.profession, right ? -1 : 1);
                    }
                    // Appearance changes are saved and applied to the entity right away, unlike
                    // trades, which wait for the screen to close.
                    ShopManager.get().markDirty();
                    ShopManager.get().refreshEntity(shop);
                }
            }
            case SLOT_NAME -> {
                // Closing the editor saves the trades, so pending edits survive the rename prompt.
                player.method_7346();
                ShopInteractions.beginRename(player, shop);
            }
            case SLOT_DELETE -> {
                // A plain click only sends a warning, so deleting needs a deliberate shift-click.
                if (shift) delete();
                else player.method_7353(class_2561.method_43470("§eShift-click to delete this shop."), true);
            }
            default -> { }
        }
    }

    private void cycleEntityType(int direction) {
        // Keeps, in config order, only ids that parse and are present in field_41177; if none
        // qualify, the mob stays unchanged.
        List<class_2960> allowed = new ArrayList<>();
        for (String id : ShopConfig.get().allowedEntityTypes) {
            class_2960 parsed = class_2960.method_12829(id);
            if (parsed != null && class_7923.field_41177.method_10250(parsed)) allowed.add(parsed);
        }
        if (allowed.isEmpty()) return;
        // If the current type is not in the list, indexOf gives -1, so forward lands on index 0
        // and backward on size - 2 (for example, 2 when there are 4 types).
        int index = allowed.indexOf(shop.entityType);
        index = Math.floorMod(index + direction, allowed.size());
        shop.entityType = allowed.get(index);
        ShopManager.get().markDirty();
        ShopManager.get().refreshEntity(shop);
    }

    private static class_2960 cycle(Set<class_2960> ids, class_2960 current, int direction) {
        // Sorted with method_12833 so repeated calls step through the same order whatever the
        // set's iteration order; an unknown current value starts from -1, as in cycleEntityType.
        List<class_2960> sorted = new ArrayList<>(ids);
        sorted.sort(class_2960::method_12833);
        int index = sorted.indexOf(current);
        return sorted.get(Math.floorMod(index + direction, sorted.size()));
    }

    private void delete() {
        // Set first so that method_7595, whenever it runs, skips saveTrades, and method_7593 skips
        // its re-render.
        deleted = true;
        player.method_7346();
        ShopManager.get().removeShop(shop);
        // Only non-admin shops return a creation item to the player.
        if (!shop.isAdmin()) {
            player.method_31548().method_7398(CreationItem.create(1));
        }
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_15008, class_3419.field_15254, 1.0f, 1.0f);
        player.method_7353(class_2561.method_43470("§aShop deleted." + (shop.isAdmin() ? "" : " Your shop item was returned.")), false);
    }

    @Override
    public void method_7595(class_1657 closer) {
        super.method_7595(closer);
        // Closing is the only path that writes edited trades back to the shop.
        if (!deleted) saveTrades();
    }

    private void saveTrades() {
        // If the shop was removed while the editor was open, the edits are dropped.
        if (!ShopManager.get().exists(shop)) return;
        List<Trade> trades = new ArrayList<>();
        int incomplete = 0;
        for (class_1799[] row : fields) {
            // Fully blank rows are skipped silently; partly filled rows go to Trade.of, and those
            // it rejects are counted. Gaps collapse, so filled rows 0 and 5 become trades 0 and 1.
            boolean blank = row[0].method_7960() && row[1].method_7960() && row[2].method_7960();
            if (blank) continue;
            Optional<Trade> trade = Trade.of(row[0], row[1], row[2]);
            if (trade.isPresent()) trades.add(trade.get());
            else incomplete++;
        }
        // Replaces the whole list, so trades removed in the editor disappear from the shop.
        shop.trades = trades;
        ShopManager.get().markDirty();
        if (incomplete > 0) {
            player.method_7353(class_2561.method_43470("§e" + incomplete + " incomplete trade"
                    + (incomplete == 1 ? " was" : "s were") + " removed (each trade needs an item and a price)."), false);
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037; // trade slots never move items
    }

    @Override
    public boolean method_7597(class_1657 user) {
        // Invalid once the shop is gone. Otherwise a local editor needs the player in the shop's
        // world and within 10 blocks, compared as a squared distance against 100.
        if (!ShopManager.get().exists(shop)) return false;
        if (remote) return true;
        return user.method_37908().method_27983() == shop.world
                && user.method_5707(shop.pos) <= 10 * 10;
    }

    private void render() {
        for (int col = 0; col < 9; col++) {
            int trade = page * 9 + col;
            for (int field = 0; field < 3; field++) {
                // Copies again, so nothing done to display stacks can reach `fields`; columns past
                // the last row show as empty.
                class_1799 stack = trade < fields.length ? fields[trade][field].method_7972() : class_1799.field_8037;
                display.method_5447(field * 9 + col, stack);
            }
        }
        // Resets the whole control row to filler first, so the arrows and the villager button
        // vanish whenever their condition below is false.
        for (int i = SLOT_PREV; i < SIZE; i++) display.method_5447(i, filler());
        if (page > 0) display.method_5447(SLOT_PREV, icon(class_1802.field_8107, "§ePrevious page"));
        display.method_5447(SLOT_PAGE, icon(class_1802.field_8407, "§fPage " + (page + 1) + " of " + pages()));
        if (page < pages() - 1) display.method_5447(SLOT_NEXT, icon(class_1802.field_8107, "§eNext page"));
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
        // Falls back to field_6077 when the id is not registered, and to the field_8086 icon when
        // method_8019 finds no egg.
        class_1299<?> type = class_7923.field_41177.method_17966(shop.entityType).orElse(class_1299.field_6077);
        class_1826 egg = class_1826.method_8019(type);
        display.method_5447(SLOT_MOB, icon(egg != null ? egg : class_1802.field_8086,
                "§eMob: §f" + type.method_5897().getString(),
                "§7Left click: next", "§7Right click: previous"));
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
            // A null container shows the red warning line instead of "Connected".
            class_1263 container = ShopManager.get().getContainer(shop);
            display.method_5447(SLOT_STOCK, icon(class_1802.field_8106, "§eStock container",
                    "§7At §f" + shop.container.method_10263() + " " + shop.container.method_10264() + " " + shop.container.method_10260(),
                    container == null ? "§cMissing or not loaded!" : "§aConnected"));
        }
        display.method_5447(SLOT_DELETE, icon(class_1802.field_8077, "§cDelete shop", "§7Shift-click to delete."));
    }

    private static class_1799 filler() {
        // A field_8871 stack named with a single space, used in every control slot that has no
        // button.
        class_1799 stack = new class_1799(class_1802.field_8871);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        return stack;
    }

    /**
     * Sets the name with method_10978(false); lore is set only when lines are given, each styled
     * the same way plus field_1080.
     */
    private static class_1799 icon(class_1792 item, String name, String... lore) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631,
                class_2561.method_43470(name).method_27694(s -> s.method_10978(false)));
        if (lore.length > 0) {
            List<class_2561> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(class_2561.method_43470(line).method_27694(s -> s.method_10978(false).method_10977(class_124.field_1080)));
            }
            stack.method_57379(class_9334.field_49632, new class_9290(lines));
        }
        return stack;
    }

    /**
     * Refuses both insertion and pickup, so display contents change only through render and the
     * click handling above.
     */
    private static final class LockedSlot extends class_1735 {
        LockedSlot(class_1263 inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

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
