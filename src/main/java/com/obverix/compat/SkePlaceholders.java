/*
 * Exposes SKE's spawner index and the held cartridge's data as server placeholders in the ske
 * namespace. init registers five lambdas. Two of them read counts from SkeMod.index(). The other
 * three go through heldCartridge, which looks in the main hand and then the off hand for a loaded
 * device and peeks at its cartridge. heldCount then reads an integer from that cartridge's custom
 * data, falling back to 0.
 */
package com.obverix.compat;

import com.obverix.SkeMod;
import com.obverix.craft.SkeItems;

import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;
import eu.pb4.placeholders.api.ServerPlaceholderContext;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Registers {@code %ske:*%} placeholders when Placeholder API is present.
 *
 * <ul>
 *   <li>{@code %ske:spawners%} — total spawner count</li>
 *   <li>{@code %ske:spawners_here%} — spawners in the player's world</li>
 *   <li>{@code %ske:loaded%} — held cartridge's name, or {@code none}</li>
 *   <li>{@code %ske:spawner_count%} / {@code %ske:mob_count%} — held
 *       cartridge's counters</li>
 * </ul>
 */
public final class SkePlaceholders {
    private SkePlaceholders() {
    }

    public static void init() {
        Placeholders.registerServer(id("spawners"),
                (ctx, arg) -> PlaceholderResult.value(String.valueOf(SkeMod.index().totalCount())));
        Placeholders.registerServer(id("spawners_here"), (ctx, arg) -> {
            // Only a server-side player has a level to count in, so without one the placeholder is
            // reported invalid instead of showing 0.
            if (!ctx.hasPlayer()) return PlaceholderResult.invalid("no player");
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer sp)) return PlaceholderResult.invalid("no player");
            return PlaceholderResult.value(String.valueOf(SkeMod.index().totalCount(sp.level())));
        });
        Placeholders.registerServer(id("loaded"), (ctx, arg) -> {
            Player p = ctx.player();
            // instanceof is false for null, so a context with no player passes null here and ends
            // up showing "none" rather than being invalid.
            ItemStack cart = heldCartridge(p instanceof ServerPlayer sp ? sp : null);
            return cart.isEmpty()
                    ? PlaceholderResult.value("none")
                    : PlaceholderResult.value(cart.getHoverName());
        });
        Placeholders.registerServer(id("spawner_count"), (ctx, arg) -> {
            Player p = ctx.player();
            return PlaceholderResult.value(String.valueOf(
                    heldCount(p instanceof ServerPlayer sp ? sp : null, SkeItems.TAG_COUNT)));
        });
        Placeholders.registerServer(id("mob_count"), (ctx, arg) -> {
            Player p = ctx.player();
            return PlaceholderResult.value(String.valueOf(
                    heldCount(p instanceof ServerPlayer sp ? sp : null, SkeItems.TAG_MOB_COUNT)));
        });
        SkeMod.LOG.info("Placeholder API detected — %ske:*% placeholders registered");
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ske", path);
    }

    /** The cartridge in a loaded device in the player's hands, or empty. */
    private static ItemStack heldCartridge(ServerPlayer player) {
        // A null player has no hands to search, so callers get the same empty result as when no
        // loaded device is held.
        if (player == null) return ItemStack.EMPTY;
        // The main hand is checked first, so if both hands hold loaded devices the off hand's
        // cartridge is never reported.
        for (ItemStack held : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (SkeItems.isLoadedDevice(held)) return SkeItems.peekCartridge(held);
        }
        return ItemStack.EMPTY;
    }

    private static int heldCount(ServerPlayer player, String key) {
        ItemStack cart = heldCartridge(player);
        if (cart.isEmpty()) return 0;
        CustomData custom = cart.get(DataComponents.CUSTOM_DATA);
        // A cartridge without custom data is read as an empty tag, so a missing key and missing
        // data both yield 0 through getIntOr.
        CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
        return tag.getIntOr(key, 0);
    }
}
