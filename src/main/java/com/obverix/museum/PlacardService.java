/*
 * Places an oak wall sign under each wall item frame holding a cartridge, keeps it current, and
 * keeps a registry of those signs on disk. Frame events go into a pending map keyed by dimension
 * and frame id. tick drains up to 64 pending checks per tick through evaluateFrame, which places,
 * rewrites or removes the sign. Every 100 ticks, validate takes up to 64 keys from a de-duplicated
 * round-robin queue, drops placards whose frame no longer holds the recorded mob's cartridge, and
 * saves if anything changed. byDim and byFrame index the same rows and are changed only together,
 * through register and unregister.
 */
package com.obverix.museum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obverix.SkeMod;
import com.obverix.craft.SkeItems;
import com.obverix.storage.SkeStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Spawner-report plaque: when a cartridge hangs in a wall item frame, an oak wall sign (with the
 * cartridge's name, placer, counts, and dye-matched colour) is placed directly below the frame.
 * The sign is removed when the frame is emptied or loses its cartridge.
 *
 * <p>Frame changes are only enqueued; the server processes those checks in small batches per tick.
 * Known placards are validated round-robin and the registry is saved to ske-placards.json.
 */
public final class PlacardService {
    /**
     * 100 ticks is five seconds at 20 ticks per second between validation passes.
     */
    private static final int VALIDATE_TICKS = 100;
    /**
     * Checks beyond this stay in pending, in arrival order, for the next tick.
     */
    private static final int PENDING_CHECKS_PER_TICK = 64;
    /**
     * At 64 per pass every 100 ticks, 640 placards take 10 passes (about 1000 ticks) before each
     * has been checked once.
     */
    private static final int VALIDATIONS_PER_CYCLE = 64;

    /**
     * framePos and signPos hold BlockPos.asLong values; entity is the cartridge's mob id, which
     * validate compares against the frame's current cartridge.
     */
    private record Placard(String dim, UUID frameId, long framePos, long signPos,
                           String entity, String placer) {}

    /**
     * placer is used only when a new sign is placed; an existing sign keeps the placer already
     * recorded.
     */
    private record FrameCheck(ResourceKey<Level> dimension, UUID frameId, String placer) {}

    private record FrameKey(ResourceKey<Level> dimension, UUID frameId) {}

    /**
     * Same dimension-plus-position pair that byDim is keyed by, so a queued key still matches
     * after the placard is re-registered.
     */
    private record PlacardKey(String dimension, long signPos) {}

    /** Immutable placard rows copied on the server thread for async saving. */
    private record PlacardSnapshot(List<Placard> placards) {}

    /**
     * 64 MiB cap handed to SkeStorage.read when loading.
     */
    private static final long MAX_PLACARD_BYTES = 64L * 1024 * 1024;

    /**
     * Dimension id, then packed sign position, to placard; serves isPlacardSign, validate and
     * save.
     */
    private final Map<String, Map<Long, Placard>> byDim = new HashMap<>();
    /**
     * Same placards keyed by frame UUID, so evaluateFrame can find a frame's current sign.
     */
    private final Map<String, Map<UUID, Placard>> byFrame = new HashMap<>();
    /**
     * Re-putting an existing key in a LinkedHashMap keeps its original position, so a frame
     * changed repeatedly neither jumps the queue nor loses its place.
     */
    private final LinkedHashMap<FrameKey, FrameCheck> pending = new LinkedHashMap<>();
    /**
     * The queue gives round-robin order; the companion set keeps each key in it at most once.
     */
    private final ArrayDeque<PlacardKey> validationQueue = new ArrayDeque<>();
    private final Set<PlacardKey> queuedValidations = new HashSet<>();
    private int timer = 0;
    /**
     * Bumped by every register and unregister; validate saves when it differs from
     * lastSavedRevision.
     */
    private long revision;
    /**
     * Volatile because the save completion callback writes it, which may run off the server
     * thread.
     */
    private volatile long lastSavedRevision;

    /** True if this block is one of our placard signs. */
    public boolean isPlacardSign(ServerLevel level, BlockPos pos) {
        Map<Long, Placard> m = byDim.get(dimId(level));
        return m != null && m.containsKey(pos.asLong());
    }

    /** Just enqueues; the block work happens in {@link #tick}. */
    public void queueFrameCheck(ServerLevel level, ItemFrame frame, String placer) {
        // later changes to the same frame overwrite earlier ones, so at most one check runs per frame
        FrameCheck check = new FrameCheck(level.dimension(), frame.getUUID(), placer);
        pending.put(new FrameKey(check.dimension(), check.frameId()), check);
    }

    /** Processes queued frame checks in bounded batches, then validates known placards periodically. */
    public void tick(MinecraftServer server) {
        int pendingBudget = PENDING_CHECKS_PER_TICK;
        Iterator<Map.Entry<FrameKey, FrameCheck>> iterator = pending.entrySet().iterator();
        // Post-decrement lets exactly 64 iterations through before the budget stops the loop.
        while (pendingBudget-- > 0 && iterator.hasNext()) {
            FrameCheck check = iterator.next().getValue();
            // Removed before evaluation, so a check whose dimension is missing is dropped rather
            // than retried.
            iterator.remove();
            ServerLevel level = server.getLevel(check.dimension());
            if (level == null) continue;
            evaluateFrame(level, check.frameId(), check.placer());
        }
        // The validation timer advances every tick regardless of how much pending work there was.
        if (++timer < VALIDATE_TICKS) return;
        timer = 0;
        // Validate round-robin across cycles, a bounded batch at a time.
        validate(server);
    }

    /** Reconciles one frame with its sign: places, updates, or removes as the cartridge demands. */
    private void evaluateFrame(ServerLevel level, UUID frameId, String placer) {
        Entity e = level.getEntityInAnyDimension(frameId);
        Placard placard = findByFrame(level, frameId);
        // Floor and ceiling frames are excluded, as are frames whose item has no cartridge entity
        // id; a missing entity also fails the instanceof.
        boolean wants = e instanceof ItemFrame f && !f.getDirection().getAxis().isVertical()
                && !SkeItems.cartridgeEntity(f.getItem()).isEmpty();
        if (!wants) {
            if (placard != null) removePlacard(level, placard);
            return;
        }
        ItemFrame frame = (ItemFrame) e;
        BlockPos framePos = frame.blockPosition();
        BlockPos signPos = framePos.below();

        // If the frame has moved, the packed sign positions differ and the old sign is replaced
        // below.
        if (placard != null && placard.signPos() == signPos.asLong()) {
            // sign already in place — refresh its text
            writeSign(level, signPos, frame.getDirection(), frame.getItem(), placard.placer());
            // A swapped-in cartridge of another mob is recorded, so validation keeps the sign.
            String entity = SkeItems.cartridgeEntity(frame.getItem());
            // Re-registering with the same sign position and frame id overwrites both map entries
            // and bumps revision, keeping the original placer.
            if (!entity.equals(placard.entity())) register(new Placard(placard.dim(), frameId,
                    placard.framePos(), placard.signPos(), entity, placard.placer()));
            return;
        }
        if (placard != null) removePlacard(level, placard);
        // The sign faces the same way as the frame; canSurvive then checks that the block it would
        // hang on can hold it.
        BlockState sign = Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, frame.getDirection());
        // Only air is replaced, so existing blocks under the frame are never overwritten and no
        // placard is recorded.
        if (level.getBlockState(signPos).isAir() && sign.canSurvive(level, signPos)) {
            level.setBlock(signPos, sign, Block.UPDATE_ALL);
            // Written after setBlock because the sign's block entity exists only once the block is
            // placed.
            writeSign(level, signPos, frame.getDirection(), frame.getItem(), placer);
            Placard p = new Placard(dimId(level), frameId, framePos.asLong(), signPos.asLong(),
                    SkeItems.cartridgeEntity(frame.getItem()), placer);
            register(p);
        }
        // else: the spot below the frame is occupied or can't hold a sign — quietly skip
    }

    private void writeSign(ServerLevel level, BlockPos signPos, Direction facing, ItemStack cartridge, String placer) {
        // Returns without writing if the position does not hold a sign block entity.
        if (!(level.getBlockEntity(signPos) instanceof SignBlockEntity sign)) return;
        CustomData data = cartridge.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data reads as an empty tag, so both counts show 0.
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        SignText text = new SignText()
                .setMessage(0, cartridge.getHoverName().copy())
                .setMessage(1, Component.literal("by " + placer))
                .setMessage(2, Component.literal(tag.getIntOr(SkeItems.TAG_MOB_COUNT, 0) + " counted"))
                .setMessage(3, Component.literal(tag.getIntOr(SkeItems.TAG_COUNT, 0) + " spawners found"))
                .setColor(signColor(cartridge));
        sign.setText(text, true); // front side
    }

    /** Maps the cartridge name's text colour to the matching sign dye colour. */
    private static DyeColor signColor(ItemStack cartridge) {
        // Only the root style colour of the hover name is read; colours set on child text parts
        // are ignored.
        TextColor c = cartridge.getHoverName().getStyle().getColor();
        if (c == null) return DyeColor.BLACK;
        // Matching is exact: 0xFF5555 gives RED, while any unlisted RGB such as 0x123456 gives
        // BLACK.
        return switch (c.getValue()) {
            case 0xAA0000, 0xFF5555 -> DyeColor.RED;
            case 0x55FF55, 0x00AA00 -> DyeColor.GREEN;
            case 0x0000AA, 0x5555FF -> DyeColor.BLUE;
            case 0x00AAAA, 0x55FFFF -> DyeColor.CYAN;
            case 0xFFFFFF -> DyeColor.WHITE;
            case 0x555555 -> DyeColor.GRAY;
            case 0xAAAAAA -> DyeColor.LIGHT_GRAY;
            case 0xFFAA00 -> DyeColor.ORANGE;
            case 0xAA00AA -> DyeColor.PURPLE;
            case 0xFF55FF -> DyeColor.MAGENTA;
            case 0xFFFF55 -> DyeColor.YELLOW;
            default -> DyeColor.BLACK;
        };
    }

    private Placard findByFrame(ServerLevel level, UUID frameId) {
        Map<UUID, Placard> m = byFrame.get(dimId(level));
        return m == null ? null : m.get(frameId);
    }

    private void removePlacard(ServerLevel level, Placard p) {
        BlockPos signPos = BlockPos.of(p.signPos());
        // The block is cleared only if it is still an oak wall sign, but the placard is
        // unregistered either way.
        if (level.getBlockState(signPos).is(Blocks.OAK_WALL_SIGN)) {
            level.removeBlock(signPos, false);
        }
        unregister(p);
    }

    /** Breaks signs whose cartridge is gone. Positions in unloaded chunks are left for later. */
    private void validate(MinecraftServer server) {
        // The budget is fixed from the starting size, so keys put back during this pass are not
        // revisited in the same pass.
        int budget = Math.min(VALIDATIONS_PER_CYCLE, validationQueue.size());
        while (budget-- > 0) {
            PlacardKey key = validationQueue.poll();
            if (key == null) break;
            // Cleared from the set first so enqueueValidation below can put the key back.
            queuedValidations.remove(key);
            Map<Long, Placard> dimensionPlacards = byDim.get(key.dimension());
            Placard p = dimensionPlacards == null ? null : dimensionPlacards.get(key.signPos());
            // A key whose placard was unregistered since it was queued is simply dropped.
            if (p == null) continue;
            ServerLevel level = findLevel(server, p.dim());
            if (level == null) {
                enqueueValidation(key);
                continue;
            }
            BlockPos signPos = BlockPos.of(p.signPos());
            // Arithmetic shift floors, so x = -17 gives chunk -2, not -1.
            int chunkX = signPos.getX() >> 4;
            int chunkZ = signPos.getZ() >> 4;
            // getChunkNow returns null for unloaded chunks without loading them, so validation
            // never forces chunk loads.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                enqueueValidation(key); // unloaded — keep it queued until the area returns
                continue;
            }
            Entity e = level.getEntityInAnyDimension(p.frameId());
            // The frame must still hold a cartridge for the same recorded mob; its orientation is
            // not rechecked here.
            boolean frameOk = e instanceof ItemFrame f
                    && SkeItems.cartridgeEntity(f.getItem()).equals(p.entity());
            if (!frameOk) {
                removePlacard(level, p);
            } else if (!level.getBlockState(signPos).is(Blocks.OAK_WALL_SIGN)) {
                // Stops tracking without touching the block, since it is no longer our sign.
                unregister(p); // sign replaced/broken some other way — stop tracking
            } else {
                // A healthy placard goes to the back of the queue for a later pass.
                enqueueValidation(key);
            }
        }
        // Saves only if the registry changed since the last completed save.
        if (revision != lastSavedRevision) save(server);
    }

    private static ServerLevel findLevel(MinecraftServer server, String dim) {
        for (ServerLevel l : server.getAllLevels()) if (dimId(l).equals(dim)) return l;
        return null;
    }

    private void register(Placard p) {
        // Putting at an existing sign position or frame id replaces that entry.
        byDim.computeIfAbsent(p.dim(), k -> new HashMap<>()).put(p.signPos(), p);
        byFrame.computeIfAbsent(p.dim(), k -> new HashMap<>()).put(p.frameId(), p);
        enqueueValidation(new PlacardKey(p.dim(), p.signPos()));
        revision++;
    }

    private void enqueueValidation(PlacardKey key) {
        if (queuedValidations.add(key)) validationQueue.offer(key);
    }

    private void unregister(Placard p) {
        Map<Long, Placard> positions = byDim.get(p.dim());
        if (positions != null) positions.remove(p.signPos());
        Map<UUID, Placard> frames = byFrame.get(p.dim());
        if (frames != null) frames.remove(p.frameId());
        revision++;
    }

    private static String dimId(ServerLevel level) {
        // For example "minecraft:overworld"; this string is the dim key in both maps and in the
        // saved file.
        return level.dimension().identifier().toString();
    }

    private static Path saveFile(MinecraftServer server) {
        // Resolves to <world>/data/ske-placards.json.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("ske-placards.json");
    }

    public void load(MinecraftServer server) {
        byDim.clear();
        byFrame.clear();
        pending.clear();
        validationQueue.clear();
        queuedValidations.clear();
        revision = 0L;
        lastSavedRevision = 0L;
        Path file = saveFile(server);
        // With neither the file nor its SkeStorage backup present, the registry starts empty.
        if (!Files.exists(file) && !Files.exists(SkeStorage.backupFile(file))) return;
        try {
            // The top-level JSON must be an array; anything else throws and is logged below.
            JsonArray root = SkeStorage.read(file, MAX_PLACARD_BYTES,
                    text -> JsonParser.parseString(text).getAsJsonArray());
            for (JsonElement el : root) {
                JsonObject o = el.getAsJsonObject();
                Placard p = new Placard(o.get("dim").getAsString(), UUID.fromString(o.get("frame").getAsString()),
                        o.get("framePos").getAsLong(), o.get("signPos").getAsLong(),
                        o.get("entity").getAsString(), o.get("placer").getAsString());
                register(p); // queues a validation for every restored sign
            }
            // Reset after rebuilding, so freshly loaded rows are not treated as unsaved changes.
            revision = 0;
            lastSavedRevision = 0;
        } catch (Exception e) {
            // Rows registered before the failing one stay in memory, and since revision is then
            // non-zero the next validation pass saves them.
            SkeMod.LOG.error("Could not load placard registry", e);
        }
    }

    public void save(MinecraftServer server) {
        // Copy immutable rows here; serialization and writing happen on the I/O thread.
        long snapshotRevision = revision;
        List<Placard> placards = new ArrayList<>();
        // Only byDim is walked, because byFrame holds the same placard objects.
        for (Map<Long, Placard> positions : byDim.values()) placards.addAll(positions.values());
        PlacardSnapshot snapshot = new PlacardSnapshot(List.copyOf(placards));
        // The writer uses only the immutable snapshot, so later map changes cannot alter this
        // save. Completion uses max so an older save finishing last cannot roll lastSavedRevision
        // back: if saves of revision 5 and 7 finish 7 then 5, it stays 7.
        SkeStorage.writeTextAsync(saveFile(server), () -> {
            JsonArray root = new JsonArray();
            for (Placard p : snapshot.placards()) {
                JsonObject o = new JsonObject();
                o.addProperty("dim", p.dim());
                o.addProperty("frame", p.frameId().toString());
                o.addProperty("framePos", p.framePos());
                o.addProperty("signPos", p.signPos());
                o.addProperty("entity", p.entity());
                o.addProperty("placer", p.placer());
                root.add(o);
            }
            return root.toString();
        }, () -> lastSavedRevision = Math.max(lastSavedRevision, snapshotRevision),
                failure -> SkeMod.LOG.error("Could not save placard registry", failure));
    }
}
