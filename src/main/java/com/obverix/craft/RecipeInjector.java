/*
 * Rebuilds every SKE crafting recipe and installs them in the server's recipe manager. inject
 * resolves the configured base and catalyst items, then builds the device, load and unload
 * recipes, one DetectorCraftingRecipe per active detector and, optionally, the auto-head rule. It
 * hands that list to replaceRecipes, which drops every ske-namespace recipe before building a new
 * recipe map. Because old ske recipes are filtered out each time, calling inject again replaces
 * the set instead of duplicating it.
 */
package com.obverix.craft;

import com.obverix.SkeMod;
import com.obverix.detect.Detector;
import com.obverix.detect.DetectorRegistry;
import com.obverix.mixin.RecipeManagerAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Builds SKE's crafting recipes from the config and the detector registry
 * and swaps them into the live {@link RecipeManager}.
 */
public final class RecipeInjector {
    private RecipeInjector() {
    }

    public static void inject(MinecraftServer server, DetectorRegistry registry) {
        try {
            // The item registry returns air for an unknown id, which the check below treats as
            // misconfiguration. A malformed id makes Identifier.parse throw instead, and that
            // lands in the catch.
            Item base = BuiltInRegistries.ITEM.getValue(Identifier.parse(SkeMod.config().baseItem));
            Item catalyst = BuiltInRegistries.ITEM.getValue(Identifier.parse(SkeMod.config().catalystItem));
            if (base == Items.AIR || catalyst == Items.AIR) {
                // Unknown items: drop any previously injected SKE recipes.
                replaceRecipes(server, List.of());
                SkeMod.LOG.error("Unknown base-item '{}' or catalyst-item '{}' — existing SKE recipes removed",
                        SkeMod.config().baseItem, SkeMod.config().catalystItem);
                return;
            }

            List<RecipeHolder<?>> ours = new ArrayList<>();

            // Base plus catalyst crafts the stack from SkeItems.buildDevice, so plain shapeless
            // matching is enough here.
            ours.add(holder("device", new ShapelessRecipe(
                    new Recipe.CommonInfo(true),
                    new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.EQUIPMENT, "ske_device"),
                    ItemStackTemplate.fromNonEmptyStack(SkeItems.buildDevice()),
                    List.of(Ingredient.of(base), Ingredient.of(catalyst)))));

            // This is only a display result, since LoadCartridgeRecipe builds its real output from
            // the grid in assemble.
            ItemStack loadedDisplay = SkeItems.buildDevice();
            ours.add(holder("load", new LoadCartridgeRecipe(
                    ItemStackTemplate.fromNonEmptyStack(loadedDisplay))));

            ItemStack ejectDisplay = new ItemStack(Items.PLAYER_HEAD);
            ejectDisplay.set(DataComponents.CUSTOM_NAME,
                    Component.literal("SKE Cartridge")
                            .withStyle(s -> s.withColor(ChatFormatting.AQUA).withItalic(false)));
            ours.add(holder("unload", new UnloadCartridgeRecipe(
                    ItemStackTemplate.fromNonEmptyStack(ejectDisplay))));

            // The active list is copied so sorting leaves the registry untouched. Comparing b
            // before a sorts by descending length, e.g. "Ender Dragon" (12) comes before "Dragon"
            // (6), which comes before a detector with no head name (0).
            List<Detector> detectors = new ArrayList<>(registry.active());
            // Longest head-name requirement first, no requirement last.
            detectors.sort((a, b) -> Integer.compare(
                    b.headName() == null ? 0 : b.headName().length(),
                    a.headName() == null ? 0 : a.headName().length()));
            int serial = 0;
            for (Detector detector : detectors) {
                // Item ids are looked up as they are, so an unknown id here becomes air rather
                // than failing.
                List<Item> attuningItems = new ArrayList<>();
                for (Identifier itemId : detector.items()) {
                    attuningItems.add(BuiltInRegistries.ITEM.getValue(itemId));
                }
                ItemStackTemplate result =
                        ItemStackTemplate.fromNonEmptyStack(SkeItems.buildCartridge(detector));
                // The serial keeps ids unique when detectors share an entity, and ':' and '/' are
                // replaced to flatten the entity id into one path piece. For example, two zombie
                // detectors give ske:ske_0_minecraft_zombie and ske:ske_1_minecraft_zombie.
                ours.add(holder(serial++ + "_" + detector.entity().toString().replace(':', '_').replace('/', '_'),
                        new DetectorCraftingRecipe(result, catalyst, attuningItems, detector)));
            }

            // This recipe is added last and only when enabled. It resolves the detector from the
            // registry at craft time instead of once per detector.
            if (SkeMod.config().autoHeadRule) {
                ItemStack display = new ItemStack(Items.PLAYER_HEAD);
                display.set(DataComponents.CUSTOM_NAME,
                        Component.literal("SKE Cartridge")
                                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withItalic(false)));
                ours.add(holder("auto_head", new AutoHeadRecipe(
                        ItemStackTemplate.fromNonEmptyStack(display), catalyst, registry)));
            }

            // This is reached only after every recipe has been built, so a throw earlier leaves
            // the manager's current recipes as they were.
            replaceRecipes(server, ours);
            SkeMod.LOG.info("Injected {} SKE recipe(s)", ours.size());
        } catch (Throwable t) {
            // Throwable is caught so that any failure, errors included, is logged instead of
            // propagating to the caller.
            SkeMod.LOG.error("Recipe injection failed — items are only obtainable via /ske give", t);
        }
    }

    /**
     * Every id sits in the ske namespace with a ske_ prefix, e.g. "device" becomes ske:ske_device,
     * and that namespace is exactly what replaceRecipes filters on.
     */
    private static RecipeHolder<?> holder(String path, Recipe<?> recipe) {
        return new RecipeHolder<Recipe<?>>(
                ResourceKey.create(
                        Registries.RECIPE,
                        Identifier.fromNamespaceAndPath("ske", "ske_" + path)),
                recipe);
    }

    /**
     * Swaps the server's whole recipe map for one holding {@code ours} plus
     * every recipe outside the {@code ske} namespace, then runs vanilla's
     * follow-up recipe loading.
     */
    private static void replaceRecipes(MinecraftServer server, List<RecipeHolder<?>> ours) {
        RecipeManager manager = server.getRecipeManager();
        List<RecipeHolder<?>> combined = new ArrayList<>();
        // Any holder in the ske namespace is dropped, whatever added it, so after the swap only
        // this call's list carries that namespace.
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            if (!holder.id().identifier().getNamespace().equals("ske")) combined.add(holder);
        }
        combined.addAll(ours);
        ((RecipeManagerAccessor) manager).ske$setRecipes(
                RecipeMap.create(combined));
        // This runs after the map swap, so vanilla's follow-up loading step works on the new
        // recipe set with the world's enabled features.
        manager.finalizeRecipeLoading(server.getWorldData().enabledFeatures());
    }
}
