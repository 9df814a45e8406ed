/*
 * Steers the compass needle on detector items that players hold. On every tick, each player whose
 * turn it is gets the main hand updated first, then the off hand. A target comes from a stored
 * lock, or from the spawner index after a check against the live block, or from the nearest living
 * mob of the type. The target is written as a lodestone tracker, may be recorded on arrival into
 * the loaded cartridge, and may drive an action-bar meter. The shared serverTick counter drives
 * both the per-player stagger and the expiry of entityCache entries. toggleLock and census are
 * static entry points that work on the same item data.
 */
package com.obverix.point;

import com.obverix.SkeConfig;
import com.obverix.SkeMod;
import com.obverix.craft.SkeItems;
import com.obverix.detect.Detector;
import com.obverix.detect.DetectorRegistry;
import com.obverix.index.SpawnerIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Every few ticks (staggered per player) it checks what each held detector points at and steers
 * the needle.
 *
 * <p>The needle itself is a plain {@link LodestoneTracker};
 * distance readings go to the action bar.
 */
public final class PointerService {

    /** Number of segments in the action-bar meter. */
    private static final int METER_SEGMENTS = 8;

    /**
     * Searched for the nearest spawner, warmed through requestXray, and pruned in findValidTarget
     * when an entry proves stale.
     */
    private final SpawnerIndex index;
    private final DetectorRegistry detectors;
    /**
     * Holds answers from nearestEntity, keyed by player, dimension, entity id and range; entries
     * expire 10 ticks after they are stored.
     */
    private final Map<EntityQueryKey, CachedEntityTarget> entityCache = new HashMap<>();
    /**
     * Counts calls to tick, not the world's game time; both the stagger and the cache expiry are
     * measured against it.
     */
    private long serverTick;

    public PointerService(SpawnerIndex index, DetectorRegistry detectors) {
        this.index = index;
        this.detectors = detectors;
    }

    public void tick(MinecraftServer server) {
        serverTick++;
        SkeConfig config = SkeMod.config();
        // Clamped to at least 1 so floorMod never divides by zero when the config holds 0 or a
        // negative value.
        int interval = Math.max(1, config.pointerUpdateTicks);

        // Each player is handled once per interval ticks: with interval 4 and a UUID hash of -7,
        // floorMod gives 1, so that player updates at serverTick 1, 5, 9 and so on.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Stagger updates so not every player hits the index on the same tick.
            if (Math.floorMod(player.getUUID().hashCode(), interval) != Math.floorMod(serverTick, interval)) continue;

            // The main hand goes first, so when both hands are in meter range only the main hand's
            // reading is shown; the off hand still steers its own needle.
            boolean metered = updateHand(player, player.getMainHandItem(), config, false);
            updateHand(player, player.getOffhandItem(), config, metered);
        }

