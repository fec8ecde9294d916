// Stand-in for brigadier's SuggestionsBuilder: collects completions for the word that starts at `start` in the line.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    /** The part of the word typed so far. */
    public String getRemaining() { return remaining; }

    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
