package com.ixrerel.shopkeepers.gui;

import com.ixrerel.shopkeepers.Compat;
import com.ixrerel.shopkeepers.config.Messages;
import com.ixrerel.shopkeepers.config.ShopConfig;
import com.ixrerel.shopkeepers.listener.ShopInteractions;
import com.ixrerel.shopkeepers.shop.BookOffer;
import com.ixrerel.shopkeepers.shop.Books;
import com.ixrerel.shopkeepers.shop.CreationItem;
import com.ixrerel.shopkeepers.shop.Shop;
import com.ixrerel.shopkeepers.shop.ShopForms;
import com.ixrerel.shopkeepers.shop.ShopLooks;
import com.ixrerel.shopkeepers.shop.ShopManager;
import com.ixrerel.shopkeepers.shop.Trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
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
 * Shop editor on a 9x4 chest screen. Rows 0-2 hold one trade per column (result or book, first
 * cost, second cost), and row 3 holds the controls. The fields are edited in memory and written to
 * the shop on close, rename, looks or type switch.
 */
public final class ShopEditorScreenHandler extends AbstractContainerMenu {

    private static final int SIZE = 36;
    private static final int SLOT_PREV = 27;
    private static final int SLOT_TYPE = 28;
    private static final int SLOT_NEXT = 29;
    private static final int SLOT_HELP = 30;
    private static final int SLOT_NAME = 31;
    private static final int SLOT_MOB = 32;
    private static final int SLOT_LOOKS = 33;
    private static final int SLOT_STOCK = 34;
    private static final int SLOT_DELETE = 35;

    /** time to confirm a trade type switch after the first click */
    private static final long CONFIRM_MILLIS = 5000L;

    private final Shop shop;
    private final ServerPlayer player;
    /**
     * Remote editors are not bound to the distance from the shop.
     */
    private final boolean remote;
    private final SimpleContainer display = new SimpleContainer(SIZE);
    /** [trade][0=result|book, 1=cost1, 2=cost2], 9 trades per page */
    private ItemStack[][] fields;
    /** true when the shop sells books */
    private boolean bookMode;
    private int page;
    private boolean deleted;
    /**
     * This is a wall-clock time in milliseconds, and 0 means no switch is waiting for
     * confirmation.
     */
    private long confirmSwitchUntil;
    /** slots covered by the drag in progress, filled when the drag ends */
    private final List<Integer> dragSlots = new ArrayList<>();
    private int dragMode;
    /**
     * Player ids are kept in memory only, and nothing in this class removes them.
     */
    private static final Set<UUID> tipShown = new HashSet<>();

    public static void open(ServerPlayer player, Shop shop, boolean remote) {
        // the title is fixed when the screen opens
        player.openMenu(new SimpleMenuProvider(
                (syncId, inventory, p) -> new ShopEditorScreenHandler(syncId, inventory, player, shop, remote),
                shop.name.isEmpty()
                        ? Messages.text(shop.isAdmin() ? "editor.title_admin" : "editor.title")
                        : Messages.text("editor.title_named", "name", shop.name)));
        // the tip is shown only the first time a player opens an editor
        if (tipShown.add(player.getUUID())) {
            player.sendSystemMessage(Messages.text("editor.tip"));
        }
    }

    /** the shop this editor is showing */
    public Shop shop() {
        return shop;
    }

    private ShopEditorScreenHandler(int syncId, Inventory playerInventory, ServerPlayer player,
            Shop shop, boolean remote) {
        // GENERIC_9x4 has 36 slots, matching SIZE and the display container.
        super(MenuType.GENERIC_9x4, syncId);
        this.shop = shop;
        this.player = player;
        this.remote = remote;
        loadFields();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // Display slot indices match menu slot indices 0-35.
                addSlot(new LockedSlot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 are the main rows, shown as menu slots 36-62. The hotbar
                // (0-8) follows as menu slots 63-71.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 162));
        }
        render();
    }

    // ------------------------------------------------------------------ fields <-> shop sync