        // Expired cache entries linger otherwise; this keeps the map bounded.
        if ((serverTick & 0xFF) == 0) {
            // Runs every 256 ticks and uses the same test as the read in nearestEntity: an entry
            // stays while expiresAt is at least serverTick.
            entityCache.entrySet().removeIf(entry -> entry.getValue().expiresAt() < serverTick);
        }
    }

    /**
     * Steers the needle held in one hand.
     *
     * @param meterTaken whether the player's other hand already produced the meter reading
     * @return whether this hand produced a meter reading
     */
    private boolean updateHand(ServerPlayer player, ItemStack stack, SkeConfig config, boolean meterTaken) {
        ServerLevel level = player.level();

        if (SkeItems.isLegacy(stack)) {
            SkeItems.migrateLegacy(stack, level);
        }

        // A null id marks the stack as not a detector; returning false leaves the meter free for
        // the other hand.
        String entityId = SkeItems.detectorEntity(stack);
        if (entityId == null) {
            return false; // not a detector
        }
        // A blacklisted type has its needle cleared instead of left on an earlier target.
        if (config.entityBlacklist.contains(entityId)) {
            setTracker(stack, null, level);
            return false;
        }

        Detector detector = detectors.byEntity(entityId);
        // With no registered detector the mode is AUTO, which searches spawners first and then
        // falls back to mobs.
        Detector.Mode mode = detector != null ? detector.mode() : Detector.Mode.AUTO;

        BlockPos target = null;
        boolean live = false;
        BlockPos locked = SkeItems.lockedTarget(stack, level);

        // A lock is dropped only when its chunk is loaded and the block there no longer yields
        // this entity id; a lock in an unloaded chunk is kept because it cannot be checked.
        if (locked != null && level.isLoaded(locked)
                && !entityId.equals(SpawnerIndex.extractFromBlockEntity(level, level.getBlockEntity(locked)))) {
            SkeItems.clearLock(stack);
            player.sendOverlayMessage(Component.literal("Lock target lost.").withStyle(ChatFormatting.RED));
            locked = null;
        }

        if (locked != null) {
            target = locked;
        } else {
            // The xray warm-up is skipped in ENTITY mode, the same condition that gates the
            // spawner search below.
            if (config.magicXray && mode != Detector.Mode.ENTITY) {
                // Warm the index around the player.
                index.requestXray(player.getUUID(), level, player.chunkPosition(), config.xrayRadiusChunks);
            }
            if (mode != Detector.Mode.ENTITY) {
                target = findValidTarget(level, entityId, player.blockPosition(), config.maxDetectionRange);
            }

            // Fall back to the nearest live entity of the type.
            if (target == null && mode != Detector.Mode.SPAWNER) {
                if (config.entityDetection) {
                    int range = config.entitySearchRange;
                    // A positive maxDetectionRange caps the mob search: 64 and 48 give 48, while a
                    // maxDetectionRange of 0 leaves 64.
                    if (config.maxDetectionRange > 0) range = Math.min(range, config.maxDetectionRange);
                    target = nearestEntity(level, entityId, player, range);
                    live = target != null;
                }
            }
        }

        // Runs even with a null target, so the needle is cleared when nothing is found.
        setTracker(stack, target, level);
        if (target == null) return false;

        // Straight-line distance between block positions: a target offset by (3, 4, 0) gives 5.
        double distance = Math.sqrt(target.distSqr(player.blockPosition()));

        // Celebrate when arriving at a block spawner position.
        if (!live && config.arrivalRadius > 0 && distance <= config.arrivalRadius) {
            celebrate(player, stack, target, config);
        }

        // Returning true tells the caller that the off hand must not send a second meter this
        // update.
        if (!meterTaken && config.meterEnabled && config.meterRange > 0 && distance <= config.meterRange) {
            sendMeter(player, entityId, distance, live, locked != null, config);
            return true;
        }
        return false;
    }

    private static void setTracker(ItemStack stack, BlockPos target, ServerLevel level) {
        // The tracker is built with tracked set to false, so the needle points at the stored
        // position whether or not a lodestone stands there.
        LodestoneTracker tracker = target == null
                ? new LodestoneTracker(Optional.empty(), false)
                : new LodestoneTracker(Optional.of(GlobalPos.of(level.dimension(), target)), false);
        // Avoid the component bookkeeping when nothing changed.
        if (!tracker.equals(stack.get(DataComponents.LODESTONE_TRACKER))) {
            stack.set(DataComponents.LODESTONE_TRACKER, tracker);
        }
    }

    /** Pins the needle's current target, or unpins a locked one. */
    public static void toggleLock(ServerPlayer player, ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd == null ? new CompoundTag() : cd.copyTag();

        // If a lock is present, the call only removes it, whatever the needle shows.
        if (tag.contains(SkeItems.TAG_LOCK)) {
            SkeItems.clearLock(stack);
            player.sendOverlayMessage(Component.literal("Needle unlocked.").withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The lock is stored in custom data, separate from the tracker.
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        // An empty tracker means the last update found nothing to point at.
        if (tracker == null || tracker.target().isEmpty()) {
            player.sendOverlayMessage(Component.literal("No signal to lock.").withStyle(ChatFormatting.RED));
            return;
        }
        GlobalPos target = tracker.target().get();
        // A live mob found by the entity search is no lockable spawner: the lock would be dropped
        // on the next update, as the block there yields no mob.
        ServerLevel level = player.level();
        // The block is checked only when its chunk is loaded; an unloaded target is locked without
        // a check, just as updateHand keeps such a lock.
        if (level.isLoaded(target.pos()) && !SkeItems.detectorEntity(stack).equals(
                SpawnerIndex.extractFromBlockEntity(level, level.getBlockEntity(target.pos())))) {
            player.sendOverlayMessage(Component.literal("No signal to lock.").withStyle(ChatFormatting.RED));
            return;
        }
        // The lock is stored as the packed block position plus the dimension id string, and
        // SkeItems.lockedTarget reads it back.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
            t.putLong(SkeItems.TAG_LOCK, target.pos().asLong());
            t.putString(SkeItems.TAG_LOCK_DIM, target.dimension().identifier().toString());
        });
        player.sendOverlayMessage(Component.literal("Needle locked on signal.").withStyle(ChatFormatting.GOLD));
    }

    /** Store a discovered spawner in the loaded cartridge, announce it, and play the ping. */
    private void celebrate(ServerPlayer player, ItemStack stack, BlockPos target, SkeConfig config) {
        ItemStack cartridge = SkeItems.peekCartridge(stack);
        // Without a loaded cartridge nothing is recorded, and no message or sound is sent.
        if (cartridge.isEmpty()) return;

        String dimension = player.level().dimension().identifier().toString();
        // A false result means this position in this dimension was already recorded, so the
        // counter does not move and no sound is played.
        if (!SkeItems.rememberDiscoveredSpawner(cartridge, dimension, target.asLong())) return; // already found

        int count = SkeItems.bumpCounter(cartridge, SkeItems.TAG_COUNT);
        SkeItems.updateCounterLine(cartridge, SkeItems.COUNTER_SPAWNERS, count);
        // Custom data and lore are both written back into the loaded cartridge, so the stored
        // count and the counter line in the tooltip stay in step.
        SkeItems.mutateLoadedCartridge(stack, c -> {
            c.set(DataComponents.CUSTOM_DATA, cartridge.get(DataComponents.CUSTOM_DATA));
            c.set(DataComponents.LORE, cartridge.get(DataComponents.LORE));
        });

        player.sendOverlayMessage(Component.literal("Signal source located.").withStyle(ChatFormatting.GREEN));
        // Volume 0.8 at pitch 1.0, which differs from the higher-pitched ping in census.
        playSoundTo(player, config.foundSound, 0.8F, 1.0F);
    }

    /** Count a specimen into a detector cartridge. Each mob counts once. */
    public static void census(ServerPlayer player, ItemStack stack, Entity target) {
        ItemStack cartridge = SkeItems.peekCartridge(stack);
        if (cartridge.isEmpty()) return;
        // Fold the UUID into a single long for the ledger.
        long specimen = target.getUUID().getMostSignificantBits() ^ target.getUUID().getLeastSignificantBits();
        if (!SkeItems.ledgerRemember(cartridge, SkeItems.TAG_MOB_LOG, specimen)) {
            player.sendOverlayMessage(Component.literal("Already counted.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        int count = SkeItems.bumpCounter(cartridge, SkeItems.TAG_MOB_COUNT);
        SkeItems.updateCounterLine(cartridge, SkeItems.COUNTER_MOBS, count);
        // Uses the same write-back step as celebrate, so count and lore move together.
        SkeItems.mutateLoadedCartridge(stack, c -> {
            c.set(DataComponents.CUSTOM_DATA, cartridge.get(DataComponents.CUSTOM_DATA));
            c.set(DataComponents.LORE, cartridge.get(DataComponents.LORE));
        });
        // Only the registry path goes to prettify; the namespace is dropped.
        String pretty = Detector.prettify(
                BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath());
        player.sendOverlayMessage(Component.literal(pretty + " counted: " + count).withStyle(ChatFormatting.GREEN));
        playSoundTo(player, SkeMod.config().foundSound, 0.6F, 1.6F);
    }

    /** Nearest live entity of a type, cached to keep the scan off every tick. */
    private BlockPos nearestEntity(ServerLevel level, String entityId, ServerPlayer player, int range) {
        // Range is part of the key, so searches with different ranges never share an answer.
        EntityQueryKey cacheKey = new EntityQueryKey(
                player.getUUID(),
                level.dimension().identifier().toString(),
                entityId,
                range);

        // Reuse the last answer for a few ticks, then look again.
        CachedEntityTarget cached = entityCache.get(cacheKey);
        // An answer stored at tick 100 is reused up to and including tick 110; a cached null is
        // reused too, so a miss is also remembered.
        if (cached != null && cached.expiresAt() >= serverTick) return cached.target();

        Identifier id = Identifier.parse(entityId);
        // An unknown id returns null without caching.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);

        Entity best = null;
        // The inflated box is a cube; starting bestDist at range squared keeps only mobs strictly
        // closer than range, so corners of the box are dropped.
        double bestDist = (double) range * range;
        AABB bounds = player.getBoundingBox().inflate(range);
        // The player is passed as the excluded entity, so the player is never a candidate.
        for (Entity entity : level.getEntities(player, bounds, e -> e.isAlive() && e.getType() == type)) {
            double dist = entity.distanceToSqr(player);
            if (dist < bestDist) {
                bestDist = dist;
                best = entity;
            }
        }
        // The mob's block position at scan time; the mob can move while the cached answer is
        // reused.
        BlockPos target = best == null ? null : best.blockPosition();
        entityCache.put(cacheKey, new CachedEntityTarget(target, serverTick + 10));
        return target;
    }

    /**
     * Returns the nearest cached spawner that is still a spawner.
     *
     * <p>An unloaded position cannot be checked, so it is trusted.
     */
    private BlockPos findValidTarget(ServerLevel level, String entityId, BlockPos from, int maxRange) {
        // Each call removes at most 16 stale entries; if all of them fail, this update shows no
        // target even if valid entries remain.
        for (int attempts = 0; attempts < 16; attempts++) {
            BlockPos candidate = index.nearest(level, entityId, from, maxRange);
            if (candidate == null) return null;
            // An unloaded candidate is returned unchecked, because its block entity cannot be
            // read.
            if (!level.isLoaded(candidate)) return candidate;

            BlockEntity be = level.getBlockEntity(candidate);
            if (entityId.equals(SpawnerIndex.extractFromBlockEntity(level, be))) return candidate;

            // Removing the entry makes the next nearest call return a different candidate.
            index.remove(level, candidate); // it isn't a spawner any more, or it changed type
        }
        return null;
    }

    private void sendMeter(ServerPlayer player, String entityId, double distance, boolean live, boolean locked, SkeConfig config) {
        // The caller guarantees distance is at most meterRange, so strength runs from 0 at the
        // edge to 1 at the player's feet.
        float strength = (float) (1.0 - distance / config.meterRange);
        // With meterRange 32 and distance 8, strength is 0.75 and filled is 1 + 5 = 6; distance 0
        // fills all 8, and the edge still shows 1.
        int filled = Math.min(METER_SEGMENTS, 1 + (int) (strength * (METER_SEGMENTS - 1)));

        // The thresholds are strict: a strength of exactly 0.75 is GOLD, not RED.
        ChatFormatting color = strength > 0.75F ? ChatFormatting.RED
                : strength > 0.50F ? ChatFormatting.GOLD
                : strength > 0.25F ? ChatFormatting.YELLOW
                : ChatFormatting.GRAY;

        Detector detector = detectors.byEntity(entityId);
        // Without a registered detector, the raw entity id is shown as the label.
        String label = detector != null ? detector.displayName() : entityId;

        MutableComponent text = Component.literal(label + " ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal("▮".repeat(filled)).withStyle(color))
                .append(Component.literal("▯".repeat(METER_SEGMENTS - filled)).withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(" " + (int) distance + "m").withStyle(ChatFormatting.GRAY));
        if (live) {
            text.append(Component.literal(" LIVE").withStyle(ChatFormatting.GREEN));
        }
        if (locked) {
            text.append(Component.literal(" LOCKED").withStyle(ChatFormatting.GOLD));
        }
        player.sendOverlayMessage(text);

        if (config.meterVolume > 0.0) {
            // Pitch rises as the signal gets stronger.
            float pitch = 0.6F + 1.2F * strength;
            playSoundTo(player, config.meterSound, (float) config.meterVolume, pitch);
        }
    }

    private static void playSoundTo(ServerPlayer player, String soundId, float volume, float pitch) {
        // A blank sound id or a volume of zero or less plays nothing.
        if (soundId == null || soundId.isBlank() || volume <= 0.0F) return;
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(soundId));
        // If the lookup yields null, the sound is skipped.
        if (sound == null) return;
        // The packet goes only to this player, at the player's own position, with a seed taken
        // from the player's random source.
        player.connection.send(new ClientboundSoundPacket(Holder.direct(sound), SoundSource.PLAYERS,
                player.getX(), player.getY(), player.getZ(), volume, pitch, player.getRandom().nextLong()));
    }

    /**
     * Record equality over all four fields lets this serve as the entityCache key.
     */
    private record EntityQueryKey(UUID player, String dimension, String entity, int range) {
    }

    /**
     * target may be null, which is how a search that found nothing is cached.
     */
    private record CachedEntityTarget(BlockPos target, long expiresAt) {
    }
}
