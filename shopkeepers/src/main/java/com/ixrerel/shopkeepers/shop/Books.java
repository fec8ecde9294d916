package com.ixrerel.shopkeepers.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Written-book rules in one place. Titles and page text are read from the
 * raw (unfiltered) strings.
 */
public final class Books {
    private Books() {}

    public static WrittenBookContent content(ItemStack stack) {
        // Null for any item that is not a written book, or one without content.
        return stack.is(Items.WRITTEN_BOOK) ? stack.get(DataComponents.WRITTEN_BOOK_CONTENT) : null;
    }

    /**
     * Originals (0) and first copies (1) can be copied; generation 2 and
     * above can't.
     */
    public static boolean isCopyable(ItemStack stack) {
        WrittenBookContent content = content(stack);
        return content != null && copied(content) != null;
    }

    /** The content of a copy one generation on, or null if the book can't be copied. */
    private static WrittenBookContent copied(WrittenBookContent content) {
        // Generation 0 becomes 1 and 1 becomes 2. Generation 2 and above yields null.
        return content.generation() >= 2 ? null : content.craftCopy();
    }

    public static String title(ItemStack stack) {
        WrittenBookContent content = content(stack);
        // Returns an empty string for non-books, so they never match a real listing title.
        return content == null ? "" : content.title().raw();
    }

    public static String author(ItemStack stack) {
        WrittenBookContent content = content(stack);
        return content == null ? "" : content.author();
    }

    public static int generation(ItemStack stack) {
        WrittenBookContent content = content(stack);
        // Returns 0 for non-books, the same as an original. Callers must check isCopyable first.
        return content == null ? 0 : content.generation();
    }

    /** A single copy of the book, one generation on; EMPTY if it can't be copied. */
    public static ItemStack copyOf(ItemStack original) {
        WrittenBookContent content = content(original);
        WrittenBookContent copied = content == null ? null : copied(content);
        if (copied == null) return ItemStack.EMPTY;
        // Keeps every other component of the original and always yields exactly one item, whatever
        // the source count.
        ItemStack copy = original.copyWithCount(1);
        copy.set(DataComponents.WRITTEN_BOOK_CONTENT, copied);
        return copy;
    }

    /** A quill to copy *onto* — blank means no content or every page is whitespace. */
    public static boolean isBlankQuill(ItemStack stack) {
        if (!stack.is(Items.WRITABLE_BOOK)) return false;
        WritableBookContent content = stack.get(DataComponents.WRITABLE_BOOK_CONTENT);
        // A quill with no pages counts as blank, since allMatch is true on an empty stream.
        return content == null || content.pages().stream().allMatch(page -> page.raw().isBlank());
    }

    /**
     * The copy source for a deal: copyable, matching its listing's
     * title+author, lowest generation present. Ties resolve to the first
     * one found in slot order.
     */
    public static ItemStack findSource(Container inventory, String title, String author) {
        ItemStack best = ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // The strict less-than keeps the earlier slot when generations are equal.
            if (isCopyable(stack) && title(stack).equals(title) && author(stack).equals(author)
                && (best.isEmpty() || generation(stack) < generation(best))) {
                best = stack;
            }
        }
        return best;
    }

    /**
     * Every distinct copyable book in one inventory, in slot order. For each
     * title+author keeps the lowest-generation copy (ties → earliest slot).
     */
    public static List<ItemStack> list(Container inventory) {
        // A LinkedHashMap keeps each key in the position where it was first inserted. A later,
        // lower-generation book replaces the value but not its place.
        Map<String, ItemStack> found = new LinkedHashMap<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!isCopyable(stack)) continue;
            // The NUL separator keeps a title of "ab" with author "c" apart from "a" with "bc".
            String key = title(stack) + "\0" + author(stack);
            ItemStack current = found.get(key);
            if (current == null || generation(stack) < generation(current)) found.put(key, stack);
        }
        return new ArrayList<>(found.values());
    }

    /** How many blank quills the inventory holds. */
    public static int blankQuills(Container inventory) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            // This adds up item counts, not slots. For example, two slots of 16 blank quills give
            // 32.
            if (isBlankQuill(inventory.getItem(i))) total += inventory.getItem(i).getCount();
        }
        return total;
    }
}
