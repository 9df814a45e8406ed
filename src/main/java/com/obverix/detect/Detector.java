package com.obverix.detect;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

/**
 * One detector recipe: the item(s) that attune it, the mob it hunts and how its cartridge looks.
 * Name, lore, color and head name may be null.
 */
public record Detector(List<Identifier> items, Identifier entity, String name, String lore,
                       String color, boolean glint, String headName, Mode mode, boolean drop) {

    /** Where the needle looks: AUTO tries spawners, then living mobs. */
    public enum Mode {
        AUTO, SPAWNER, ENTITY;

        /** Null or blank is AUTO; case is ignored; other words throw IllegalArgumentException. */
        public static Mode parse(String text) {
            if (text == null || text.isBlank()) return AUTO;
            // Locale.ROOT: under a Turkish default locale "entity" would not upper-case to ENTITY.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The key recipes are merged and removed under: the sorted item ids, plus the head name when
     * one is set.
     */
    public String itemsKey() {
        // Sorted so a combo has one key whatever order its items were listed in.
        String key = items.stream().map(Identifier::toString).sorted()
                .collect(Collectors.joining("+"));
        // A blank head name imposes no rule when crafting, so it counts as unset here too. Head
        // names match case-insensitively, so names differing only in case are the same recipe.
        // '|' cannot occur in an identifier, so the two parts never run together.
        return headName == null || headName.isBlank()
                ? key : key + "|" + headName.toLowerCase(Locale.ROOT);
    }

    /** The configured name, or "SKE &lt;Mob&gt;" when none is set. */
    public String displayName() {
        // A blank name counts as unset, as a blank head name does in itemsKey.
        return name != null && !name.isBlank() ? name : "SKE " + prettify(entity.getPath());
    }

    /** zombie_villager → "Zombie Villager", the form HeadNames reads back from a head's name. */
    public static String prettify(String path) {
        StringBuilder out = new StringBuilder();
        // "_a__b_" splits into "", "a", "", "b", and the empty words are dropped, giving "A B".
        for (String word : path.split("_")) {
            // Skips the empty words of a doubled or edge underscore, so no stray spaces appear.
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            // Only the first letter changes; the rest keeps its case, so "mob_XY" gives "Mob XY".
            // The word is never empty here, so substring(0, 1) is safe.
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }
}
