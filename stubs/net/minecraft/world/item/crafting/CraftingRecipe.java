// Stand-in for Minecraft's CraftingRecipe: a recipe of the 3x3 crafting grid.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    /** What stays in the grid after crafting; plain recipes leave nothing. */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Minecraft also keeps items' crafting remainders.
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    record CraftingBookInfo(CraftingBookCategory category, String group) {
    }
}
