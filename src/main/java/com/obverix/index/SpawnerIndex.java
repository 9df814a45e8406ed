/*
 * Keeps a per-dimension index of spawner and trial spawner positions, grouped by the entity each
 * one spawns, and answers nearest-position, count and listing queries against it. Positions enter
 * through two paths. Queued loaded chunks are drained by tick, and holder-driven x-ray tasks walk
 * square rings of chunks, scanning loaded ones directly or reading stored chunk NBT asynchronously
 * and applying the results through server.execute. Every change goes through record or
 * removeInternal, which bump a shared revision counter. tick saves a JSON snapshot on an interval
 * only when that revision differs from the last completed save, and load clears all state before
 * rebuilding the index through record.
 */
package com.obverix.index;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obverix.SkeMod;
import com.obverix.storage.SkeStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Index of spawners and trial spawners per dimension.
 *
 * <p>Positions are grouped by spawned entity and then by chunk column
 * ({@code chunkX -> chunkZ -> positions}), so a nearest lookup walks outward
 * from the origin column and stops once no remaining column can be closer.
 */
public final class SpawnerIndex {
    /**
     * Upper bound on queue polls per tick call, counting polls skipped for a missing level or
     * unloaded chunk; the rest wait for the next call.
     */
    private static final int CHUNK_SCANS_PER_TICK = 32;
    /**
     * Cap on concurrent stored-chunk reads; tickXray subtracts the live xrayInFlight count from
     * its spendable tokens.
     */
    private static final int MAX_XRAY_IN_FLIGHT = 64;
    /**
     * Hard ceiling on task cursor advances per tick, so long runs of already-visited chunks cannot
     * stall a tick.
     */
    private static final int MAX_XRAY_CURSOR_STEPS_PER_TICK = 4096;
    /**
     * Once a dimension's visited set grows past this, its oldest inserted chunk keys are dropped
     * and may be inspected again.
     */
    private static final int MAX_XRAY_VISITED_PER_DIMENSION = 131_072;
    /**
     * 1200 ticks; a task not re-requested within this span is dropped in tickXray.
     */
    private static final int XRAY_TASK_IDLE_TICKS = 20 * 60;
    /**
     * Size limit handed to SkeStorage.read when loading; 256 * 1024 * 1024 is 268,435,456 and
     * still fits in int arithmetic.
     */
    private static final long MAX_INDEX_BYTES = 256 * 1024 * 1024;

    /**
     * Three views of one dimension that record and removeInternal keep in step: posToEntity gives
     * each position its single entity, entityPositions groups positions by entity, and chunkToPos
     * groups them by packed chunk so a rescan can expire vanished spawners.
     */
    private static final class DimIndex {
        final Map<Long, String> posToEntity = new HashMap<>();
        final Map<String, EntityPositions> entityPositions = new HashMap<>();
        final Map<Long, Set<Long>> chunkToPos = new HashMap<>();
        /**
         * Chunks already inspected, consulted only by the x-ray walk so it does not read them
         * again.
         */
        final BoundedLongSet xrayVisited = new BoundedLongSet(MAX_XRAY_VISITED_PER_DIMENSION);
        /**
         * Chunk keys with a stored-chunk read still pending, so the same chunk is not requested
         * twice at once.
         */
        final Set<Long> xrayInFlight = new HashSet<>();
        /**
         * Number of distinct indexed positions; a position whose entity changes is not counted
         * twice.
         */
        int totalCount;
    }

    /**
     * Positions of one entity. all answers membership and size, while byChunk sorts them by chunk
     * X, then chunk Z, for the outward nearest search.
     */
    static final class EntityPositions {
        private final Set<Long> all = new HashSet<>();
        private final NavigableMap<Integer, NavigableMap<Integer, Set<Long>>> byChunk = new TreeMap<>();

        /**
         * Returns false on a duplicate without touching byChunk. The shift floors toward negative
         * infinity, so x = -1 and x = -16 both land in chunk -1, and x = -17 lands in chunk -2.
         */
        boolean add(long posKey) {
            if (!all.add(posKey)) return false;
            BlockPos pos = BlockPos.of(posKey);
            byChunk.computeIfAbsent(pos.getX() >> 4, ignored -> new TreeMap<>())
                    .computeIfAbsent(pos.getZ() >> 4, ignored -> new HashSet<>())
                    .add(posKey);
            return true;
        }

        /**
         * Prunes the emptied Z bucket and then the emptied X column, so byChunk only holds
         * occupied chunks.
         */
        boolean remove(long posKey) {
            if (!all.remove(posKey)) return false;
            BlockPos pos = BlockPos.of(posKey);
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;
            NavigableMap<Integer, Set<Long>> column = byChunk.get(chunkX);
            if (column != null) {
                Set<Long> positions = column.get(chunkZ);
                if (positions != null && positions.remove(posKey) && positions.isEmpty()) {
                    column.remove(chunkZ);
                }
                if (column.isEmpty()) byChunk.remove(chunkX);
            }
            return true;
        }