    /**
     * Fills the fields from the shop: its trades, the stored book offers of an admin shop, or
     * the written books in the container of a player book shop.
     */
    private void loadFields() {
        bookMode = shop.sellsBooks();
        page = 0;
        if (!bookMode) {
            // The limit is never below the shop's current trade count, so trades beyond maxTrades
            // are still shown and saved.
            int maxTrades = Math.max(ShopConfig.get().maxTrades(), shop.trades.size());
            fields = blank(maxTrades);
            for (int i = 0; i < shop.trades.size(); i++) {
                Trade trade = shop.trades.get(i);
                fields[i][0] = trade.result().copy();
                fields[i][1] = trade.cost1().copy();
                fields[i][2] = trade.cost2().copy();
            }
        } else if (shop.isAdmin()) {
            // admin shops store the book itself in each offer
            List<BookOffer> books = new ArrayList<>();
            for (BookOffer book : shop.books) {
                if (!book.book().isEmpty()) {
                    books.add(book);
                }
            }
            fields = blank(Math.max(ShopConfig.get().maxTrades(), books.size()));
            for (int i = 0; i < books.size(); i++) {
                fields[i][0] = books.get(i).book().copy();
                fields[i][1] = books.get(i).cost1().copy();
                fields[i][2] = books.get(i).cost2().copy();
            }
        } else {
            // player shops list the written books in the container, the prices come from the
            // stored offers
            Container container = ShopManager.get().getContainer(shop);
            List<ItemStack> found = container == null ? List.of() : Books.list(container);
            // At most maxTrades books are listed. At least one full page of fields exists, even
            // when the container has none.
            found = found.subList(0, Math.min(found.size(), ShopConfig.get().maxTrades()));
            fields = blank(Math.max(9, found.size()));
            for (int i = 0; i < found.size(); i++) {
                // every slot shows a copy, the original stays in the chest
                ItemStack book = found.get(i);
                fields[i][0] = book.copyWithCount(1);
                // Every matching offer is checked, so the last match sets the prices. With no
                // match both costs stay empty.
                for (BookOffer offer : shop.books) {
                    if (offer.matches(Books.title(book), Books.author(book))) {
                        fields[i][1] = offer.cost1().copy();
                        fields[i][2] = offer.cost2().copy();
                    }
                }
            }
        }
    }

    /** A grid of empty fields, three per trade */
    private static ItemStack[][] blank(int size) {
        ItemStack[][] result = new ItemStack[size][3];
        for (ItemStack[] row : result) {
            Arrays.fill(row, ItemStack.EMPTY);
        }
        return result;
    }

    /** The page count - at least 1, even when there are no entries yet */
    private int pages() {
        // This is a ceiling division with a floor of 1: 10 fields give (10+8)/9 = 2 pages, and 0
        // fields give 1.
        return Math.max(1, (fields.length + 8) / 9);
    }

    /** Player book shops: the listed books come from the container and cannot be edited */
    private boolean fixedBooks() {
        return bookMode && !shop.isAdmin();
    }

    @Override
    public void clicked(int slotIndex, int button, ContainerInput actionType, Player clicker) {
        // drags over the trade area get their own bookkeeping
        if (actionType == ContainerInput.QUICK_CRAFT) {
            handleDrag(slotIndex, button);
            // Vanilla still sees the drag so its own drag state stays in step. The locked display
            // slots refuse items, so it places nothing in the trade area.
            super.clicked(slotIndex, button, actionType, clicker);
        } else if (slotIndex >= 0 && slotIndex < SIZE) {
            if (slotIndex < SLOT_PREV) {
                clickTradeField(slotIndex, button, actionType);
            } else {
                clickControl(slotIndex, button, actionType);
            }
        } else if (actionType == ContainerInput.QUICK_MOVE && slotIndex >= SIZE && slotIndex < slots.size()) {
            // shift-click from the player inventory adds the item as a trade
            addTradeFromInventory(slots.get(slotIndex).getItem());
        } else {
            // player inventory: normal handling
            super.clicked(slotIndex, button, actionType, clicker);
        }
        // Delete, rename and looks leave this menu, so the check skips redrawing a screen the
        // player no longer has.
        if (!deleted && player.containerMenu == this) {
            render();
            sendAllDataToRemote();
        }
    }

