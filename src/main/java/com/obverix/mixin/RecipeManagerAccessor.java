/*
 * Mixin accessor: casting a RecipeManager to this interface lets code replace its private recipes
 * field.
 */
package com.obverix.mixin;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a setter for RecipeManager's recipe map. */
@Mixin(RecipeManager.class)
public interface RecipeManagerAccessor {
    @Accessor("recipes")
    void ske$setRecipes(RecipeMap value);
}
