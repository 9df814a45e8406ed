package com.obverix.craft;

import com.obverix.SkeMod;
import com.obverix.detect.Detector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;

/**
 * Builds and reads SKE devices and cartridges. Both are stock items carrying custom data components.
 *
 * <p>Device (plain {@code Items.COMPASS}): the {@code ske_device} flag, the attuned entity in
 * {@code ske_entity}, the loaded cartridge stack encoded in {@code ske_loaded}, and an optional
 * lock target in {@code ske_lock}/{@code ske_lock_dim}.
 *
 * <p>Cartridge: an item from the detector's list, tagged with {@code ske_cartridge}, holding the
 * counters and discovery ledgers.
 */
public final class SkeItems {

    public static final String TAG_DEVICE = "ske_device";
    public static final String TAG_CARTRIDGE = "ske_cartridge";
    public static final String TAG_LOADED = "ske_loaded";
    public static final String TAG_ENTITY = "ske_entity";
    public static final String TAG_LOCK = "ske_lock";
    public static final String TAG_LOCK_DIM = "ske_lock_dim";
    public static final String TAG_COUNT = "ske_count";
    public static final String TAG_MOB_COUNT = "ske_mob_count";
    public static final String TAG_FOUND = "ske_found"; // legacy single found spawner
    public static final String TAG_FOUND_LOG = "ske_found_log";
    public static final String TAG_FOUND_DIM_LOG = "ske_found_dim_log";
    public static final String TAG_MOB_LOG = "ske_mob_log";

    public static final String COUNTER_SPAWNERS = "Spawners located:";
    public static final String COUNTER_MOBS = "Mobs counted:";

    /**
     * Ledgers hold at most this many entries. Once full, the oldest entry is dropped for each new
     * one.
     */
    private static final int LEDGER_CAP = 1000;

    private SkeItems() {}