    /** Clicks in the trade area. */
    private void clickTradeField(int slotIndex, int button, ContainerInput actionType) {
        // Columns pick the trade and rows pick the field. On page 2, slot 13 is trade 2*9 + 13%9 =
        // 22, field 13/9 = 1 (the first cost).
        int trade = page * 9 + slotIndex % 9;
        int field = slotIndex / 9;
        if (trade >= fields.length) {
            return;
        }

        if (bookMode && field == 0) {
            clickBook(trade, actionType);
            return;
        }
        // prices can only be set for books that are in the container
        if (fixedBooks() && fields[trade][0].isEmpty()) {
            player.sendOverlayMessage(Messages.text("editor.book_put_in_container"));
            return;
        }

        ItemStack current = fields[trade][field];
        ItemStack cursor = getCarried();
        switch (actionType) {
            case PICKUP -> {
                if (!cursor.isEmpty()) {
                    // puts a copy of the cursor into the field, the cursor keeps its items
                    addCopy(trade, field, cursor, button == 0 ? cursor.getCount() : 1);
                } else if (!current.isEmpty()) {
                    if (button == 0) {
                        fields[trade][field] = ItemStack.EMPTY;
                    } else {
                        // A right click with an empty cursor lowers the count by one; reaching 0
                        // clears the field.
                        adjust(trade, field, -1);
                    }
                }
            }
            // shift-click in the trade area clears the field
            case QUICK_MOVE -> fields[trade][field] = ItemStack.EMPTY;
            // the drop key clears the field
            case THROW -> fields[trade][field] = ItemStack.EMPTY;
            // the number keys copy that hotbar item into the field
            case SWAP -> {
                // For the number keys, the button is the inventory slot the key maps to. The
                // hotbar item stays where it is.
                ItemStack hotbar = player.getInventory().getItem(button);
                if (!hotbar.isEmpty()) {
                    fields[trade][field] = hotbar.copy();
                }
            }
            default -> {
            }
        }
    }

    /**
     * The book slot. Admins put a book in with a left click and clear the whole offer with
     * the other actions; in player shops the books come from the container.
     */
    private void clickBook(int trade, ContainerInput actionType) {
        if (fixedBooks()) {
            player.sendOverlayMessage(Messages.text("editor.book_fixed"));
            return;
        }
        if (actionType != ContainerInput.PICKUP && actionType != ContainerInput.QUICK_MOVE
                && actionType != ContainerInput.THROW) {
            return;
        }
        ItemStack cursor = getCarried();
        // left click with a book puts it into the slot, every other action clears it
        if (actionType == ContainerInput.PICKUP && !cursor.isEmpty()) {
            setAdminBook(trade, cursor);
        } else {
            fields[trade][0] = ItemStack.EMPTY;
            fields[trade][1] = ItemStack.EMPTY;
            fields[trade][2] = ItemStack.EMPTY;
        }
    }

    /**
     * Admin: puts a copy of the book into this offer.
     * Returns false and explains why when the book cannot be copied.
     */
    private boolean setAdminBook(int trade, ItemStack book) {
        if (!Books.isCopyable(book)) {
            player.sendOverlayMessage(Messages.text(book.is(Items.WRITTEN_BOOK)
                    ? "editor.book_copy_of_copy" : "editor.book_only_written"));
            return false;
        }
        // every offer holds a single book
        fields[trade][0] = book.copyWithCount(1);
        return true;
    }

    /**
     * Sets the field to a copy of the held item, adding the amount to the count when the field
     * already holds the same item, capped at the max stack size.
     */
    private void addCopy(int trade, int field, ItemStack held, int amount) {
        ItemStack current = fields[trade][field];
        int base = ItemStack.isSameItemSameComponents(current, held) ? current.getCount() : 0;
        // The count is clamped to 1..max stack. A field of 60 emeralds plus 10 more gives min(64,
        // 70) = 64. A different item replaces the field instead of adding to it.
        fields[trade][field] = held.copyWithCount(Math.max(1, Math.min(held.getMaxStackSize(), base + amount)));
    }

