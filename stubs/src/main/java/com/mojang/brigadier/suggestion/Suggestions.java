// Stand-in for brigadier's Suggestions: the texts offered to complete the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() { return list; }
}
