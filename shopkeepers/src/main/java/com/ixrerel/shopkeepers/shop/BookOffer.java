package com.ixrerel.shopkeepers.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** One sellable written book — its title + author (the listing identity) plus costs. */
public record BookOffer(String title, String author, ItemStack cost1, ItemStack cost2, ItemStack book) {

    /**
     * The title and author fields are required, and decoding fails without them. A missing cost or
     * book decodes as an empty stack.
     */
    public static final Codec<BookOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("title").forGetter(BookOffer::title),
            Codec.STRING.fieldOf("author").forGetter(BookOffer::author),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("cost1", ItemStack.EMPTY).forGetter(BookOffer::cost1),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("cost2", ItemStack.EMPTY).forGetter(BookOffer::cost2),
            ItemStack.OPTIONAL_CODEC.optionalFieldOf("book", ItemStack.EMPTY).forGetter(BookOffer::book)
    ).apply(i, BookOffer::new));

    /** Two books with the same title + author are the same deal, whatever their generation. */
    public boolean matches(String title, String author) {
        // The comparison is exact and case-sensitive. Generation is not compared.
        return this.title.equals(title) && this.author.equals(author);
    }

    /** Whether at least one cost is set. */
    public boolean priced() {
        // With both costs empty the deal is unpriced.
        return !cost1.isEmpty() || !cost2.isEmpty();
    }

    /** The trade selling {@code result} for this deal's costs, as built by Trade.of. */
    public Optional<Trade> asTrade(ItemStack result) {
        return Trade.of(result, cost1, cost2);
    }

    /** The non-empty cost stacks of this deal. */
    public List<ItemStack> costs() {
        // Returns a new list of up to two stacks, cost1 before cost2.
        List<ItemStack> costs = new ArrayList<>(2);
        if (!cost1.isEmpty()) costs.add(cost1);
        if (!cost2.isEmpty()) costs.add(cost2);
        return costs;
    }
}
