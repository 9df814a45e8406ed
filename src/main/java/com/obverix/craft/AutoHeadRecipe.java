package com.obverix.craft;

import com.obverix.SkeMod;
import com.obverix.detect.Detector;
import com.obverix.detect.DetectorRegistry;
import com.obverix.detect.HeadNames;

import java.util.List;

import net.minecraft.resources.Identifier;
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
 * The auto-head rule: the catalyst plus any player head whose mob can be
 * resolved (and is not blacklisted) becomes a cartridge detecting that mob,
 * even without a configured detector.
 */
public class AutoHeadRecipe extends ShapelessRecipe {
    private final DetectorRegistry registry;

    public AutoHeadRecipe(ItemStackTemplate display, Item catalyst, DetectorRegistry registry) {
        super(new Recipe.CommonInfo(true),
                new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.EQUIPMENT, "ske_cartridges"),
                display,
                List.of(Ingredient.of(catalyst), Ingredient.of(Items.PLAYER_HEAD)));
        this.registry = registry;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The shapeless check alone accepts any player head, so a head whose mob cannot be
        // resolved or is blacklisted is rejected here.
        return super.matches(input, level) && headStack(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        ItemStack head = headStack(input);
        if (head == null) return ItemStack.EMPTY;
        // Not null here: headStack only returns stacks whose entity resolved.
        Identifier entity = HeadNames.entityFromHead(head);
        Detector existing = registry.byEntity(entity.toString());
        // Heads without a configured detector get a default one.
        Detector detector = existing != null ? existing : new Detector(
                List.of(Identifier.fromNamespaceAndPath("minecraft", "player_head")),
                entity, null, null, null, true, null, Detector.Mode.AUTO, false);
        // The head itself is copied and stamped, so it keeps its own components, such as the skin.
        return SkeItems.stampCartridge(head.copy(), detector);
    }

    /** The named head the rule applies to, or null if the grid is not a valid trigger. */
    private static ItemStack headStack(CraftingInput input) {
        // The first qualifying stack is taken; the inherited ingredient check is relied on to
        // allow only one head.
        for (ItemStack stack : input.items()) {
            Identifier entity = HeadNames.entityFromHead(stack);
            if (entity != null
                    && !SkeMod.config().entityBlacklist.contains(entity.toString())) {
                return stack;
            }
        }
        return null;
    }
}
