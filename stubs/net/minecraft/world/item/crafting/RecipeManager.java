// Stand-in for Minecraft's RecipeManager. The loader would apply SKE's RecipeManagerAccessor mixin; here
// RecipeManager implements it, and its setter replaces the recipe map as the accessor would.
package net.minecraft.world.item.crafting;

import com.obverix.mixin.RecipeManagerAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class RecipeManager implements RecipeManagerAccessor {
    private RecipeMap recipes = RecipeMap.create(List.of());
    private List<RecipeHolder<?>> enabled = List.of();

    @Override
    public void ske$setRecipes(RecipeMap value) {
        recipes = value;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    /** Takes the map's recipes that the world's features enable (here all) into use for crafting. */
    public void finalizeRecipeLoading(FeatureFlagSet features) {
        enabled = new ArrayList<>(recipes.values());
    }

    /** The first enabled crafting recipe that matches the grid, as the crafting table asks. */
    public Optional<RecipeHolder<?>> getRecipeFor(CraftingInput input, Level level) {
        return enabled.stream()
                .filter(holder -> holder.value() instanceof CraftingRecipe recipe && recipe.matches(input, level))
                .findFirst();
    }
}
