package com.obverix.craft;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

/**
 * Crafting a loaded SKE compass alone ejects its cartridge as the result and leaves the
 * emptied compass in the grid. The cartridge is decoded from the state stored in the device,
 * so it comes out exactly as it was loaded.
 */
public class UnloadCartridgeRecipe extends ShapelessRecipe {

    public UnloadCartridgeRecipe(ItemStackTemplate displayResult) {
        // The single plain-compass ingredient only serves the recipe book; matches below decides
        // what is accepted.
        super(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.EQUIPMENT, "ske_device"),
                displayResult, List.of(Ingredient.of(Items.COMPASS)));
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matches only a single loaded SKE compass with nothing else in the grid.
        ItemStack found = null;
        for (ItemStack slot : input.items()) {
            if (slot.isEmpty()) continue;
            // Any second non-empty slot rules out the recipe, even another SKE compass.
            if (found != null) return false; // two or more stacks in the grid
            found = slot;
        }
        return found != null && SkeItems.isLoadedDevice(found);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        for (ItemStack slot : input.items()) {
            // The result is decoded fresh from the device tag, so it carries the cartridge's
            // counters and ledgers as stored.
            if (SkeItems.isLoadedDevice(slot)) return SkeItems.peekCartridge(slot);
        }
        return ItemStack.EMPTY;
    }

    /**
     * The result list is sized to the grid, and every slot except the device's stays empty.
     */
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remainder = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            ItemStack slot = input.getItem(i);
            if (SkeItems.isLoadedDevice(slot)) {
                // A copy is edited so the grid stack is not changed in place. Its count is one
                // because only a single compass is consumed.
                ItemStack leftover = slot.copy();
                leftover.setCount(1);
                // This also drops any lock and resets the lodestone tracker on the returned
                // compass.
                SkeItems.clearLoaded(leftover); // the compass stays behind, emptied
                remainder.set(i, leftover);
            }
        }
        return remainder;
    }
}
