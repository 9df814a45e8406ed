/*
 * Combines one unloaded device and one cartridge into a single loaded device. matches scans the
 * grid itself instead of calling the shapeless check, so the compass-and-head ingredient list
 * plays no part in matching. assemble relies on matches having already vetted the grid and builds
 * the output from the actual stacks.
 */
package com.obverix.craft;

import java.util.List;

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
 * Unloaded device + cartridge → a single device loaded with that cartridge.
 */
public class LoadCartridgeRecipe extends ShapelessRecipe {
    public LoadCartridgeRecipe(ItemStackTemplate display) {
        super(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.EQUIPMENT, "ske_device"),
                display,
                List.of(Ingredient.of(Items.COMPASS), Ingredient.of(Items.PLAYER_HEAD)));
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The grid must hold exactly one of each and nothing else. A second device, a second
        // cartridge or any other item fails at once; for example, a device plus two cartridges
        // returns false.
        ItemStack device = null, cartridge = null;
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            if (SkeItems.isDevice(stack) && !SkeItems.isLoadedDevice(stack)) {
                if (device != null) return false;
                device = stack;
            } else if (!SkeItems.cartridgeEntity(stack).isEmpty()) {
                if (cartridge != null) return false;
                cartridge = stack;
            } else {
                return false;
            }
        }
        return device != null && cartridge != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack device = null, cartridge = null;
        for (ItemStack stack : input.items()) {
            // There is no loaded check here, because matches has already refused any grid holding
            // a loaded device.
            if (SkeItems.isDevice(stack)) device = stack;
            else if (!SkeItems.cartridgeEntity(stack).isEmpty()) cartridge = stack;
        }
        if (device == null || cartridge == null) return ItemStack.EMPTY;
        ItemStack result = device.copy();
        // The device slot may hold a stack of several devices, and forcing the count to 1 keeps
        // the output a single device.
        result.setCount(1);
        // If loadCartridge reports failure, the craft yields nothing instead of an unloaded copy.
        return SkeItems.loadCartridge(result, cartridge) ? result : ItemStack.EMPTY;
    }
}