    /**
     * A vanilla inventory drag. The middle steps collect the covered trade slots, the last step
     * puts copies of the carried item into them, split evenly, one each or full stacks.
     */
    private void handleDrag(int slotIndex, int button) {
        // Stage 0 starts the drag, stage 1 adds a slot and stage 2 ends it. The mode is 0 to split
        // evenly, 1 for one each and 2 for full stacks.
        int stage = AbstractContainerMenu.getQuickcraftHeader(button);
        if (stage == 0) {
            dragSlots.clear();
            dragMode = AbstractContainerMenu.getQuickcraftType(button);
        } else if (stage == 1) {
            if (slotIndex >= 0 && slotIndex < SLOT_PREV && !dragSlots.contains(slotIndex)
                    && (!bookMode || slotIndex >= 9)) { // no dragging onto the book row
                dragSlots.add(slotIndex);
            }
        } else if (stage == 2 && !dragSlots.isEmpty()) {
            ItemStack held = getCarried();
            if (!held.isEmpty()) {
                int each = switch (dragMode) {
                    // right drag sets one in each covered field, middle drag fills them up
                    case 1 -> 1;
                    case 2 -> held.getMaxStackSize();
                    // The split is rounded down with at least 1 each: 10 items over 3 fields give
                    // 3 each, 2 items over 5 fields give 1 each. The carried stack is never
                    // reduced.
                    default -> Math.max(1, held.getCount() / dragSlots.size());
                };
                for (int slot : dragSlots) {
                    int trade = page * 9 + slot % 9;
                    if (trade >= fields.length) {
                        continue;
                    }
                    if (fixedBooks() && fields[trade][0].isEmpty()) {
                        continue; // player book shops price only listed books
                    }
                    addCopy(trade, slot / 9, held, each);
                }
            }
            dragSlots.clear();
        }
    }

