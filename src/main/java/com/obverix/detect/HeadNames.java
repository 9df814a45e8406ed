package com.obverix.detect;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Maps player-head item names back to their mob's entity type.
 * <p>
 * Names are expected as "<Name> Head" or "<Name> Shell". "Zombie <Profession>" resolves to
 * minecraft:zombie_villager and a trailing "Bunny" is read as "rabbit". Otherwise the name is
 * resolved by trying each word suffix (longest first) against minecraft:<joined with _>, with a
 * cross-namespace path scan for entity types outside minecraft:.
 */
public final class HeadNames {
    private HeadNames() {}

    /** Villager professions, so "zombie <profession>" means minecraft:zombie_villager instead of
     *  the bare minecraft:zombie the generic suffix-drop would otherwise find first. */
    private static final Set<String> VILLAGER_PROFESSIONS = Set.of(
            "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher",
            "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith");

    /** Returns the entity type id for a head shell, or null if not a recognised head name. */
    public static Identifier entityFromHead(ItemStack stack) {
        // Only player heads qualify; any other item or an empty stack yields null before the name
        // is read.
        if (stack.isEmpty() || !stack.is(Items.PLAYER_HEAD)) return null;
        // Lower-casing with the root locale keeps matching independent of the server's default
        // locale.
        String name = stack.getHoverName().getString().trim().toLowerCase(Locale.ROOT);
        final String base;
        if (name.endsWith(" head")) {
            // Five characters is the length of " head"; "creeper head" leaves "creeper".
            base = name.substring(0, name.length() - 5);
        } else if (name.endsWith(" shell")) {
            // Six characters is the length of " shell".
            base = name.substring(0, name.length() - 6);
        } else {
            return null;
        }
        // An all-blank base such as " head" trimmed leaves "" here, which splits to one empty word
        // and then finds no entity.
        String[] words = base.split("\\s+");
        // Checked before the suffix loop, which would otherwise stop at minecraft:zombie on the
        // "zombie" word.
        if (words.length == 2 && words[0].equals("zombie") && VILLAGER_PROFESSIONS.contains(words[1])) {
            return Identifier.fromNamespaceAndPath("minecraft", "zombie_villager");
        }
        if (words.length > 0 && words[words.length - 1].equals("bunny")) {
            words[words.length - 1] = "rabbit"; // bunny heads belong to rabbits
        }
        // try the longest suffix first: "zombie villager" -> zombie_villager before villager
        for (int start = 0; start < words.length; start++) {
            StringBuilder path = new StringBuilder();
            for (int i = start; i < words.length; i++) {
                if (!path.isEmpty()) path.append('_');
                path.append(words[i]);
            }
            Identifier candidate;
            try {
                // Words may hold characters an identifier path rejects; such a suffix is skipped
                // rather than aborting the lookup.
                candidate = Identifier.fromNamespaceAndPath("minecraft", path.toString());
            } catch (Exception e) {
                continue;
            }
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(candidate)) return candidate;
            // not a minecraft: type (e.g. another mod's mob) — fall back to a path match
            for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
                // First path match wins; when two namespaces share a path, which one is returned
                // follows registry iteration order.
                if (id.getPath().equals(candidate.getPath())) return id;
            }
        }
        return null;
    }
}