    /** The bare device: a stock compass carrying the device tag and no cartridge. */
    public static ItemStack buildDevice() {
        ItemStack stack = new ItemStack(Items.COMPASS);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(TAG_DEVICE, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("SKE")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withItalic(false)));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.empty(), false));
        refreshDeviceLore(stack, null);
        return stack;
    }

    /** A fresh cartridge for the given detector. */
    public static ItemStack buildCartridge(Detector detector) {
        ItemStack base = new ItemStack(cartridgeItemOf(detector));
        return stampCartridge(base, detector);
    }

    /** Prefers a head or skull item from the detector's list; falls back to the first item. */
    private static Item cartridgeItemOf(Detector detector) {
        for (var id : detector.items()) {
            String path = id.getPath();
            if (path.endsWith("_head") || path.endsWith("_skull") || path.equals("player_head")) {
                return BuiltInRegistries.ITEM.getValue(id);
            }
        }
        // This needs a detector with at least one item; an empty list throws here.
        return BuiltInRegistries.ITEM.getValue(detector.items().get(0));
    }

    /** Marks the stack as a cartridge for the detector and sets its name, lore and glint. */
    public static ItemStack stampCartridge(ItemStack stack, Detector detector) {
        // This mutates and returns the given stack rather than a copy, and forces its count to
        // one.
        stack.setCount(1);
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                tag -> tag.putString(TAG_CARTRIDGE, detector.entity().toString()));

        ChatFormatting color = colorOf(detector);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(detector.displayName())
                .withStyle(s -> s.withColor(color).withItalic(false)));
        List<Component> lore = new ArrayList<>();
        if (detector.lore() != null && !detector.lore().isBlank()) {
            lore.add(Component.literal(detector.lore()).withStyle(color));
        }
        lore.add(Component.literal("Load into an SKE compass.").withStyle(ChatFormatting.DARK_GRAY));
        stack.set(DataComponents.LORE, new ItemLore(lore));
        if (detector.glint()) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return stack;
    }

    /** The json color as a name color; unknown or non-color names fall back to aqua. */
    public static ChatFormatting colorOf(Detector detector) {
        if (detector.color() != null && !detector.color().isBlank()) {
            try {
                ChatFormatting f = ChatFormatting.valueOf(detector.color().trim().toUpperCase(Locale.ROOT));
                // This relies on the enum order, where the first sixteen constants are the colors.
                // For example, "bold" parses but is rejected here.
                if (f.ordinal() < 16) return f; // the sixteen colors only, not the style codes
            } catch (IllegalArgumentException ignored) {}
        }
        return ChatFormatting.AQUA;
    }

    /**
     * A device needs both the compass item and the device flag. A compass with only an entity tag
     * is a legacy one.
     */
    public static boolean isDevice(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.COMPASS)
                && tagOf(stack).getBooleanOr(TAG_DEVICE, false);
    }

    /** A device is "loaded" when it holds a cartridge. */
    public static boolean isLoadedDevice(ItemStack stack) {
        return isDevice(stack) && tagOf(stack).contains(TAG_LOADED);
    }

    /** The attuned entity of a cartridge stack ({@code ske_cartridge} string), or {@code ""}. */
    public static String cartridgeEntity(ItemStack stack) {
        return stack.isEmpty() ? "" : tagOf(stack).getStringOr(TAG_CARTRIDGE, "");
    }

    /** The attuned entity string of a compass, or {@code null} when it has none. */
    public static String detectorEntity(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.COMPASS)) return null;
        String e = tagOf(stack).getStringOr(TAG_ENTITY, "");
        return e.isEmpty() ? null : e;
    }

    /**
     * Legacy means an attuned entity is present but the device flag was never set.
     */
    public static boolean isLegacy(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.COMPASS)) return false;
        CompoundTag tag = tagOf(stack);
        return !tag.getStringOr(TAG_ENTITY, "").isEmpty() && !tag.getBooleanOr(TAG_DEVICE, false);
    }

    private static CompoundTag tagOf(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // This returns a copy, so edits to it never reach the stack. Writes must go through
        // CustomData.update.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    /** Stores a single-count copy of {@code cartridge} in the device. The caller manages inventory movement. */
    public static boolean loadCartridge(ItemStack device, ItemStack cartridge) {
        ItemStack copy = cartridge.copy();
        copy.setCount(1);
        // If encoding fails, nothing on the device changes and the caller gets false.
        Tag encoded = ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, copy).result().orElse(null);
        if (!(encoded instanceof CompoundTag loadedTag)) return false;

        // A cartridge without the cartridge tag stores an empty entity, which detectorEntity then
        // reports as null.
        String entity = cartridgeEntity(copy);
        CustomData.update(DataComponents.CUSTOM_DATA, device, tag -> {
            tag.put(TAG_LOADED, loadedTag);
            tag.putString(TAG_ENTITY, entity);
        });
        refreshDeviceLore(device, copy);
        return true;
    }

    /** The cartridge stored in the device, or empty when it has none. */
    public static ItemStack peekCartridge(ItemStack device) {
        CompoundTag tag = tagOf(device);
        Optional<CompoundTag> loaded = tag.getCompound(TAG_LOADED);
        if (loaded.isEmpty()) return ItemStack.EMPTY;
        // Stored data that fails to decode reads as no cartridge.
        return ItemStack.CODEC.parse(NbtOps.INSTANCE, loaded.get())
                .result().orElse(ItemStack.EMPTY);
    }

    public static void clearLoaded(ItemStack device) {
        CustomData.update(DataComponents.CUSTOM_DATA, device, tag -> {
            tag.remove(TAG_LOADED);
            tag.remove(TAG_ENTITY);
            tag.remove(TAG_LOCK);
            tag.remove(TAG_LOCK_DIM);
        });
        // The tracker is reset so the needle stops pointing at a lock target that was just
        // removed.
        device.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.empty(), false));
        refreshDeviceLore(device, null);
    }

    /**
     * Mutates the loaded cartridge stack and writes the mutated stack back into {@link #TAG_LOADED}.
     *
     * @return the mutated cartridge, or empty when the device holds none
     */
    public static ItemStack mutateLoadedCartridge(ItemStack device, Consumer<ItemStack> mutation) {
        ItemStack cartridge = peekCartridge(device);
        if (cartridge.isEmpty()) return ItemStack.EMPTY;
        mutation.accept(cartridge);
        // If re-encoding fails, the stored cartridge stays as it was, but the mutated stack is
        // still returned.
        Tag encoded = ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, cartridge).result().orElse(null);
        if (encoded instanceof CompoundTag tag) {
            CustomData.update(DataComponents.CUSTOM_DATA, device, root -> root.put(TAG_LOADED, tag));
            refreshDeviceLore(device, cartridge);
        }
        return cartridge;
    }

    /** Rewrites the device lore: the fixed description plus the loaded cartridge summary. */
    public static void refreshDeviceLore(ItemStack device, ItemStack cartridge) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("Detects spawner kinetic energy.").withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("Spawners do not, technically, have").withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("kinetic energy. It works anyway.").withStyle(ChatFormatting.DARK_GRAY));
        // A null or empty argument means the lore is built from the stored cartridge instead.
        if (cartridge == null || cartridge.isEmpty()) cartridge = peekCartridge(device);

        if (!cartridge.isEmpty()) {
            CompoundTag ct = tagOf(cartridge);
            lore.add(Component.literal("Loaded: ").withStyle(ChatFormatting.GRAY)
                    .append(cartridge.getHoverName().copy()));
            lore.add(counterLine(COUNTER_SPAWNERS + " " + ct.getIntOr(TAG_COUNT, 0)));
            lore.add(counterLine(COUNTER_MOBS + " " + ct.getIntOr(TAG_MOB_COUNT, 0)));
            lore.add(Component.literal("Craft alone to eject the cartridge.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            lore.add(Component.literal("No cartridge loaded.").withStyle(ChatFormatting.GRAY));
            lore.add(Component.literal("Combine with an SKE cartridge to attune.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        device.set(DataComponents.LORE, new ItemLore(lore));
    }

    public static void updateCounterLine(ItemStack stack, String prefix, int count) {
        ItemLore lore = stack.get(DataComponents.LORE);
        List<Component> lines = new ArrayList<>(lore == null ? List.of() : lore.lines());
        // Any line starting with the prefix is replaced. The new line goes to the end, so counter
        // lines move below the others.
        lines.removeIf(c -> c.getString().startsWith(prefix));
        lines.add(counterLine(prefix + " " + count));
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    private static Component counterLine(String text) {
        return Component.literal(text).withStyle(s -> s.withColor(ChatFormatting.GRAY).withItalic(false));
    }

    /** Appends {@code value} to a capped long ledger. @return true if newly added. */
    public static boolean ledgerRemember(ItemStack stack, String key, long value) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        long[] log = data == null ? new long[0] : data.copyTag().getLongArray(key).orElse(new long[0]);
        // A value already in the ledger writes nothing and returns false.
        for (long v : log) if (v == value) return false;
        long[] next;
        if (log.length >= LEDGER_CAP) {
            next = new long[LEDGER_CAP];
            // For a full log of 1000, entries 1 to 999 move to slots 0 to 998, and the new value
            // goes in slot 999.
            System.arraycopy(log, log.length - (LEDGER_CAP - 1), next, 0, LEDGER_CAP - 1);
            next[LEDGER_CAP - 1] = value;
        } else {
            next = Arrays.copyOf(log, log.length + 1);
            next[log.length] = value;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putLongArray(key, next));
        return true;
    }

    /**
     * Records a discovery in the dimension-aware ledger. A matching entry in the legacy
     * position-only ledger is moved over to the new ledger.
     *
     * @return true when the spawner was not recorded before in either ledger.
     */
    public static boolean rememberDiscoveredSpawner(ItemStack stack, String dimension, long position) {
        CompoundTag tag = tagOf(stack);
        long key = discoveryKey(dimension, position);
        long[] modern = tag.getLongArray(TAG_FOUND_DIM_LOG).orElse(new long[0]);
        // A spawner already recorded for this dimension leaves both ledgers untouched.
        for (long value : modern) if (value == key) return false;

        long[] legacy = tag.getLongArray(TAG_FOUND_LOG).orElse(new long[0]);
        int legacyIndex = -1;
        for (int i = 0; i < legacy.length; i++) {
            // Legacy entries hold only the position, so a match here applies whatever the
            // dimension is.
            if (legacy[i] == position) {
                legacyIndex = i;
                break;
            }
        }

        long[] nextModern = appendBounded(modern, key);
        long[] nextLegacy = legacy;
        if (legacyIndex >= 0) {
            nextLegacy = new long[legacy.length - 1];
            System.arraycopy(legacy, 0, nextLegacy, 0, legacyIndex);
            System.arraycopy(legacy, legacyIndex + 1, nextLegacy, legacyIndex,
                    legacy.length - legacyIndex - 1);
        }
        // This is an effectively final copy, needed so the lambda below can capture it.
        long[] migratedLegacy = nextLegacy;

        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> {
            data.putLongArray(TAG_FOUND_DIM_LOG, nextModern);
            data.putLongArray(TAG_FOUND_LOG, migratedLegacy);
        });
        // A spawner moved over from the legacy ledger was counted before, so it is not reported as
        // new.
        return legacyIndex < 0;
    }

    /** FNV-1a hash of the dimension, mixed with the position through a SplitMix64 finalizer. */
    static long discoveryKey(String dimension, long position) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < dimension.length(); i++) {
            h ^= dimension.charAt(i);
            h *= 0x100000001b3L;
        }
        // The position only enters after the dimension hash, so the same position in two
        // dimensions gives two different keys.
        h ^= position;
        h ^= h >>> 30;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 27;
        h *= 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }

    private static long[] appendBounded(long[] log, long value) {
        if (log.length >= LEDGER_CAP) {
            long[] next = new long[LEDGER_CAP];
            System.arraycopy(log, log.length - (LEDGER_CAP - 1), next, 0, LEDGER_CAP - 1);
            next[LEDGER_CAP - 1] = value;
            return next;
        }
        long[] next = Arrays.copyOf(log, log.length + 1);
        next[log.length] = value;
        return next;
    }

    /** Increments an integer counter and returns the new value. */
    public static int bumpCounter(ItemStack stack, String key) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing tag counts from zero. Past Integer.MAX_VALUE the value wraps to negative.
        int v = (data == null ? 0 : data.copyTag().getIntOr(key, 0)) + 1;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt(key, v));
        return v;
    }

    /**
     * Converts a legacy attuned compass into a device with a loaded cartridge, moving the
     * former counters and ledgers onto the cartridge.
     */
    public static void migrateLegacy(ItemStack device, ServerLevel level) {
        CompoundTag old = tagOf(device);
        String entityStr = old.getStringOr(TAG_ENTITY, "");
        // An unknown entity string makes byEntity return null, which leads to the fallback below.
        Detector detector = SkeMod.detectors().byEntity(entityStr);
        if (detector == null) {
            // No detector defined for this entity: fall back to a plain player-head cartridge.
            detector = new Detector(
                    List.of(Identifier.fromNamespaceAndPath("minecraft", "player_head")),
                    Identifier.parse(entityStr), null, null, null, true, null,
                    Detector.Mode.AUTO, false);
        }

        ItemStack cartridge = buildCartridge(detector);
        CustomData.update(DataComponents.CUSTOM_DATA, cartridge, t -> {
            t.putInt(TAG_COUNT, old.getIntOr(TAG_COUNT, 0));
            t.putInt(TAG_MOB_COUNT, old.getIntOr(TAG_MOB_COUNT, 0));
            old.getLongArray(TAG_FOUND_LOG).ifPresent(v -> t.putLongArray(TAG_FOUND_LOG, v));
            old.getLongArray(TAG_MOB_LOG).ifPresent(v -> t.putLongArray(TAG_MOB_LOG, v));
            // A single legacy entry joins the found log copied above, unless it is already there.
            if (old.contains(TAG_FOUND)) {
                long found = old.getLongOr(TAG_FOUND, 0L);
                long[] log = t.getLongArray(TAG_FOUND_LOG).orElse(new long[0]);
                if (Arrays.stream(log).noneMatch(v -> v == found)) {
                    t.putLongArray(TAG_FOUND_LOG, appendBounded(log, found));
                }
            }
        });
        updateCounterLine(cartridge, COUNTER_SPAWNERS, old.getIntOr(TAG_COUNT, 0));
        updateCounterLine(cartridge, COUNTER_MOBS, old.getIntOr(TAG_MOB_COUNT, 0));

        CustomData.update(DataComponents.CUSTOM_DATA, device, tag -> {
            tag.putBoolean(TAG_DEVICE, true);
            // These counters and ledgers now live on the cartridge, so they are taken off the
            // device.
            tag.remove(TAG_COUNT); tag.remove(TAG_MOB_COUNT);
            tag.remove(TAG_FOUND); tag.remove(TAG_FOUND_LOG);
            tag.remove(TAG_MOB_LOG);
        });
        device.set(DataComponents.CUSTOM_NAME, Component.literal("SKE")
                .withStyle(s -> s.withColor(ChatFormatting.AQUA).withItalic(false)));
        // This also writes the entity tag and the device lore. Its result is not checked.
        loadCartridge(device, cartridge);
        SkeMod.LOG.info("Migrated a legacy {} detector to the cartridge system", entityStr);
    }

    public static BlockPos lockedTarget(ItemStack stack, ServerLevel level) {
        CompoundTag tag = tagOf(stack);
        if (!tag.contains(TAG_LOCK)) return null;
        String dim = tag.getStringOr(TAG_LOCK_DIM, "");
        // A lock only applies in the dimension where it was set; anywhere else this returns null.
        if (!dim.equals(level.dimension().identifier().toString())) return null;
        return BlockPos.of(tag.getLongOr(TAG_LOCK, 0L));
    }

    public static void clearLock(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(TAG_LOCK);
            tag.remove(TAG_LOCK_DIM);
        });
    }
}
