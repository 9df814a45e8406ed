/*
 * Turns one detector into a shapeless crafting recipe whose ingredients are the catalyst followed
 * by each attuning item. matches first runs the shapeless ingredient check and only then applies
 * the optional head-name filter. assemble stamps a copy of the grid's player head with the
 * detector, and falls back to the prebuilt cartridge template when the grid has no head.
 */
package com.obverix.craft;

import com.obverix.detect.Detector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.Item;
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
 * One detector turned into a crafting recipe: the catalyst plus the
 * detector's attuning items produce a cartridge.
 *
 * A detector with a {@code headName} additionally requires an attuning item
 * whose display name contains it (case-insensitive). Detectors without it
 * match on the plain ingredients.
 */
public class DetectorCraftingRecipe extends ShapelessRecipe {
    /**
     * Kept so matches can tell which grid stacks are attuning items when it checks display names.
     */
    private final List<Item> attuningItems;
    private final Detector detector;

    public DetectorCraftingRecipe(ItemStackTemplate result, Item catalyst,
                                  List<Item> attuningItems, Detector detector) {
        super(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.EQUIPMENT, "ske_cartridges"),
                result, ingredients(catalyst, attuningItems));
        this.attuningItems = attuningItems;
        this.detector = detector;
    }

    private static List<Ingredient> ingredients(Item catalyst, List<Item> attuningItems) {
        List<Ingredient> list = new ArrayList<>();
        list.add(Ingredient.of(catalyst));
        for (Item item : attuningItems) list.add(Ingredient.of(item));
        return list;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (!super.matches(input, level)) return false;
        String headName = detector.headName();
        // A null or blank headName means there is no name requirement, so the ingredient match
        // alone decides.
        if (headName == null || headName.isBlank()) return true;
        String wanted = headName.toLowerCase(Locale.ROOT);
        // One qualifying stack is enough, and stacks of items outside attuningItems are never
        // name-checked. For example, with headName "Blaze", an attuning item renamed "Angry blaze"
        // passes, because "angry blaze" contains "blaze".
        for (ItemStack stack : input.items()) {
            if (stack.isEmpty()) continue;
            for (Item attuning : attuningItems) {
                if (stack.is(attuning)
                        && stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The head is copied so the input stack is left intact. Without a head in the grid, the
        // result template built from the detector is returned.
        for (ItemStack stack : input.items()) {
            if (!stack.isEmpty() && stack.is(Items.PLAYER_HEAD)) {
                return SkeItems.stampCartridge(stack.copy(), detector);
            }
        }
        return super.assemble(input);
    }
}
