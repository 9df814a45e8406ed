// Stand-in for Brigadier's Suggestions: the completions offered for one word.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final List<Suggestion> list;

    Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() { return list; }
}
