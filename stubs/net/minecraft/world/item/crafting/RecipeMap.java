// Stand-in for Minecraft's RecipeMap: recipes by id, in the order given.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public final class RecipeMap {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey;

    private RecipeMap(Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) {
        this.byKey = byKey;
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) {
            if (byKey.put(holder.id(), holder) != null) throw new IllegalArgumentException("Duplicate recipe " + holder.id());
        }
        return new RecipeMap(byKey);
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }
}