    private void adjust(int trade, int field, int delta) {
        ItemStack stack = fields[trade][field];
        // The count is clamped to 0..max stack, and 0 becomes EMPTY rather than a zero-count
        // stack.
        int count = Math.max(0, Math.min(stack.getMaxStackSize(), stack.getCount() + delta));
        fields[trade][field] = count == 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    /** Shift-clicking an inventory item adds it as trade result - for books: as an offer. */
    private void addTradeFromInventory(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (fixedBooks()) {
            player.sendOverlayMessage(Messages.text("editor.book_shop_sells"));
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            // Only a row with all three fields empty is used. Its page is then shown, so row 12
            // opens page 1.
            if (fields[i][0].isEmpty() && fields[i][1].isEmpty() && fields[i][2].isEmpty()) {
                if (bookMode) {
                    if (!setAdminBook(i, stack)) {
                        return;
                    }
                } else {
                    fields[i][0] = stack.copy();
                }
                page = i / 9;
                return;
            }
        }
        player.sendOverlayMessage(Messages.text("editor.no_free_slot"));
    }

    /** Clicks on the control row. */
    private void clickControl(int slotIndex, int button, ContainerInput actionType) {
        boolean shift = actionType == ContainerInput.QUICK_MOVE;
        if (actionType != ContainerInput.PICKUP && !shift) {
            return;
        }
        boolean right = button == 1;
        switch (slotIndex) {
            case SLOT_PREV -> {
                if (page > 0) {
                    page--;
                }
            }
            case SLOT_TYPE -> switchType();
            case SLOT_NEXT -> {
                if (page < pages() - 1) {
                    page++;
                }
            }
            case SLOT_NAME -> {
                // close the editor before renaming
                player.closeContainer();
                ShopInteractions.beginRename(player, shop);
            }
            case SLOT_MOB -> cycleForm(right ? -1 : 1);
            case SLOT_LOOKS -> {
                if (hasLooks()) {
                    MobLooksScreenHandler.open(player, shop, remote);
                }
            }
            case SLOT_DELETE -> {
                if (shift) {
                    delete();
                } else {
                    player.sendOverlayMessage(Messages.text("editor.delete_hint"));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Switches between selling books and trading. When there are entries, the first click only
     * asks, a second click within a few seconds confirms the switch.
     */
    private void switchType() {
        long now = System.currentTimeMillis();
        // With no entries the switch happens at once. Otherwise the first click sets a deadline,
        // and a second click by that deadline passes this check.
        if (hasEntries() && now > confirmSwitchUntil) {
            confirmSwitchUntil = now + CONFIRM_MILLIS;
            player.sendOverlayMessage(Messages.text(
                    bookMode ? "editor.switch_confirm_trading" : "editor.switch_confirm_books"));
            return;
        }
        // This is reset so the next switch asks again.
        confirmSwitchUntil = 0L;
        // The fields are saved under the old type before switching. loadFields then reads bookMode
        // from the new type, and the message below uses the new value.
        saveFields();
        // the entries of the old type stay in shop.trades/shop.books
        shop.type = bookMode ? Shop.Type.TRADING : Shop.Type.BOOKS;
        ShopManager.get().markDirty();
        loadFields();
        player.sendOverlayMessage(Messages.text(
                bookMode ? "editor.switched_books" : "editor.switched_trading"));
    }

    /** Are there any entries in the fields of the current type? */
    private boolean hasEntries() {
        for (ItemStack[] row : fields) {
            // In player book shops, the book row mirrors the container, so only prices count as
            // entries there.
            boolean filled = bookMode
                    ? !row[1].isEmpty() || !row[2].isEmpty() || (shop.isAdmin() && !row[0].isEmpty())
                    : !row[0].isEmpty() || !row[1].isEmpty() || !row[2].isEmpty();
            if (filled) {
                return true;
            }
        }
        return false;
    }

    /** Is there anything that could be styled - a sign, a villager, or another mob with looks? */
    private boolean hasLooks() {
        return shop.isSign() || shop.entityType.equals(Identifier.withDefaultNamespace("villager"))
                || ShopLooks.hasLooks(shop.entityType);
    }

    /**
     * Changes the shop to the next form in the given direction. Forms that cannot be applied
     * are skipped, and the first skipped one is named to the player.
     */
    private void cycleForm(int direction) {
        List<ShopForms.Form> forms = ShopForms.all();
        int index = ShopForms.indexOf(forms, shop);
        // A form missing from the list counts as index -1 going forward and as 0 going back, so
        // the first step lands on the first or the last form.
        if (index < 0 && direction < 0) {
            index = 0;
        }
        String skipped = null;
        for (int step = 1; step <= forms.size(); step++) {
            ShopForms.Form next = forms.get(Math.floorMod(index + direction * step, forms.size()));
            // Coming round to the current form means no other form could be applied.
            if (next.equals(ShopForms.of(shop))) {
                return; // the only reachable form is the current one, nothing to do
            }
            if (ShopManager.get().changeForm(shop, next)) {
                if (skipped != null) {
                    player.sendOverlayMessage(Messages.text("editor.sign_skipped", "form", skipped));
                }
                return;
            }
            // Only the first skipped form is named, and only once a later form was applied.
            if (skipped == null) {
                skipped = next.label();
            }
        }
    }

    private void delete() {
        // This is set before closing, because closing calls removed(), which would otherwise save
        // the fields into a shop that was just removed.
        deleted = true;
        boolean removed = ShopManager.get().removeShop(shop);
        player.closeContainer();
        if (!removed) {
            // the shop was already gone, no item is returned
            player.sendSystemMessage(Messages.text("editor.already_removed"));
            return;
        }
        // Only player shops return a creation item. A shop that removeShop reports as already gone
        // returns nothing.
        if (!shop.isAdmin()) {
            Compat.giveBack(player.getInventory(), CreationItem.create(1));
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1, 1);
        player.sendSystemMessage(Messages.text(shop.isAdmin() ? "editor.deleted" : "editor.deleted_returned"));
    }

    @Override
    public void removed(Player closer) {
        super.removed(closer);
        if (!deleted) {
            saveFields();
        }
    }

    /**
     * Saves the fields into the shop, as book offers or as trades depending on the current
     * type. Does nothing when the shop no longer exists.
     */
    private void saveFields() {
        // Saving a shop that was removed meanwhile would bring its data back into a dead object,
        // so nothing is written.
        if (!ShopManager.get().exists(shop)) {
            return;
        }
        if (bookMode) {
            saveBooks();
        } else {
            saveTrades();
        }
    }

    /** Saves the trade fields as the shop's trades. */
    private void saveTrades() {
        List<Trade> trades = new ArrayList<>();
        int incomplete = 0;
        for (ItemStack[] row : fields) {
            // Fully empty rows are skipped silently. Rows that Trade.of rejects are dropped and
            // counted in the message.
            boolean blank = row[0].isEmpty() && row[1].isEmpty() && row[2].isEmpty();
            if (blank) {
                continue;
            }
            var trade = Trade.of(row[0], row[1], row[2]);
            if (trade.isPresent()) {
                trades.add(trade.get());
            } else {
                incomplete++;
            }
        }
        shop.trades = trades;
        ShopManager.get().markDirty();
        if (incomplete > 0) {
            player.sendSystemMessage(Messages.text(
                    incomplete == 1 ? "editor.incomplete_one" : "editor.incomplete_many",
                    "count", incomplete));
        }
    }

    /** Saves the book fields as the shop's book offers. */
    private void saveBooks() {
        List<BookOffer> books = new ArrayList<>();
        // the books listed in the editor
        List<String> shown = new ArrayList<>();
        for (ItemStack[] row : fields) {
            if (row[0].isEmpty()) {
                continue;
            }
            String title = Books.title(row[0]);
            String author = Books.author(row[0]);
            // Title and author are joined with a NUL, so "ab"+"c" and "a"+"bc" stay distinct keys.
            shown.add(title + "\0" + author);
            // admin offers are always kept, player books only when they have a price
            if (shop.isAdmin() || !row[1].isEmpty() || !row[2].isEmpty()) {
                books.add(new BookOffer(title, author, row[1].copy(), row[2].copy(),
                        // only admin offers store the book itself
                        shop.isAdmin() ? row[0].copyWithCount(1) : ItemStack.EMPTY));
            }
        }
        // player shops keep the offers of books that are not listed right now
        if (!shop.isAdmin()) {
            // Offers for books not in the container right now keep their prices for when the book
            // comes back.
            for (BookOffer old : shop.books) {
                if (!shown.contains(old.title() + "\0" + old.author())) {
                    books.add(old);
                }
            }
        }
        shop.books = books;
        ShopManager.get().markDirty();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicks are handled in clicked(), and returning EMPTY means vanilla moves nothing
        // if this is ever called.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player user) {
        if (!ShopManager.get().exists(shop)) {
            return false;
        }
        if (remote) {
            return true;
        }
        // A squared distance of 100 is a 10-block radius. Remote editors skip the distance check
        // but still close once the shop is gone.
        return user.level().dimension() == shop.world && user.distanceToSqr(shop.pos) <= 100;
    }

    // ------------------------------------------------------------------ layout

    /** Shows the data of the current page and the icons. */
    private void render() {
        for (int col = 0; col < 9; col++) {
            int trade = page * 9 + col;
            for (int field = 0; field < 3; field++) {
                // Copies keep the display slots from sharing stacks with the fields.
                ItemStack stack = trade < fields.length ? fields[trade][field].copy() : ItemStack.EMPTY;
                display.setItem(field * 9 + col, stack);
            }
        }
        // The whole control row is filled first, so prev and next stay filler at the first and
        // last page.
        for (int i = SLOT_PREV; i < SIZE; i++) {
            display.setItem(i, filler());
        }

        String pageText = Messages.get("editor.page", "page", page + 1, "pages", pages());
        if (page > 0) {
            display.setItem(SLOT_PREV, icon(Items.ARROW, Messages.get("editor.prev"), pageText));
        }
        if (page < pages() - 1) {
            display.setItem(SLOT_NEXT, icon(Items.ARROW, Messages.get("editor.next"), pageText));
        }
        boolean confirming = System.currentTimeMillis() < confirmSwitchUntil;
        display.setItem(SLOT_TYPE, bookMode
                ? icon(Items.WRITABLE_BOOK, Messages.get("editor.type_books"),
                        Messages.lines(confirming ? "editor.type_books_lore_confirm" : "editor.type_books_lore"))
                : icon(Items.EMERALD, Messages.get("editor.type_trading"),
                        Messages.lines(confirming ? "editor.type_trading_lore_confirm" : "editor.type_trading_lore")));

        // book shops get their own help
        if (bookMode) {
            display.setItem(SLOT_HELP, icon(Items.BOOK, Messages.get("editor.book_help_title"),
                    Messages.lines(shop.isAdmin() ? "editor.book_help_admin" : "editor.book_help_player")));
        } else {
            List<String> help = Messages.lines("editor.help");
            // An empty line separates the general help from the admin or player part. icon() drops
            // it only at the start or end.
            help.add("");
            help.addAll(Messages.lines(shop.isAdmin() ? "editor.help_admin" : "editor.help_player"));
            help.add(pageText);
            display.setItem(SLOT_HELP, icon(Items.BOOK, Messages.get("editor.help_title"), help));
        }
        display.setItem(SLOT_NAME, icon(Items.NAME_TAG, Messages.get("editor.rename"),
                Messages.lines("editor.rename_lore", "name",
                        shop.name.isEmpty() ? Messages.get("editor.no_name") : shop.name)));
        ShopForms.Form form = ShopForms.of(shop);
        display.setItem(SLOT_MOB, icon(form.icon().getItem(),
                Messages.get(form.isSign() ? "editor.sign" : "editor.mob", "mob", form.label()),
                Messages.lines("editor.mob_lore")));
        if (hasLooks()) {
            display.setItem(SLOT_LOOKS, shop.isSign()
                    ? icon(Items.ARMOR_STAND, Messages.get("editor.sign_looks"),
                            Messages.lines("editor.sign_looks_lore"))
                    : icon(Items.ARMOR_STAND, Messages.get("editor.looks"),
                            Messages.lines("editor.looks_lore")));
        }
        if (shop.isAdmin()) {
            display.setItem(SLOT_STOCK, icon(Items.COMMAND_BLOCK, Messages.get("editor.admin_stock"),
                    Messages.lines(bookMode ? "editor.admin_stock_books" : "editor.admin_stock_trading")));
        } else {
            Container container = ShopManager.get().getContainer(shop);
            List<String> lore = new ArrayList<>(Messages.lines("editor.stock_at",
                    "x", shop.container.getX(), "y", shop.container.getY(), "z", shop.container.getZ()));
            lore.addAll(Messages.lines(container == null ? "editor.stock_missing" : "editor.stock_connected"));
            if (bookMode && container != null) {
                lore.addAll(Messages.lines("editor.stock_quills", "count", Books.blankQuills(container)));
            }
            display.setItem(SLOT_STOCK, icon(Items.CHEST, Messages.get("editor.stock"), lore));
        }
        display.setItem(SLOT_DELETE, icon(Items.BARRIER, Messages.get("editor.delete"),
                Messages.lines("editor.delete_lore")));
    }

    private static ItemStack filler() {
        ItemStack stack = new ItemStack(Compat.dyed(DyeColor.GRAY, "stained_glass_pane"));
        // The filler gets a blank name.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return stack;
    }

    static ItemStack icon(Item item, String name, String... lore) {
        return icon(item, name, Arrays.asList(lore));
    }

    static ItemStack icon(Item item, String name, List<String> lore) {
        ItemStack stack = new ItemStack(item);
        // Custom names and lore show italic by default, so italic is turned off.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(s -> s.withItalic(false)));
        List<Component> lines = new ArrayList<>();
        // leading and trailing blank lines are dropped
        for (String line : lore) {
            // Only blank lines at the start and end are dropped. Blank lines in between are kept.
            if (line.isEmpty() && lines.isEmpty()) {
                continue;
            }
            lines.add(Component.literal(line).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)));
        }
        while (!lines.isEmpty() && lines.getLast().getString().isEmpty()) {
            lines.removeLast();
        }
        if (!lines.isEmpty()) {
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /** Display slot that neither accepts items nor can be picked up - only clicks count. */
    static final class LockedSlot extends Slot {

        LockedSlot(Container inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