        int size() {
            return all.size();
        }

        boolean isEmpty() {
            return all.isEmpty();
        }

        /**
         * Copies into an array sorted by packed key, giving a stable order for saving and listing.
         */
        long[] snapshot() {
            long[] values = new long[all.size()];
            int index = 0;
            for (long value : all) values[index++] = value;
            Arrays.sort(values);
            return values;
        }

        /**
         * Visits X columns in nondecreasing X gap from the origin, taking the nearer of the next
         * lower and next upper column, and stops once even that gap squared exceeds the best
         * distance. limit is a squared distance, and a position exactly at limit is accepted; null
         * means nothing is within limit.
         */
        BlockPos nearest(BlockPos from, long limit) {
            if (byChunk.isEmpty()) return null;
            SearchResult best = new SearchResult(null, limit);
            int originChunkX = from.getX() >> 4;
            Integer lower = byChunk.floorKey(originChunkX);
            Integer upper = byChunk.ceilingKey(originChunkX);
            // When the origin's own column exists, floorKey and ceilingKey return the same key, so
            // upper is advanced to keep that column from being searched twice.
            if (Objects.equals(lower, upper) && upper != null) upper = byChunk.higherKey(upper);
            while (lower != null || upper != null) {
                // On equal X gaps the lower column is taken first.
                boolean takeLower = upper == null
                        || lower != null && axisDistance(from.getX(), lower) <= axisDistance(from.getX(), upper);
                int chunkX = takeLower ? lower : upper;
                long xDistance = axisDistance(from.getX(), chunkX);
                // The X gap alone is a lower bound for every position in this and all later
                // columns, because gaps only grow from here on.
                if (square(xDistance) > best.distance()) break;
                best = searchColumn(byChunk.get(chunkX), chunkX, from, best);
                if (takeLower) lower = byChunk.lowerKey(lower); else upper = byChunk.higherKey(upper);
            }
            return best.position();
        }

        private static SearchResult searchColumn(
                NavigableMap<Integer, Set<Long>> column,
                int chunkX,
                BlockPos from,
                SearchResult initial
        ) {
            SearchResult best = initial;
            // Walks the Z buckets of one column outward in the same way as nearest does across
            // columns.
            int originChunkZ = from.getZ() >> 4;
            Integer lower = column.floorKey(originChunkZ);
            Integer upper = column.ceilingKey(originChunkZ);
            if (Objects.equals(lower, upper) && upper != null) upper = column.higherKey(upper);
            long dx = axisDistance(from.getX(), chunkX);
            while (lower != null || upper != null) {
                boolean takeLower = upper == null
                        || lower != null && axisDistance(from.getZ(), lower) <= axisDistance(from.getZ(), upper);
                int chunkZ = takeLower ? lower : upper;
                long dz = axisDistance(from.getZ(), chunkZ);
                // dx and dz ignore Y, so their squared sum is still a lower bound and the break
                // cannot skip a closer position.
                if (square(dx) + square(dz) > best.distance()) break;
                for (long posKey : column.get(chunkZ)) {
                    BlockPos pos = BlockPos.of(posKey);
                    long distance = squaredDistance(pos, from);
                    // Using <= lets a later position at an equal distance replace the earlier one,
                    // so ties are decided by HashSet iteration order.
                    if (distance <= best.distance()) best = new SearchResult(pos, distance);
                }
                if (takeLower) lower = column.lowerKey(lower); else upper = column.higherKey(upper);
            }
            return best;
        }

        /**
         * Distance from a block coordinate to the nearest block of the chunk span [c*16, c*16+15].
         * Example: point 20 gives 5 for chunk 0 (0..15), 0 for chunk 1 (16..31), and 21 for chunk
         * -1 (-16..-1).
         */
        private static long axisDistance(int point, int chunkCoordinate) {
            long minimum = (long) chunkCoordinate << 4;
            long maximum = minimum + 15L;
            if (point < minimum) return minimum - point;
            if (point > maximum) return point - maximum;
            return 0L;
        }

        /**
         * Differences are taken in long so extreme coordinates cannot overflow int before
         * squaring.
         */
        private static long squaredDistance(BlockPos first, BlockPos second) {
            long dx = (long) first.getX() - second.getX();
            long dy = (long) first.getY() - second.getY();
            long dz = (long) first.getZ() - second.getZ();
            return square(dx) + square(dy) + square(dz);
        }

        private static long square(long value) {
            return value * value;
        }
    }

