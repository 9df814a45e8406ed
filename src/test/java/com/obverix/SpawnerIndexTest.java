/*
 * Checks the spawner index reached through SkeMod.index() on a live server started once from a
 * temp game directory. Spawners appear after a tick, and a stale one drops out when its chunk
 * loads again. A player break removes one at once. The index survives a stop and a fresh start
 * through world/data/ske-spawner-index.json. X-ray fills it from chunk data on disk without
 * loading the chunk, and nearest agrees with a brute-force search. The three tests share the
 * static server and level set in start and use far-apart coordinates.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.*;

import com.obverix.craft.SkeItems;
import com.obverix.storage.SkeStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 7 and 13: the spawner index fed by chunk loads, player breaks, the world file and the x-ray. */
class SpawnerIndexTest {
    private static final String ZOMBIE = "minecraft:zombie";
    private static final String BLAZE = "minecraft:blaze";
    /**
     * Shared by every test: set once in start, with level being that server's overworld.
     */
    private static Path dir;
    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("ske-index");
        Files.createDirectories(dir.resolve("config/ske"));
        // Written before Host.start so the server starts with these settings, among them the
        // 2-chunk x-ray radius the x-ray test relies on.
        Files.writeString(dir.resolve("config/ske/config.json"), "{\"config-version\": 4, \"pointer-update-ticks\": 1,"
                + " \"magic-x-ray\": true, \"x-ray-radius-chunks\": 2, \"save-interval-seconds\": 10}");
        server = Host.start(dir);
        level = server.overworld();
    }

    /**
     * Places a spawner with UPDATE_ALL and then sets its mob on the block entity that placement
     * created; the cast assumes that entity is a SpawnerBlockEntity.
     */
    static BlockPos spawner(int x, int y, int z, String mob) {
        BlockPos pos = new BlockPos(x, y, z);
        level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
        ((SpawnerBlockEntity) level.getBlockEntity(pos)).setEntityId(EntityType.byId(mob), RandomSource.create());
        return pos;
    }

    /**
     * True only if the nearest spawner of that mob within range 1 of pos is pos itself; when none
     * is in range nearest gives null (as the range-14 check shows), and pos.equals(null) is false.
     */
    static boolean indexed(BlockPos pos, String mob) {
        return pos.equals(SkeMod.index().nearest(level, mob, pos, 1));
    }

    @Test
    void indexFollowsChunkLoadsAndPlayerBreaksAndPersists() throws Exception {
        BlockPos zombie = spawner(100, 40, 100, ZOMBIE);
        BlockPos trial = new BlockPos(140, 30, 100);
        level.setBlock(trial, Blocks.TRIAL_SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
        // The trial spawner's normal config holds one spawn entry, a skeleton with weight 1, and
        // the index is expected to file it under that mob id.
        CompoundTag skeleton = new CompoundTag();
        skeleton.putString("id", "minecraft:skeleton");
        ((TrialSpawnerBlockEntity) level.getBlockEntity(trial)).getTrialSpawner().setNormalConfig(
                new TrialSpawnerConfig(WeightedList.of(new Weighted<>(new SpawnData(skeleton), 1))));
        BlockPos broken = spawner(180, 40, 100, ZOMBIE);
        BlockPos replaced = spawner(220, 40, 100, ZOMBIE);
        // Placing alone indexes nothing; the spawner only shows up once a server tick has run.
        assertFalse(indexed(zombie, ZOMBIE));
        Host.tick(server, 1);
        assertTrue(indexed(zombie, ZOMBIE));
        assertTrue(indexed(trial, "minecraft:skeleton"));
        // Replaced without a player break: the scan when its chunk loads again drops it.
        level.setBlock(replaced, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Chunk (13, 6) is the one holding replaced: 220 >> 4 = 13 and 100 >> 4 = 6.
        level.getChunkSource().unload(13, 6);
        // Loading it again is what triggers the scan that finds stone where the indexed spawner
        // was.
        level.getChunkSource().getChunk(13, 6);
        Host.tick(server, 1);
        assertFalse(indexed(replaced, ZOMBIE));
        // The periodic save (10 seconds, 200 ticks) writes the index before any stop.
        Host.tick(server, 200);
        // Waits up to 10 seconds for queued async writes to reach disk before the file is read;
        // positions are written as [x,y,z].
        SkeStorage.flush(Duration.ofSeconds(10));
        assertTrue(Files.readString(dir.resolve("world/data/ske-spawner-index.json")).contains("[100,40,100]"));

        // The player stands one block above the centre of the spawner at (180, 40, 100), so the
        // break is in reach.
        ServerPlayer player = Host.join(server, "Breaker", 180.5, 41, 100.5);
        assertTrue(player.gameMode.destroyBlock(broken));
        // Checked with no tick in between, so the break updates the index at once.
        assertFalse(indexed(broken, ZOMBIE));

        server.stopServer();
        String saved = Files.readString(dir.resolve("world/data/ske-spawner-index.json"));
        assertTrue(saved.contains("[100,40,100]") && saved.contains("[140,30,100]"), saved);
        assertFalse(saved.contains("[180,40,100]"), saved);
        // Forgotten in memory, so only the file can bring it back on the next start.
        SkeMod.index().remove(level, zombie);
        new MinecraftServer(dir.resolve("world")).startServer();
        assertTrue(indexed(zombie, ZOMBIE));
        assertTrue(indexed(trial, "minecraft:skeleton"));
        // Broken was left out of the saved file, so the restart does not bring it back.
        assertFalse(indexed(broken, ZOMBIE));
    }

    @Test
    void xrayIndexesSpawnersOfStoredChunksAroundAHolder() throws Exception {
        // Builds the saved form of a chunk that holds one mob_spawner block entity at (50020, 20,
        // 8), whose SpawnData entity is a zombie.
        CompoundTag mob = new CompoundTag();
        mob.putString("id", ZOMBIE);
        CompoundTag data = new CompoundTag();
        data.put("entity", mob);
        CompoundTag be = new CompoundTag();
        be.putString("id", "minecraft:mob_spawner");
        be.putInt("x", 50020);
        be.putInt("y", 20);
        be.putInt("z", 8);
        be.put("SpawnData", data);
        ListTag list = new ListTag();
        list.add(be);
        CompoundTag chunk = new CompoundTag();
        chunk.put("block_entities", list);
        // Written straight to chunk storage and never loaded: 50020 >> 4 = 3126 and 8 >> 4 = 0.
        level.getChunkSource().chunkMap.write(new ChunkPos(3126, 0), chunk);
        BlockPos pos = new BlockPos(50020, 20, 8);

        // A device loaded with the zombie detector's cartridge is put in a player's main hand.
        ItemStack device = SkeItems.buildDevice();
        SkeItems.loadCartridge(device, SkeItems.buildCartridge(SkeMod.detectors().byEntity(ZOMBIE)));
        // The holder is in chunk 3125 (50000 >> 4), so chunk 3126 is one chunk away, inside the
        // 2-chunk radius from the config.
        ServerPlayer holder = Host.join(server, "Seer", 50000.5, 64, 8.5);
        holder.setItemInHand(InteractionHand.MAIN_HAND, device);
        Host.tick(server, 2);
        // Reads complete off-thread and land through server.execute, never within the tick that asked.
        assertFalse(indexed(pos, ZOMBIE));
        // Up to 300 rounds of a 10 ms sleep and one tick, giving the off-thread read time to
        // finish.
        for (int i = 0; i < 300 && !indexed(pos, ZOMBIE); i++) {
            Thread.sleep(10);
            Host.tick(server, 1);
        }
        assertTrue(indexed(pos, ZOMBIE));
        // The spawner was indexed from the stored data, and its chunk stayed unloaded.
        assertFalse(level.isLoaded(pos));
    }

    @Test
    void nearestSearchesAcrossChunkColumnsWithinTheRange() {
        // Nine blaze spawners around (20000, 64, 20000), some across chunk borders and at other
        // heights.
        int[][] offsets = {{0, 0, 90}, {17, 0, 3}, {-14, 0, -2}, {40, 5, 40}, {-33, -10, 7}, {3, 0, -40},
                {60, 0, -5}, {-70, 20, 30}, {-1, 0, 33}};
        List<BlockPos> placed = new ArrayList<>();
        for (int[] o : offsets) placed.add(spawner(20000 + o[0], 64 + o[1], 20000 + o[2], BLAZE));
        Host.tick(server, 2);
        // 21 x steps times 25 z steps gives 525 query points. At each, the index answer with range
        // 0 must match the brute-force minimum, however far the point is. Distances are compared
        // rather than positions, so ties between equally near spawners do not matter.
        for (int dx = -90; dx <= 90; dx += 9) {
            for (int dz = -60; dz <= 110; dz += 7) {
                BlockPos from = new BlockPos(20000 + dx, 64, 20000 + dz);
                double best = placed.stream().mapToDouble(p -> p.distSqr(from)).min().orElseThrow();
                assertEquals(best, SkeMod.index().nearest(level, BLAZE, from, 0).distSqr(from));
            }
        }
        // The nearest to the centre is sqrt(200) away: beyond range 14, within range 15.
        BlockPos centre = new BlockPos(20000, 64, 20000);
        // placed.get(2) is offset (-14, 0, -2): 14² + 2² = 200, and 200 > 14² = 196 while 200 ≤
        // 15² = 225.
        assertNull(SkeMod.index().nearest(level, BLAZE, centre, 14));
        assertEquals(placed.get(2), SkeMod.index().nearest(level, BLAZE, centre, 15));
    }
}
