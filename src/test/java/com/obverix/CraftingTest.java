/*
 * Checks the recipes SKE injects into the server's recipe manager by matching and assembling 3x3
 * grids directly, without a crafting menu. Before the server starts, setup supplies detectors from
 * all three places: config.json blacklisting witches, detectors.json with a named-stone frog
 * detector, and a fake mod's entrypoint adding a named-player-head ghast detector. The tests cover
 * the device, the load and unload round trip, cartridges refusing use, head-name and automatic
 * head rules, multi-item combos, and reinjection. All tests share one server; the last one changes
 * config.json and restores it in a finally block, so later tests see the usual recipes again.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.*;

import com.obverix.api.SkeEntrypoint;
import com.obverix.craft.RecipeInjector;
import com.obverix.craft.SkeItems;
import com.obverix.mixin.RecipeManagerAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6, 12: SKE's injected recipes on the crafting grid, and cartridge protection. */
class CraftingTest {
    /**
     * At config-version 4, so the file is read as current and not upgraded; the blacklisted witch
     * is the case the head-rule and injection tests check.
     */
    private static final String CONFIG = "{ \"config-version\": 4, \"entity-blacklist\": [\"minecraft:witch\"] }";
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ske-craft");
        Path config = Files.createDirectories(dir.resolve("config/ske"));
        Files.writeString(config.resolve("config.json"), CONFIG);
        // The frog detector needs a stone whose name carries "Lucky Pebble"; a later test shows
        // the match ignores case and accepts longer names.
        Files.writeString(config.resolve("detectors.json"),
                "[{ \"item\": \"minecraft:stone\", \"entity\": \"minecraft:frog\", \"head-name\": \"Lucky Pebble\" }]");
        // Registered before Host.start so the entrypoint is in place when the mod initialises. It
        // adds a detector in which a player head named "Sad Ghost" hunts ghasts.
        FabricLoader.getInstance().addMod("ghostmod", "ske", (SkeEntrypoint) api -> api.registerDetector(
                List.of(Identifier.parse("minecraft:player_head")), Identifier.parse("minecraft:ghast"),
                null, null, null, true, "Sad Ghost", null, false));
        server = Host.start(dir);
    }

    @Test
    void craftsDeviceCartridgeLoadsAndUnloads() {
        // Recovery compass plus echo shard must resolve to the ske:ske_device recipe; the echo
        // shard is the catalyst in every grid below.
        ItemStack device = craft("ske:ske_device", stack("recovery_compass"), stack("echo_shard"));
        assertTrue(SkeItems.isDevice(device));
        assertFalse(SkeItems.isLoadedDevice(device));

        // No id is checked, because detector recipe ids carry a numeric index (ske_<n>_...); what
        // is checked is the result.
        ItemStack cartridge = craft(null, stack("echo_shard"), stack("zombie_head"));
        // The cartridge is the zombie head itself, stamped with the mob, a green name, lore and a
        // forced glint.
        assertTrue(cartridge.is(stack("zombie_head").getItem()));
        assertEquals("minecraft:zombie", SkeItems.cartridgeEntity(cartridge));
        Component name = cartridge.get(DataComponents.CUSTOM_NAME);
        assertEquals("SKE Zombie", name.getString());
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.GREEN), name.getStyle().getColor());
        assertEquals("The head still shuffles home.", lore(cartridge).get(0));
        assertEquals(Boolean.TRUE, cartridge.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));

        // Counters as the needle and census leave them, for the round trip to keep.
        SkeItems.bumpCounter(cartridge, SkeItems.TAG_COUNT);
        // TAG_MOB_COUNT is bumped twice, and the second bump's return value feeds the mobs line of
        // the lore, so the unloaded cartridge must still read 2.
        SkeItems.bumpCounter(cartridge, SkeItems.TAG_MOB_COUNT);
        SkeItems.updateCounterLine(cartridge, SkeItems.COUNTER_MOBS, SkeItems.bumpCounter(cartridge, SkeItems.TAG_MOB_COUNT));

        // Device and cartridge together match the load recipe, and the loaded device reports the
        // zombie and names it in its lore.
        ItemStack loaded = craft("ske:ske_load", device, cartridge);
        assertTrue(SkeItems.isLoadedDevice(loaded));
        assertEquals("minecraft:zombie", SkeItems.detectorEntity(loaded));
        assertTrue(lore(loaded).contains("Loaded: SKE Zombie"));

        // The loaded device sits alone in slot 1, which is the only input the unload recipe needs.
        CraftingInput alone = grid(loaded);
        RecipeHolder<?> unload = holder(alone);
        assertEquals("ske:ske_unload", unload.id().identifier().toString());
        ItemStack out = ((CraftingRecipe) unload.value()).assemble(alone);
        // Whole stacks are compared as encoded NBT, so the cartridge comes back with its name,
        // lore, glint and counters intact.
        assertEquals(encode(cartridge), encode(out));
        assertEquals(2, out.get(DataComponents.CUSTOM_DATA).copyTag().getIntOr(SkeItems.TAG_MOB_COUNT, 0));

        NonNullList<ItemStack> rest = ((CraftingRecipe) unload.value()).getRemainingItems(alone);
        // Nine remainders, one per grid slot; only slot 1, where the loaded device sat, is left
        // holding anything.
        assertEquals(9, rest.size());
        for (int i = 0; i < 9; i++) assertEquals(i == 1, !rest.get(i).isEmpty(), "slot " + i);
        // That remainder is the emptied device, whose lore now says no cartridge is loaded.
        ItemStack compass = rest.get(1);
        assertTrue(SkeItems.isDevice(compass));
        assertFalse(SkeItems.isLoadedDevice(compass));
        assertTrue(lore(compass).contains("No cartridge loaded."));
    }

    @Test
    void cartridgeUseFailsWhilePlainHeadGoesOn() {
        // A plain stone block to aim at, for the use-on-block case.
        BlockPos pos = new BlockPos(40, 64, 40);
        server.overworld().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = Host.join(server, "Curator", 40, 65, 40);

        ItemStack cartridge = craft(null, stack("echo_shard"), stack("skeleton_skull"));
        // The cartridge returns FAIL both in the air and aimed at the block.
        assertEquals(InteractionResult.FAIL, use(player, cartridge, null));
        assertEquals(InteractionResult.FAIL, use(player, cartridge, pos));

        ItemStack head = stack("player_head");
        // A plain player head gets PASS in both cases where the cartridge gets FAIL.
        assertEquals(InteractionResult.PASS, use(player, head, null));
        assertEquals(InteractionResult.PASS, use(player, head, pos));
    }

    @Test
    void headNameDetectorNeedsAttuningItemCarryingTheName() {
        // detectors.json: stone whose name contains "Lucky Pebble", any case, hunts frogs.
        ItemStack pebble = craft(null, stack("echo_shard"), named("stone", "My LUCKY pebble"));
        // "My LUCKY pebble" still matches "Lucky Pebble": case differs and the name has extra
        // words.
        assertEquals("minecraft:frog", SkeItems.cartridgeEntity(pebble));
        // Unnamed stone matches no recipe at all, not even a fallback.
        assertNoRecipe(stack("echo_shard"), stack("stone"));
        // The name on the catalyst does not count.
        assertNoRecipe(named("echo_shard", "Lucky Pebble"), stack("stone"));

        // API: a player head named "Sad Ghost" hunts ghasts, and the head itself is stamped.
        ItemStack ghost = craft(null, stack("echo_shard"), named("player_head", "Sad Ghost"));
        // The named player head becomes the ghast cartridge while staying a player head.
        assertEquals("minecraft:ghast", SkeItems.cartridgeEntity(ghost));
        assertTrue(ghost.is(stack("player_head").getItem()));
        // A different name on the same head item matches nothing.
        assertNoRecipe(stack("echo_shard"), named("player_head", "Glad Ghost"));
    }

    @Test
    void autoHeadRuleResolvesNamedHeadsAndRefusesUnknownOrBlacklisted() {
        // "Creeper Head" on a plain player head resolves through ske:ske_auto_head, not through a
        // per-detector recipe.
        CraftingInput creeper = grid(stack("echo_shard"), named("player_head", "Creeper Head"));
        assertEquals("ske:ske_auto_head", holder(creeper).id().identifier().toString());
        ItemStack cartridge = ((CraftingRecipe) holder(creeper).value()).assemble(creeper);
        assertEquals("minecraft:creeper", SkeItems.cartridgeEntity(cartridge));

        // A head name that maps to no mob yields no recipe.
        assertNoRecipe(stack("echo_shard"), named("player_head", "Nothing Head"));
        // minecraft:witch is blacklisted in config.json: neither its head nor its catalogue item crafts.
        assertNoRecipe(stack("echo_shard"), named("player_head", "Witch Head"));
        assertNoRecipe(stack("echo_shard"), stack("glass_bottle"));
    }

    @Test
    void comboRecipeCraftsFromAllItsItems() {
        // A three-item combo: oak log and bucket in slots 1 and 5, with the catalyst between them
        // in slot 3.
        ItemStack cube = craft(null, stack("oak_log"), stack("echo_shard"), stack("bucket"));
        assertEquals("minecraft:sulfur_cube", SkeItems.cartridgeEntity(cube));
    }

    @Test
    void injectionReplacesOursKeepsOthersAndUnknownCatalystRemovesOurs() throws Exception {
        // A foreign shapeless recipe (two snowballs make stone) is added beside the current ones,
        // to show reinjection keeps recipes that are not SKE's.
        RecipeManager manager = server.getRecipeManager();
        Set<String> before = skeIds();
        Ingredient snow = Ingredient.of(stack("snowball").getItem());
        List<RecipeHolder<?>> withForeign = new ArrayList<>(manager.getRecipes());
        withForeign.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:snow_stone")),
                new ShapelessRecipe(new Recipe.CommonInfo(true),
                        new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.MISC, ""),
                        ItemStackTemplate.fromNonEmptyStack(stack("stone")),
                        List.of(snow, snow))));
        ((RecipeManagerAccessor) manager).ske$setRecipes(RecipeMap.create(withForeign));

        // Injecting again must rebuild the same SKE ids and keep the foreign recipe.
        RecipeInjector.inject(server, SkeMod.detectors());
        Set<String> after = skeIds();
        assertEquals(before, after);
        // Before the foreign recipe was added the manager held only SKE's recipes, so the total is
        // that count plus one.
        assertEquals(before.size() + 1, manager.getRecipes().size());
        assertTrue(after.containsAll(List.of("ske:ske_device", "ske:ske_load", "ske:ske_unload", "ske:ske_auto_head")));
        // Detector recipes follow ske_<digits>_<entity>: one per active detector, the sulfur cube
        // among them, and none for the blacklisted witch.
        List<String> detectorIds = after.stream().filter(id -> id.matches("ske:ske_\\d+_.+")).toList();
        assertEquals(SkeMod.detectors().active().size(), detectorIds.size());
        assertTrue(detectorIds.stream().anyMatch(id -> id.endsWith("_minecraft_sulfur_cube")));
        assertTrue(detectorIds.stream().noneMatch(id -> id.endsWith("_minecraft_witch")));
        // Kept, and crafts once finalizeRecipeLoading ran.
        assertEquals("minecraft:snow_stone", holder(grid(stack("snowball"), stack("snowball"))).id().identifier().toString());

        Path config = SkeConfig.configDir().resolve("config.json");
        try {
            // An unknown catalyst item makes the reload drop every SKE recipe, leaving only the
            // foreign one, so even the device grid no longer crafts.
            Files.writeString(config, CONFIG.replace("{", "{ \"catalyst-item\": \"minecraft:no_such_item\","));
            SkeMod.reload(server);
            assertEquals(Set.of(), skeIds());
            assertEquals(1, manager.getRecipes().size());
            assertNoRecipe(stack("recovery_compass"), stack("echo_shard"));
        } finally {
            Files.writeString(config, CONFIG);
            SkeMod.reload(server);
        }
        // After restoring, the same SKE ids come back.
        assertEquals(before, skeIds());
    }

    /**
     * A null pos uses the item in the air; otherwise the use is aimed at that block. The stack is
     * put in the main hand first, so the two agree.
     */
    private static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return pos == null
                ? player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND)
                : player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                        new BlockHitResult(pos));
    }

    /**
     * Ids of every recipe in the ske namespace, whatever their kind.
     */
    private static Set<String> skeIds() {
        return server.getRecipeManager().getRecipes().stream().map(h -> h.id().identifier().toString())
                .filter(id -> id.startsWith("ske:")).collect(Collectors.toSet());
    }

    /** Stacks in slots 1, 3, 5, 7 of a 3x3 grid. */
    private static CraftingInput grid(ItemStack... stacks) {
        // Stacks go in the odd slots, so two stacks fill slots 1 and 3, and three fill 1, 3 and 5;
        // a fifth stack would index slot 9 and throw.
        List<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) slots.set(2 * i + 1, stacks[i]);
        return CraftingInput.of(3, 3, slots);
    }

    private static RecipeHolder<?> holder(CraftingInput input) {
        // Throws when no recipe matches; assertNoRecipe is the check for that case.
        return server.getRecipeManager().getRecipeFor(input, server.overworld()).orElseThrow();
    }

    /** What the crafting table gives, from the recipe with this id unless id is null. */
    private static ItemStack craft(String id, ItemStack... stacks) {
        CraftingInput input = grid(stacks);
        RecipeHolder<?> holder = holder(input);
        // With a null id, any matching recipe is accepted.
        if (id != null) assertEquals(id, holder.id().identifier().toString());
        ItemStack out = ((CraftingRecipe) holder.value()).assemble(input);
        // A matching recipe must also produce a real item.
        assertFalse(out.isEmpty());
        return out;
    }

    private static void assertNoRecipe(ItemStack... stacks) {
        // Asserts that nothing at all matches, SKE's recipes or anyone else's.
        assertTrue(server.getRecipeManager().getRecipeFor(grid(stacks), server.overworld()).isEmpty());
    }

    private static ItemStack stack(String path) {
        // Paths are taken as minecraft ids.
        return Host.stack("minecraft:" + path);
    }

    private static ItemStack named(String path, String name) {
        ItemStack stack = stack(path);
        // The custom name is what the head-name and auto head rules read.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    private static List<String> lore(ItemStack stack) {
        // Assumes the stack has a LORE component, which every SKE item checked here carries.
        return stack.get(DataComponents.LORE).lines().stream().map(Component::getString).toList();
    }

    private static Object encode(ItemStack stack) {
        // Full NBT encoding, so a comparison covers every component on the stack.
        return ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).result().orElseThrow();
    }
}
