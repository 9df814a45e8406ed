// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the word starting at `start`.
package com.mojang.brigadier.suggestion;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public final class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final Set<String> texts = new TreeSet<>(); // sorted and without duplicates

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    public Suggestions build() {
        // Sorting here is case-sensitive String order, while Brigadier sorts its suggestions
        // ignoring case.
        return new Suggestions(texts.stream().map(Suggestion::new).toList());
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