    /**
     * Best match so far; the initial instance has a null position and distance = limit, so only
     * positions within limit can replace it.
     */
    private record SearchResult(BlockPos position, long distance) {}

    /**
     * Insertion-ordered set that evicts its oldest entry when an add pushes it past maximum.
     * Re-adding a present value keeps its original place, so eviction is first-in first-out, not
     * least-recently-used.
     */
    private static final class BoundedLongSet {
        private final int maximum;
        private final LinkedHashMap<Long, Boolean> values = new LinkedHashMap<>();

        private BoundedLongSet(int maximum) {
            this.maximum = maximum;
        }

        boolean contains(long value) {
            return values.containsKey(value);
        }

        void add(long value) {
            if (values.put(value, Boolean.TRUE) == null && values.size() > maximum) {
                Iterator<Long> iterator = values.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Cursor over chunks in square rings around a center: the center first, then ring r with its
     * 8r chunks, up to radius. That makes (2*radius+1)^2 chunks in all, e.g. 1 + 8 + 16 = 25 for
     * radius 2.
     */
    static final class XrayTask {
        private ResourceKey<Level> dimension;
        private int centerX;
        private int centerZ;
        private int requestedX;
        private int requestedZ;
        private int radius;
        private int ring;
        private int edgeIndex;
        private boolean centerReturned;
        private boolean complete;
        private long lastRequestTick;

        XrayTask(ResourceKey<Level> dimension, int centerX, int centerZ, int radius, long tick) {
            reset(dimension, centerX, centerZ, radius);
            lastRequestTick = tick;
        }

        /**
         * Always refreshes lastRequestTick. A new dimension or radius restarts the walk, while a
         * moved center within the same area is only remembered, taking effect when the current
         * walk ends or at once if it has already ended.
         */
        void request(ResourceKey<Level> requestedDimension, int newCenterX, int newCenterZ, int requestedRadius, long tick) {
            lastRequestTick = tick;
            boolean sameArea = Objects.equals(dimension, requestedDimension) && radius == requestedRadius;
            if (!sameArea) {
                reset(requestedDimension, newCenterX, newCenterZ, requestedRadius);
                return;
            }
            requestedX = newCenterX;
            requestedZ = newCenterZ;
            if (complete && (requestedX != centerX || requestedZ != centerZ)) {
                reset(requestedDimension, newCenterX, newCenterZ, requestedRadius);
            }
        }

        /**
         * Setting requested to the center clears any pending move, so next restarts at most once
         * per finished walk.
         */
        private void reset(ResourceKey<Level> newDimension, int newCenterX, int newCenterZ, int newRadius) {
            dimension = newDimension;
            centerX = newCenterX;
            centerZ = newCenterZ;
            requestedX = centerX;
            requestedZ = centerZ;
            radius = newRadius;
            ring = 0;
            edgeIndex = 0;
            centerReturned = false;
            complete = false;
        }

        /**
         * Returns null once complete. Ring edges are walked clockwise: top z=-ring, right x=ring,
         * bottom z=ring, left x=-ring, each edge 2*ring long so each corner appears once. For ring
         * 1, indices 0..7 give (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
         */
        XrayChunk next() {
            if (complete) return null;
            if (!centerReturned) {
                centerReturned = true;
                ring = 1;
                return new XrayChunk(centerX, centerZ);
            }
            // With radius 0, only the center is returned, because ring becomes 1 and this loop
            // never runs.
            while (ring <= radius) {
                int perimeter = ring * 8;
                if (edgeIndex >= perimeter) {
                    ring++;
                    edgeIndex = 0;
                    continue;
                }
                int index = edgeIndex++;
                int side = ring * 2;
                int dx;
                int dz;
                if (index < side) {
                    dx = -ring + index;
                    dz = -ring;
                } else if (index < side * 2) {
                    dx = ring;
                    dz = -ring + index - side;
                } else if (index < side * 3) {
                    dx = ring - (index - side * 2);
                    dz = ring;
                } else {
                    dx = -ring;
                    dz = ring - (index - side * 3);
                }
                return new XrayChunk(centerX + dx, centerZ + dz);
            }
            // Rings are exhausted but the holder has moved, so the walk restarts at the new
            // center; reset makes requested equal center, so the recursion is one level deep.
            if (requestedX != centerX || requestedZ != centerZ) {
                reset(dimension, requestedX, requestedZ, radius);
                return next();
            }
            complete = true;
            return null;
        }
    }

    record XrayChunk(int x, int z) {}

    /**
     * Built either with an entity id or with a trial config reference (the other null); references
     * are resolved later against the live registry.
     */
    private record RawSpawner(long posKey, String entity, String trialConfigRef) {}

    /**
     * Keyed by dimension identifier string, the same keys used in the saved JSON.
     */
    private final Map<String, DimIndex> dims = new HashMap<>();

    /** Chunks waiting for a scan; the set keeps each chunk queued at most once. */
    private record PendingChunk(ResourceKey<Level> dimension, long chunkPos) {}
    /**
     * The queue and pendingScanSet are always updated together: enqueueChunk adds to both, tick
     * removes from both.
     */
    private final ArrayDeque<PendingChunk> pendingScans = new ArrayDeque<>();
    private final Set<PendingChunk> pendingScanSet = new HashSet<>();
    /**
     * One task per holder, replaced in place by requestXray.
     */
    private final Map<UUID, XrayTask> xrayTasks = new LinkedHashMap<>();
    /**
     * Counts tick calls toward the next save check.
     */
    private int saveTimer;
    /**
     * Counts tick calls; task request and idle times are measured in it.
     */
    private long serverTick;
    /**
     * Bumped on every index change; compared with lastSavedRevision to decide whether a save is
     * needed.
     */
    private long revision;
    /**
     * Set from the completion callback passed to SkeStorage.writeTextAsync; volatile makes that
     * write visible to the thread that reads it in tick.
     */
    private volatile long lastSavedRevision;
    /**
     * Token bucket that paces x-ray chunk work; fractional tokens carry over between ticks.
     */
    private double xrayTokens;
    /**
     * Rotating counter that spreads cursor steps across tasks.
     */
    private int xrayRoundRobin;
    /**
     * Global count of pending reads across all dimensions, checked against MAX_XRAY_IN_FLIGHT.
     */
    private int xrayInFlight;

    /**
     * Creates the dimension on demand; query methods use dims.get instead so that looking
     * something up never adds an empty dimension.
     */
    private DimIndex dim(String dimId) {
        return dims.computeIfAbsent(dimId, ignored -> new DimIndex());
    }

    private static String dimId(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Only the dimension key and packed chunk position are queued; the chunk itself is fetched
     * when tick drains the entry.
     */
    public void enqueueChunk(ServerLevel level, ChunkPos pos) {
        PendingChunk pending = new PendingChunk(level.dimension(), pos.pack());
        if (pendingScanSet.add(pending)) pendingScans.add(pending);
    }

    /** Starts or updates the x-ray scan task for the given holder. */
    public void requestXray(UUID holder, ServerLevel level, ChunkPos center, int radiusChunks) {
        // A new task starts at serverTick, so it counts as freshly requested for the idle check.
        XrayTask task = xrayTasks.get(holder);
        if (task == null) {
            task = new XrayTask(level.dimension(), center.x(), center.z(), radiusChunks, serverTick);
            xrayTasks.put(holder, task);
            return;
        }
        task.request(level.dimension(), center.x(), center.z(), radiusChunks, serverTick);
    }

    // ── scanning ──────────────────────────────────────────────────────────

    public void tick(MinecraftServer server) {
        serverTick++;
        int budget = CHUNK_SCANS_PER_TICK;
        // The post-decrement allows exactly CHUNK_SCANS_PER_TICK polls.
        while (budget-- > 0 && !pendingScans.isEmpty()) {
            PendingChunk pending = pendingScans.poll();
            pendingScanSet.remove(pending);
            ServerLevel level = server.getLevel(pending.dimension());
            if (level == null) continue;
            ChunkPos chunkPos = ChunkPos.unpack(pending.chunkPos());
            // If the chunk is no longer loaded, the entry is dropped, not requeued.
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
            if (chunk != null) scanChunk(level, chunk);
        }

        tickXray(server);

        // The interval is configured in seconds and converted at 20 ticks each; e.g. 30 seconds
        // saves at most every 600 tick calls, and only when something changed since the last
        // completed save.
        if (++saveTimer >= SkeMod.config().saveIntervalSeconds * 20) {
            saveTimer = 0;
            if (revision != lastSavedRevision) save(server);
        }
    }

    private void tickXray(MinecraftServer server) {
        // Idle tasks are pruned before the feature check, so tasks expire even while x-ray is
        // disabled.
        xrayTasks.entrySet().removeIf(entry -> serverTick - entry.getValue().lastRequestTick > XRAY_TASK_IDLE_TICKS);
        if (!SkeMod.config().magicXray || xrayTasks.isEmpty()) {
            xrayTokens = 0.0;
            return;
        }

        // Tokens earned per tick, capped at one cycle's worth. Example: 16 reads per cycle over 4
        // ticks adds 4 per tick, up to 16. Math.max guards against a zero tick setting.
        double rate = (double) SkeMod.config().xrayReadsPerCycle
                / Math.max(1, SkeMod.config().pointerUpdateTicks);
        xrayTokens = Math.min(SkeMod.config().xrayReadsPerCycle, xrayTokens + rate);
        // Only whole tokens are spendable, and never more than the remaining in-flight headroom.
        int available = Math.min((int) xrayTokens, MAX_XRAY_IN_FLIGHT - xrayInFlight);
        if (available <= 0) return;

        // A local list of unfinished tasks, so finished ones can be dropped during the loop
        // without touching xrayTasks.
        List<XrayTask> tasks = new ArrayList<>(xrayTasks.values().stream()
                .filter(task -> !task.complete)
                .toList());
        if (tasks.isEmpty()) return;

        // Cursor steps allowed this tick: at least 256, else 8 per token, capped at 4096. Example:
        // 10 tokens gives max(256, 80) = 256; 1000 tokens gives min(4096, 8000) = 4096.
        int checksRemaining = Math.min(MAX_XRAY_CURSOR_STEPS_PER_TICK, Math.max(256, available * 8));
        int consumed = 0;
        while (consumed < available && checksRemaining-- > 0 && !tasks.isEmpty()) {
            // floorMod keeps the index non-negative after the counter wraps past
            // Integer.MAX_VALUE.
            int taskIndex = Math.floorMod(xrayRoundRobin++, tasks.size());
            XrayTask task = tasks.get(taskIndex);
            XrayChunk target = task.next();
            // The task has finished its walk; it stays in xrayTasks until re-requested or idle.
            if (target == null) {
                tasks.remove(taskIndex);
                continue;
            }

            ChunkPos chunkPos = new ChunkPos(target.x(), target.z());
            ServerLevel level = server.getLevel(task.dimension);
            // A missing level skips the chunk without spending a token.
            if (level == null) continue;
            DimIndex index = dim(dimId(level));
            long chunkKey = chunkPos.pack();
            // Visited or pending chunks cost a cursor step but no token.
            if (index.xrayVisited.contains(chunkKey) || index.xrayInFlight.contains(chunkKey)) continue;

            LevelChunk loaded = level.getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
            if (loaded != null) {
                // A loaded chunk is scanned directly, which also marks it visited.
                scanChunk(level, loaded);
                consumed++;
                continue;
            }

            scheduleRegionRead(server, level, index, chunkPos, chunkKey);
            consumed++;
        }
        // Only spent tokens are deducted, so unused ones stay in the bucket.
        xrayTokens -= consumed;
    }

    /**
     * Marks the chunk pending before the asynchronous read. Parsing runs in the read's completion
     * callback and touches no index state, while the index update and counter release are posted
     * through server.execute. The trial flag is captured when the read is scheduled.
     */
    private void scheduleRegionRead(
            MinecraftServer server,
            ServerLevel level,
            DimIndex index,
            ChunkPos chunkPos,
            long chunkKey
    ) {
        index.xrayInFlight.add(chunkKey);
        xrayInFlight++;
        boolean includeTrial = SkeMod.config().trialSpawners;
        level.getChunkSource().chunkMap.read(chunkPos).whenComplete((stored, error) -> {
            List<RawSpawner> found = List.of();
            Throwable failure = error;
            // An empty Optional (nothing stored for the chunk) leaves found empty, yet the chunk
            // is still marked visited below.
            if (failure == null && stored.isPresent()) {
                try {
                    found = parseStoredChunk(stored.get(), includeTrial);
                } catch (Throwable parseFailure) {
                    failure = parseFailure;
                }
            }
            List<RawSpawner> parsed = found;
            Throwable completedFailure = failure;
            server.execute(() -> {
                // The pending markers are released before the failure check, so a failed read
                // frees its slot and, not being marked visited, can be tried again later.
                index.xrayInFlight.remove(chunkKey);
                xrayInFlight = Math.max(0, xrayInFlight - 1);
                if (completedFailure != null) {
                    SkeMod.LOG.debug("Could not inspect stored chunk {} ({})", chunkPos, completedFailure.toString());
                    return;
                }
                index.xrayVisited.add(chunkKey);
                // The level is looked up again because it may be gone by the time the read
                // completes.
                ServerLevel currentLevel = server.getLevel(level.dimension());
                if (currentLevel == null) return;
                // Unlike scanChunk, stored-chunk results only add or change entries; positions
                // absent from the stored data are not removed.
                for (RawSpawner raw : parsed) {
                    String entity = raw.entity();
                    if (entity == null) entity = resolveTrialRef(currentLevel, raw.trialConfigRef());
                    if (entity != null) record(index, chunkKey, raw.posKey(), entity);
                }
            });
        });
    }

    /** Scan one loaded chunk: add what is found, expire what is gone. */
    public int scanChunk(ServerLevel level, LevelChunk chunk) {
        // Records every spawner block entity found, expires chunkToPos entries that were not seen,
        // marks the chunk visited, and returns how many spawners were seen.
        DimIndex index = dim(dimId(level));
        long chunkKey = chunk.getPos().pack();
        Set<Long> seen = new HashSet<>();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            String entity = extractFromBlockEntity(level, blockEntity);
            if (entity == null) continue;
            long posKey = blockEntity.getBlockPos().asLong();
            seen.add(posKey);
            record(index, chunkKey, posKey, entity);
        }
        // Anything we thought lived here but didn't show up = gone/changed.
        Set<Long> known = index.chunkToPos.get(chunkKey);
        if (known != null) {
            // Iterates over a copy because removeInternal mutates, and may drop, this chunk's set.
            for (long posKey : new ArrayList<>(known)) {
                if (!seen.contains(posKey)) {
                    removeInternal(index, posKey);
                }
            }
        }
        index.xrayVisited.add(chunkKey);
        return seen.size();
    }

    /**
     * Plain spawners are always read; trial spawners only when enabled in the config, and then
     * only their normal configuration's first entity.
     */
    public static String extractFromBlockEntity(ServerLevel level, BlockEntity blockEntity) {
        if (blockEntity instanceof SpawnerBlockEntity spawner) {
            return extractEntityId(level, spawner);
        }
        if (blockEntity instanceof TrialSpawnerBlockEntity trial && SkeMod.config().trialSpawners) {
            try {
                return firstEntity(trial.getTrialSpawner().normalConfig());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first weighted entry whose entity id normalizes, ignoring weights; null if none
     * does.
     */
    private static String firstEntity(TrialSpawnerConfig config) {
        for (Weighted<SpawnData> weighted : config.spawnPotentialsDefinition().unwrap()) {
            String id = weighted.value().entityToSpawn().getString("id").map(SpawnerIndex::normalize).orElse(null);
            if (id != null) return id;
        }
        return null;
    }

    /**
     * Any failure, such as an unparseable reference, a missing registry or an unknown key, yields
     * null, and the spawner is skipped.
     */
    private static String resolveTrialRef(ServerLevel level, String reference) {
        try {
            Registry<TrialSpawnerConfig> lookup = level.registryAccess()
                    .lookupOrThrow(Registries.TRIAL_SPAWNER_CONFIG);
            ResourceKey<TrialSpawnerConfig> key =
                    ResourceKey.create(Registries.TRIAL_SPAWNER_CONFIG, Identifier.parse(reference));
            return lookup.get(key).map(holder -> firstEntity(holder.value())).orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Read a spawner's configured entity without inventing a default. */
    public static String extractEntityId(ServerLevel level, SpawnerBlockEntity spawner) {
        try {
            // Serializes the spawner's state to read SpawnData.entity.id; a spawner with no entity
            // id yields null and is not indexed.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            spawner.getSpawner().save(out);
            CompoundTag tag = out.buildResult();
            return tag.getCompound("SpawnData")
                    .flatMap(data -> data.getCompound("entity"))
                    .flatMap(entity -> entity.getString("id"))
                    .map(SpawnerIndex::normalize)
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parsing supplies the default namespace, so "pig" and "minecraft:pig" become the same key;
     * unparseable ids give null.
     */
    private static String normalize(String entityId) {
        try {
            return Identifier.parse(entityId).toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Does nothing when the entity is unchanged. A changed entity moves the position between
     * groups without changing totalCount, a new position increments it, and revision is bumped
     * only for a real change.
     */
    private void record(DimIndex index, long chunkKey, long posKey, String entity) {
        String prev = index.posToEntity.get(posKey);
        if (entity.equals(prev)) return;
        if (prev != null) {
            EntityPositions old = index.entityPositions.get(prev);
            if (old != null && old.remove(posKey) && old.isEmpty()) {
                index.entityPositions.remove(prev);
            }
        } else {
            index.totalCount++;
        }
        index.posToEntity.put(posKey, entity);
        index.entityPositions.computeIfAbsent(entity, ignored -> new EntityPositions()).add(posKey);
        // Adding to chunkToPos is idempotent, so an entity change leaves the chunk set as it was.
        index.chunkToPos.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(posKey);
        revision++;
    }

    // ── mutation ──────────────────────────────────────────────────────────

    public void remove(ServerLevel level, BlockPos pos) {
        // Uses dims.get, so removing from an unknown dimension creates nothing.
        DimIndex index = dims.get(dimId(level));
        if (index != null) removeInternal(index, pos.asLong());
    }

    /**
     * Clears all three views and adjusts totalCount only if the position was indexed. The chunk
     * key is recomputed from the position, matching the key record was given by scanChunk, load
     * and the stored-chunk path.
     */
    private void removeInternal(DimIndex index, long posKey) {
        String entity = index.posToEntity.remove(posKey);
        if (entity == null) return;
        EntityPositions positions = index.entityPositions.get(entity);
        if (positions != null && positions.remove(posKey) && positions.isEmpty()) {
            index.entityPositions.remove(entity);
        }
        BlockPos pos = BlockPos.of(posKey);
        long chunkKey = ChunkPos.pack(pos);
        Set<Long> inChunk = index.chunkToPos.get(chunkKey);
        if (inChunk != null && inChunk.remove(posKey) && inChunk.isEmpty()) {
            index.chunkToPos.remove(chunkKey);
        }
        index.totalCount--;
        revision++;
    }

    // ── query ─────────────────────────────────────────────────────────────

    public BlockPos nearest(ServerLevel level, String entityId, BlockPos from, int maxRange) {
        // entityId must be in the normalized form used as the key, e.g. "minecraft:zombie".
        DimIndex index = dims.get(dimId(level));
        if (index == null) return null;
        EntityPositions positions = index.entityPositions.get(entityId);
        if (positions == null) return null;
        // A range of zero or less means unlimited. The range is squared in long, e.g. 100 gives
        // 10,000, so a value like 50,000 cannot overflow int.
        long limit = maxRange <= 0 ? Long.MAX_VALUE : (long) maxRange * maxRange;
        return positions.nearest(from, limit);
    }

    /**
     * Sums the per-dimension counters over all loaded dimensions.
     */
    public int totalCount() {
        int total = 0;
        for (DimIndex index : dims.values()) total += index.totalCount;
        return total;
    }

    public int totalCount(ServerLevel level) {
        DimIndex index = dims.get(dimId(level));
        return index == null ? 0 : index.totalCount;
    }

    public long revision() {
        return revision;
    }

    /** @return entity-id -> count. */
    public Map<String, Integer> counts(ServerLevel level) {
        DimIndex index = dims.get(dimId(level));
        Map<String, Integer> out = new HashMap<>();
        if (index != null) {
            for (var entry : index.entityPositions.entrySet()) {
                // Empty groups are pruned by record and removeInternal, so this check only guards
                // against stale entries.
                if (!entry.getValue().isEmpty()) out.put(entry.getKey(), entry.getValue().size());
            }
        }
        return out;
    }

    /** Snapshot of positions per entity. */
    public Map<String, List<BlockPos>> positionsByEntity(ServerLevel level) {
        DimIndex index = dims.get(dimId(level));
        Map<String, List<BlockPos>> out = new HashMap<>();
        if (index == null) return out;
        for (var entry : index.entityPositions.entrySet()) {
            List<BlockPos> positions = new ArrayList<>();
            for (long value : entry.getValue().snapshot()) positions.add(BlockPos.of(value));
            out.put(entry.getKey(), positions);
        }
        return out;
    }

    // ── persistence ───────────────────────────────────────────────────────

    private static List<RawSpawner> parseStoredChunk(CompoundTag chunkTag, boolean includeTrial) {
        List<RawSpawner> out = new ArrayList<>();
        Optional<ListTag> list = chunkTag.getList("block_entities");
        if (list.isEmpty()) return out;
        for (Tag tag : list.get()) {
            if (!(tag instanceof CompoundTag blockEntity)) continue;
            String id = blockEntity.getStringOr("id", "");
            long posKey = BlockPos.asLong(
                    blockEntity.getIntOr("x", 0),
                    blockEntity.getIntOr("y", 0),
                    blockEntity.getIntOr("z", 0));
            if ("minecraft:mob_spawner".equals(id)) {
                String entity = blockEntity.getCompound("SpawnData")
                        .flatMap(data -> data.getCompound("entity"))
                        .flatMap(entityTag -> entityTag.getString("id"))
                        .map(SpawnerIndex::normalize)
                        .orElse(null);
                if (entity != null) out.add(new RawSpawner(posKey, entity, null));
            } else if (includeTrial && "minecraft:trial_spawner".equals(id)) {
                // normal_config is either an inline compound or a string reference; getCompound is
                // empty when it is a string, so the reference branch below handles it.
                Optional<CompoundTag> inline = blockEntity.getCompound("normal_config");
                if (inline.isPresent()) {
                    String entity = inline.get().getList("spawn_potentials")
                            .flatMap(SpawnerIndex::firstPotentialEntity)
                            .map(SpawnerIndex::normalize)
                            .orElse(null);
                    if (entity != null) out.add(new RawSpawner(posKey, entity, null));
                    continue;
                }
                String reference = blockEntity.getStringOr("normal_config", "");
                if (!reference.isEmpty()) out.add(new RawSpawner(posKey, null, reference));
            }
        }
        return out;
    }

    /**
     * Returns the raw id of the first compound entry that has data.entity.id; the caller
     * normalizes it.
     */
    private static Optional<String> firstPotentialEntity(ListTag potentials) {
        for (Tag tag : potentials) {
            if (!(tag instanceof CompoundTag compound)) continue;
            Optional<String> id = compound.getCompound("data")
                    .flatMap(data -> data.getCompound("entity"))
                    .flatMap(entity -> entity.getString("id"));
            if (id.isPresent()) return id;
        }
        return Optional.empty();
    }

    /**
     * Stored under the world's data directory, alongside the game's own data files.
     */
    private static Path saveFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("ske-spawner-index.json");
    }

    public void load(MinecraftServer server) {
        // Resets every piece of state, including queues, tasks and counters, so a load always
        // starts from an empty index.
        dims.clear();
        pendingScans.clear();
        pendingScanSet.clear();
        xrayTasks.clear();
        xrayInFlight = 0;
        xrayTokens = 0.0;
        revision = 0L;
        lastSavedRevision = 0L;
        Path file = saveFile(server);
        // Reading is attempted when either the main file or its backup exists.
        if (!Files.exists(file) && !Files.exists(SkeStorage.backupFile(file))) return;
        try {
            JsonObject root = SkeStorage.read(file, MAX_INDEX_BYTES, text -> JsonParser.parseString(text).getAsJsonObject());
            int total = 0;
            for (String dimension : root.keySet()) {
                DimIndex index = dim(dimension);
                JsonObject byEntity = root.getAsJsonObject(dimension);
                for (String entity : byEntity.keySet()) {
                    for (JsonElement element : byEntity.getAsJsonArray(entity)) {
                        JsonArray xyz = element.getAsJsonArray();
                        // Each entry is rebuilt through record, so all three views and totalCount
                        // stay consistent even if the JSON repeats a position.
                        BlockPos pos = new BlockPos(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
                        record(index, ChunkPos.pack(pos), pos.asLong(), entity);
                        total++;
                    }
                }
            }
            // record bumped revision for each entry; resetting both counters stops freshly loaded
            // data from triggering a save.
            revision = 0L;
            lastSavedRevision = 0L;
            SkeMod.LOG.info("Loaded {} indexed spawner(s)", total);
        } catch (Exception e) {
            SkeMod.LOG.error("Could not load spawner index", e);
        }
    }

    public void save(MinecraftServer server) {
        // Revision is read before the snapshot, so changes made afterwards leave revision ahead
        // and trigger another save on the next interval.
        long snapshotRevision = revision;
        IndexSnapshot snapshot = snapshot();
        SkeStorage.writeTextAsync(
                saveFile(server),
                () -> serialize(snapshot),
                () -> lastSavedRevision = Math.max(lastSavedRevision, snapshotRevision),
                failure -> SkeMod.LOG.error("Could not save spawner index", failure));
    }

    /**
     * Copies the live index into immutable maps and fresh arrays, so serialization can run later
     * without reading mutable state; empty entities and dimensions are left out.
     */
    private IndexSnapshot snapshot() {
        Map<String, Map<String, long[]>> dimensions = new TreeMap<>();
        for (var dimension : dims.entrySet()) {
            Map<String, long[]> entities = new TreeMap<>();
            for (var entry : dimension.getValue().entityPositions.entrySet()) {
                if (!entry.getValue().isEmpty()) entities.put(entry.getKey(), entry.getValue().snapshot());
            }
            if (!entities.isEmpty()) dimensions.put(dimension.getKey(), Map.copyOf(entities));
        }
        return new IndexSnapshot(Map.copyOf(dimensions));
    }

    /** JSON shape: { dim: { entityId: [[x,y,z], ...], ... }, ... } */
    private static String serialize(IndexSnapshot snapshot) {
        JsonObject root = new JsonObject();
        for (var dimension : snapshot.dimensions().entrySet()) {
            JsonObject byEntity = new JsonObject();
            for (var entry : dimension.getValue().entrySet()) {
                JsonArray positions = new JsonArray();
                // Packed keys are unpacked back into x, y, z triples, matching what load expects.
                for (long posKey : entry.getValue()) {
                    BlockPos pos = BlockPos.of(posKey);
                    JsonArray xyz = new JsonArray();
                    xyz.add(pos.getX());
                    xyz.add(pos.getY());
                    xyz.add(pos.getZ());
                    positions.add(xyz);
                }
                byEntity.add(entry.getKey(), positions);
            }
            root.add(dimension.getKey(), byEntity);
        }
        return root.toString();
    }

    /**
     * Held only by the save path; the arrays come from EntityPositions.snapshot and nothing else
     * keeps them.
     */
    private record IndexSnapshot(Map<String, Map<String, long[]>> dimensions) {}
}
