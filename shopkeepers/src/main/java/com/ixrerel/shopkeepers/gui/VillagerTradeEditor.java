/*
 * Edits the offers of a villager or wandering trader on the server through a 9x5 grid. Each page
 * shows nine trades as columns: the top three rows hold the result, first cost and second cost,
 * the fourth row holds a button per column, and the bottom row holds paging and settings controls.
 * Opening copies the mob's offers into editable rows and records the mob in a static map, which
 * refusal consults. Every click changes those rows, then the display is rebuilt and resent.
 * Closing releases the map entry and, unless discarded, turns the rows back into trades, replaces
 * the mob's offers, tags it and logs the edit.
 */
package com.ixrerel.shopkeepers.gui;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.log.PurchaseLog;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.ixrerel.shopkeepers.shop.Trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Lets a player edit the trades of an actual villager or wandering trader in the shop editor's style:
 * trades are laid out in columns, extra trades scroll with the pages, and the player's inventory shows
 * below.
 * <p>
 * The result item and both cost items take copies of whatever sits on the cursor, while a number key
 * copies that hotbar stack.  Changes are written to the mob only when the screen closes.
 */
public final class VillagerTradeEditor extends AbstractContainerMenu {

    /** Marker flag telling later prices should stay fixed. */
    public static final String FIXED_PRICES_TAG = "shopkeepers.fixed_prices";

    /** Marker set once this mod has written trades to the mob. */
    public static final String EDITED_TAG = "shopkeepers.edited_trades";

    /**
     * Display indices 0-26 are the three field rows, 27-35 the column buttons and 36-44 the
     * controls, so the derived constants are 36, 37, 38, 40, 41 and 44.
     */
    private static final int SIZE = 45;
    private static final int ROW_ACTIONS = 27;
    private static final int SLOT_PREV = ROW_ACTIONS + 9;
    private static final int SLOT_HELP = ROW_ACTIONS + 10;
    private static final int SLOT_NEXT = ROW_ACTIONS + 11;
    private static final int SLOT_MAX_USES = ROW_ACTIONS + 13;
    private static final int SLOT_PRICES = ROW_ACTIONS + 14;
    private static final int SLOT_DISCARD = ROW_ACTIONS + 17;
    /**
     * Squared distance, so the editor stays open within 8 blocks of the mob.
     */
    private static final double MAX_DISTANCE_SQ = 64;

    /**
     * Maps a mob's UUID to the UUID of the player editing it. It is shared by every open editor.
     */
    private static final Map<UUID, UUID> EDITING = new HashMap<>();

    private final AbstractVillager merchant;
    private final ServerPlayer player;
    private final SimpleContainer display = new SimpleContainer(SIZE);

    /** Trades as they were when opened, for change detection and the audit log. */
    private final List<Trade> before;
    /**
     * Whether price changes were on at open time; compared with priceChanges to decide if saving
     * is needed.
     */
    private final boolean pricesBefore;

    /**
     * One entry per trade, as {result, cost1, cost2}; list position is the trade order, and blank
     * rows pad the list out to whole pages.
     */
    private final List<ItemStack[]> fields = new ArrayList<>();
    private boolean priceChanges;
    private int page;
    private boolean discarded;

    /**
     * Field slots collected during a drag, plus the vanilla quick-craft type taken at the drag's
     * start.
     */
    private final List<Integer> dragSlots = new ArrayList<>();
    private int dragMode;

    /** Why the given mob cannot be edited, or {@code null} if it can. */
    public static String refusal(Entity entity) {
        // Shop entities are checked before the villager cast, so a shop mob reports "is_shop" even
        // if it is also a merchant.
        if (ShopManager.isShopEntity(entity)) return "villager.is_shop";
        if (!(entity instanceof AbstractVillager merchant)) return "villager.none";
        if (merchant.isBaby()) return "villager.baby";
        if (isBeingEdited(entity)) return "villager.being_edited";
        if (merchant.getTradingPlayer() != null) return "villager.busy";
        if (merchant instanceof Villager villager && !hasJob(villager)) return "villager.no_job";
        return null;
    }

    /** A villager with no profession or only the nitwit one never learns usable trades. */
    private static boolean hasJob(Villager villager) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        return !profession.is(VillagerProfession.NONE) && !profession.is(VillagerProfession.NITWIT);
    }

    /**
     * Returns an empty string for non-Villager merchants and for professions without a registry
     * key; only the audit log uses it.
     */
    private static String professionId(AbstractVillager merchant) {
        if (!(merchant instanceof Villager villager)) return "";
        return villager.getVillagerData().profession().unwrapKey()
                .map(key -> key.identifier().toString()).orElse("");
    }

    public static boolean isBeingEdited(Entity entity) {
        return EDITING.containsKey(entity.getUUID());
    }

    /**
     * The lock is taken before the menu opens. If the player's menu is not an editor afterwards,
     * the opening did not take, so the lock is dropped and the mob is not left marked as busy.
     */
    public static void open(ServerPlayer player, AbstractVillager merchant) {
        EDITING.put(merchant.getUUID(), player.getUUID());
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, p) -> new VillagerTradeEditor(syncId, inventory, player, merchant),
                Messages.text("villager.title", "mob", merchant.getName().getString())));
        if (!(player.containerMenu instanceof VillagerTradeEditor)) EDITING.remove(merchant.getUUID());
    }

    private VillagerTradeEditor(int syncId, Inventory playerInventory, ServerPlayer player, AbstractVillager merchant) {
        super(MenuType.GENERIC_9x5, syncId);
        this.merchant = merchant;
        this.player = player;

        // The rows hold copies, so edits never touch the stacks in before, which stay the baseline
        // for change detection.
        before = readTrades(merchant);
        for (Trade trade : before) {
            fields.add(new ItemStack[]{trade.result().copy(), trade.cost1().copy(), trade.cost2().copy()});
        }
        // A mob this mod already edited keeps its stored choice, where a missing fixed-prices tag
        // means prices vary. An unedited mob starts from the config default.
        pricesBefore = merchant.entityTags().contains(EDITED_TAG)
                ? !merchant.entityTags().contains(FIXED_PRICES_TAG)
                : ShopConfig.get().villagerEditPriceChanges;
        priceChanges = pricesBefore;
        pad();

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new ShopEditorScreenHandler.LockedSlot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 45-71 map to main inventory indices 9-35, and 72-80 map to hotbar
                // indices 0-8.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 121 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInventory, col, 8 + col * 18, 179));
        render();
    }

    /**
     * Reads the base first cost rather than any discounted one. Offers that Trade.of rejects are
     * dropped from the list.
     */
    static List<Trade> readTrades(AbstractVillager merchant) {
        List<Trade> trades = new ArrayList<>();
        for (MerchantOffer offer : merchant.getOffers()) {
            ItemStack second = offer.getItemCostB().map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
            Trade.of(offer.getResult(), offer.getBaseCostA(), second).ifPresent(trades::add);
        }
        return trades;
    }

    /** Pads with blank rows up to the configured trade count, always adding at least one past the last full page. */
    private void pad() {
        // With a limit of 9, five rows give max(9, 9) = 9 and nine rows give max(9, 18) = 18,
        // because the integer division rounds down before adding a page.
        int wanted = Math.max(ShopConfig.get().maxTrades(), (fields.size() / 9 + 1) * 9);
        while (fields.size() < wanted) fields.add(blank());
    }

    private static ItemStack[] blank() {
        ItemStack[] row = new ItemStack[3];
        Arrays.fill(row, ItemStack.EMPTY);
        return row;
    }

    private int pages() {
        // This is the ceiling of size / 9; 18 rows give 26 / 9 = 2 pages, and it never drops below
        // 1.
        return Math.max(1, (fields.size() + 8) / 9);
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player clicker) {
        // handleDrag records only field slots, while the base class still sees every drag event.
        if (actionType == ContainerInput.QUICK_CRAFT) {
            handleDrag(slotIndex, button);
            super.clicked(slotIndex, button, actionType, clicker);
        } else if (slotIndex >= 0 && slotIndex < SIZE) {
            if (slotIndex < ROW_ACTIONS) clickField(slotIndex, button, actionType);
            else if (slotIndex < SLOT_PREV) clickAction(slotIndex - ROW_ACTIONS, button, actionType);
            else clickControl(slotIndex, actionType);
        } else if (actionType == ContainerInput.QUICK_MOVE && slotIndex >= SIZE && slotIndex < slots.size()) {
            // Shift-clicking an inventory stack leaves it in place and copies it into the first
            // blank trade's result.
            addTradeFromInventory(slots.get(slotIndex).getItem());
        } else {
            super.clicked(slotIndex, button, actionType, clicker);
        }
        // After a discard the menu is already closed, so nothing is redrawn or sent.
        if (!discarded && player.containerMenu == this) {
            render();
            sendAllDataToRemote();
        }
    }

    private void clickField(int slotIndex, int button, ContainerInput actionType) {
        // For example, page 1 and slot 20 give trade 9 + 2 = 11 and field 2, the second cost.
        int trade = page * 9 + slotIndex % 9;
        int field = slotIndex / 9;
        if (trade >= fields.size()) return;
        ItemStack current = fields.get(trade)[field];
        ItemStack cursor = getCarried();
        switch (actionType) {
            case PICKUP -> {
                // With an item on the cursor, a left click adds the whole cursor count and a right
                // click adds one; the cursor keeps its items. With an empty cursor, a left click
                // clears the field and a right click removes one.
                if (!cursor.isEmpty()) addCopy(trade, field, cursor, button == 0 ? cursor.getCount() : 1);
                else if (!current.isEmpty()) {
                    if (button == 0) fields.get(trade)[field] = ItemStack.EMPTY;
                    else adjust(trade, field, -1);
                }
            }
            case QUICK_MOVE, THROW -> fields.get(trade)[field] = ItemStack.EMPTY;
            case SWAP -> {
                // For SWAP, button is the pressed hotbar number; an empty hotbar slot leaves the
                // field as it was.
                ItemStack hotbar = player.getInventory().getItem(button);
                if (!hotbar.isEmpty()) fields.get(trade)[field] = hotbar.copy();
            }
            default -> {
            }
        }
        if (trade >= fields.size() - 9) pad();
    }

    private void clickAction(int column, int button, ContainerInput actionType) {
        int trade = page * 9 + column;
        // Columns with no items ignore these buttons. A shift-click deletes the trade, and later
        // trades move up one place.
        if (trade >= fields.size() || isBlank(fields.get(trade))) return;
        if (actionType == ContainerInput.QUICK_MOVE) {
            fields.remove(trade);
            pad();
            return;
        }
        if (actionType != ContainerInput.PICKUP) return;
        // A right click moves the trade one later and a left click one earlier by swapping it with
        // its neighbour. The page follows it, so moving trade 9 earlier shows page 0.
        int target = button == 1 ? trade + 1 : trade - 1;
        if (target < 0 || target >= fields.size()) return;
        ItemStack[] moved = fields.get(trade);
        fields.set(trade, fields.get(target));
        fields.set(target, moved);
        page = target / 9;
        pad();
    }

    private void clickControl(int slotIndex, ContainerInput actionType) {
        // Only plain clicks and shift-clicks act; the help and max-uses slots fall through to the
        // default and do nothing.
        if (actionType != ContainerInput.PICKUP && actionType != ContainerInput.QUICK_MOVE) return;
        switch (slotIndex) {
            case SLOT_PREV -> {
                if (page > 0) page--;
            }
            case SLOT_NEXT -> {
                if (page < pages() - 1) page++;
            }
            // Only the editor state changes here; the mob is written when the screen closes.
            case SLOT_PRICES -> priceChanges = !priceChanges;
            case SLOT_DISCARD -> {
                // discarded is set before closing, because removed() checks it to skip saving.
                discarded = true;
                player.closeContainer();
                player.sendSystemMessage(Messages.text("villager.discarded"));
            }
            default -> {
            }
        }
    }

    /**
     * Adds to the count only when the field already holds the same item with the same components;
     * otherwise the field is replaced. The result is clamped to 1..max stack, so 10 emeralds plus
     * a left click holding 64 gives min(64, 74) = 64.
     */
    private void addCopy(int trade, int field, ItemStack held, int amount) {
        ItemStack current = fields.get(trade)[field];
        int base = ItemStack.isSameItemSameComponents(current, held) ? current.getCount() : 0;
        fields.get(trade)[field] = held.copyWithCount(Math.max(1, Math.min(held.getMaxStackSize(), base + amount)));
    }

    private void adjust(int trade, int field, int delta) {
        ItemStack stack = fields.get(trade)[field];
        // Dropping to zero empties the field rather than keeping a zero-count stack.
        int count = Math.max(0, Math.min(stack.getMaxStackSize(), stack.getCount() + delta));
        fields.get(trade)[field] = count == 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    private void handleDrag(int slotIndex, int button) {
        // The header is the vanilla drag stage: 0 starts, 1 adds a slot, 2 ends. The type is 0 for
        // an even split, 1 for one each and 2 for a full stack.
        int stage = AbstractContainerMenu.getQuickcraftHeader(button);
        if (stage == 0) {
            dragSlots.clear();
            dragMode = AbstractContainerMenu.getQuickcraftType(button);
        } else if (stage == 1 && slotIndex >= 0 && slotIndex < ROW_ACTIONS && !dragSlots.contains(slotIndex)) {
            dragSlots.add(slotIndex);
        } else if (stage == 2 && !dragSlots.isEmpty()) {
            ItemStack held = getCarried();
            if (!held.isEmpty()) {
                int each = switch (dragMode) {
                    case 1 -> 1;
                    case 2 -> held.getMaxStackSize();
                    // Even split example: 10 items over 3 slots gives 3 each, and 2 items over 3
                    // slots still gives 1 each.
                    default -> Math.max(1, held.getCount() / dragSlots.size());
                };
                for (int slot : dragSlots) {
                    int trade = page * 9 + slot % 9;
                    // slot / 9 picks the field row, as in clickField.
                    if (trade < fields.size()) addCopy(trade, slot / 9, held, each);
                }
                pad();
            }
            dragSlots.clear();
        }
    }

    private void addTradeFromInventory(ItemStack stack) {
        if (stack.isEmpty()) return;
        // Searches every row, not just the current page, and jumps to the page of the row it
        // fills.
        for (int i = 0; i < fields.size(); i++) {
            if (isBlank(fields.get(i))) {
                fields.get(i)[0] = stack.copy();
                page = i / 9;
                pad();
                return;
            }
        }
    }

    private static boolean isBlank(ItemStack[] row) {
        return row[0].isEmpty() && row[1].isEmpty() && row[2].isEmpty();
    }

    @Override
    public void removed(Player closer) {
        super.removed(closer);
        // The two-argument remove drops the entry only if it still names this player.
        EDITING.remove(merchant.getUUID(), player.getUUID());
        if (!discarded) save();
    }

    private void save() {
        // Nothing is written to a mob that has left the world.
        if (merchant.isRemoved()) return;
        List<Trade> after = new ArrayList<>();
        int incomplete = 0;
        for (ItemStack[] row : fields) {
            // Blank rows are skipped silently. Rows that Trade.of rejects are counted and
            // reported, then left out of the saved trades.
            if (isBlank(row)) continue;
            Optional<Trade> trade = Trade.of(row[0], row[1], row[2]);
            if (trade.isPresent()) after.add(trade.get());
            else incomplete++;
        }
        if (incomplete > 0) {
            player.sendSystemMessage(Messages.text(
                    incomplete == 1 ? "editor.incomplete_one" : "editor.incomplete_many", "count", incomplete));
        }
        // The write is skipped only when the trades, the price setting and the edited tag all
        // match. A first save on an untagged mob always writes, even with no changes.
        if (sameTrades(before, after) && priceChanges == pricesBefore
                && merchant.entityTags().contains(EDITED_TAG)) {
            player.sendSystemMessage(Messages.text("villager.unchanged"));
            return;
        }
        int maxUses = ShopConfig.get().villagerEditMaxUses;
        write(merchant, after, maxUses, priceChanges);
        PurchaseLog.recordVillagerEdit(player, merchant, professionId(merchant), before, after, maxUses, priceChanges);
        player.sendSystemMessage(Messages.text("villager.saved", "count", after.size(), "mob",
                merchant.getName().getString()));
    }

    /** Writes trades onto a mob, tags it as edited and makes it persistent. */
    static void write(AbstractVillager merchant, List<Trade> trades, int maxUses, boolean priceChanges) {
        MerchantOffers offers = merchant.getOffers();
        offers.clear();
        // A negative config value means unlimited uses, stored as Integer.MAX_VALUE.
        int uses = maxUses < 0 ? Integer.MAX_VALUE : maxUses;
        // Each offer gets 0.05 when prices may change and 0 when they are fixed.
        for (Trade trade : trades) offers.add(trade.toOffer(uses, priceChanges ? 0.05f : 0f));
        merchant.addTag(EDITED_TAG);
        if (priceChanges) merchant.removeTag(FIXED_PRICES_TAG);
        else merchant.addTag(FIXED_PRICES_TAG);
        if (merchant instanceof Villager villager && villager.getVillagerXp() == 0) villager.setVillagerXp(1);
        merchant.setPersistenceRequired();
    }

    private static boolean sameTrades(List<Trade> a, List<Trade> b) {
        // ItemStack.matches compares item, count and components. Position matters, so reordering
        // trades counts as a change.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Trade x = a.get(i), y = b.get(i);
            if (!ItemStack.matches(x.result(), y.result())
                    || !ItemStack.matches(x.cost1(), y.cost1())
                    || !ItemStack.matches(x.cost2(), y.cost2())) return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicks are fully handled in clicked, so no stack is ever moved by the base logic.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player user) {
        // Only the opening player may keep it open, and only while the mob is alive in the same
        // level within range.
        return user == player && !merchant.isRemoved() && merchant.isAlive()
                && user.level() == merchant.level() && user.distanceToSqr(merchant) <= MAX_DISTANCE_SQ;
    }

    /**
     * The whole display is rebuilt from the rows after every click. Copies keep the shown stacks
     * separate from the rows.
     */
    private void render() {
        for (int col = 0; col < 9; col++) {
            int trade = page * 9 + col;
            ItemStack[] row = trade < fields.size() ? fields.get(trade) : blank();
            for (int field = 0; field < 3; field++) display.setItem(field * 9 + col, row[field].copy());
            display.setItem(ROW_ACTIONS + col, isBlank(row)
                    ? ShopEditorScreenHandler.icon(Compat.dyed(DyeColor.LIGHT_GRAY, "stained_glass_pane"),
                    Messages.get("villager.column_empty"))
                    : ShopEditorScreenHandler.icon(Compat.dyed(DyeColor.LIME, "stained_glass_pane"),
                    Messages.get("villager.column", "number", trade + 1),
                    Messages.lines("villager.column_lore")));
        }
        // The control row is filled first; arrows then replace the filler only where another page
        // exists in that direction.
        for (int i = SLOT_PREV; i < SIZE; i++) display.setItem(i, filler());

        String pageText = Messages.get("editor.page", "page", page + 1, "pages", pages());
        if (page > 0) display.setItem(SLOT_PREV, ShopEditorScreenHandler.icon(Items.ARROW, Messages.get("editor.prev"), pageText));
        if (page < pages() - 1) display.setItem(SLOT_NEXT, ShopEditorScreenHandler.icon(Items.ARROW, Messages.get("editor.next"), pageText));
        display.setItem(SLOT_HELP, ShopEditorScreenHandler.icon(Items.BOOK,
                Messages.get("villager.help_title"), Messages.lines("villager.help")));

        int maxUses = ShopConfig.get().villagerEditMaxUses;
        // The max-uses setting comes from config and is only shown here; no click changes it.
        display.setItem(SLOT_MAX_USES, ShopEditorScreenHandler.icon(Items.CLOCK,
                Messages.get("villager.max_uses", "value",
                        maxUses < 0 ? Messages.get("villager.unlimited") : maxUses),
                Messages.lines("villager.max_uses_lore")));
        display.setItem(SLOT_PRICES, priceChanges
                ? ShopEditorScreenHandler.icon(Items.GOLD_INGOT, Messages.get("villager.prices_vanilla"),
                Messages.lines("villager.prices_vanilla_lore"))
                : ShopEditorScreenHandler.icon(Items.EMERALD, Messages.get("villager.prices_fixed"),
                Messages.lines("villager.prices_fixed_lore")));
        display.setItem(SLOT_DISCARD, ShopEditorScreenHandler.icon(Items.BARRIER,
                Messages.get("villager.discard"), Messages.lines("villager.discard_lore")));
    }

    private static ItemStack filler() {
        ItemStack stack = new ItemStack(Compat.dyed(DyeColor.GRAY, "stained_glass_pane"));
        // A single-space name hides the filler's tooltip.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return stack;
    }
}
