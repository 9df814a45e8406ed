/*
 * Runs a shared server with pointer updates every tick, detection range 100, and two extra
 * detectors (skeleton skull in spawner mode, spider eye in entity mode). Players hold loaded
 * devices, and the tests check where the compass needle points, what the action bar says, locking
 * by shift-use, the live-mob census, old compass conversion and the ledger caps. Each test works
 * at its own x offset (0, 2000, 4000, 6000, 8000 to 9150, 10000, 12000) so that one test's
 * searches do not reach another's spawners or mobs. The helpers read results straight from item
 * components: the needle from LODESTONE_TRACKER, and the counts from the cartridge's custom data.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.*;

import com.obverix.craft.SkeItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 8 to 11: needle, meter, arrival, lock, census and legacy compasses, and the rules under them. */
class PointerTest {
    private static final String ZOMBIE = "minecraft:zombie";
    private static final InteractionHand MAIN = InteractionHand.MAIN_HAND;
    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ske-pointer");
        // Needed before writing, because Files.writeString makes no parent folders.
        Files.createDirectories(dir.resolve("config/ske"));
        // Every tick is each player's stagger tick; the tests' areas lie out of each other's range.
        Files.writeString(dir.resolve("config/ske/config.json"),
                "{\"config-version\": 4, \"pointer-update-ticks\": 1, \"max-detection-range\": 100}");
        // Spawner mode points only at spawners, and entity mode only at live mobs, as
        // modesAndDetectionRange... checks.
        Files.writeString(dir.resolve("config/ske/detectors.json"), """
                [{"item": "minecraft:skeleton_skull", "entity": "minecraft:skeleton", "mode": "spawner"},
                 {"item": "minecraft:spider_eye", "entity": "minecraft:spider", "mode": "entity"}]""");
        server = Host.start(dir);
        level = server.overworld();
    }

    static BlockPos spawner(int x, int z, String mob) {
        BlockPos pos = new BlockPos(x, 64, z);
        // Flag 3 is Block.UPDATE_ALL. The block entity exists only after this call.
        level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), 3);
        ((SpawnerBlockEntity) level.getBlockEntity(pos)).setEntityId(EntityType.byId(mob), RandomSource.create());
        return pos;
    }

    static Entity mob(String id, double x, double z) {
        // A bare entity of the given type, placed at y 64 like the spawners and players.
        Entity entity = new Entity(EntityType.byId(id), level);
        entity.setPos(x, 64, z);
        level.addFreshEntity(entity);
        return entity;
    }

    static ItemStack device(String mob) {
        ItemStack device = SkeItems.buildDevice();
        SkeItems.loadCartridge(device, SkeItems.buildCartridge(SkeMod.detectors().byEntity(mob)));
        return device;
    }

    static ServerPlayer holder(String name, double x, double z, ItemStack stack) {
        ServerPlayer player = Host.join(server, name, x, 64, z);
        player.setItemInHand(MAIN, stack);
        return player;
    }

    static BlockPos needle(ItemStack stack) {
        // The needle target is the block position in the device's LODESTONE_TRACKER component, or
        // null when the tracker holds no target.
        return stack.get(DataComponents.LODESTONE_TRACKER).target().map(GlobalPos::pos).orElse(null);
    }

    static CompoundTag cartridge(ItemStack device) {
        // A copy of the loaded cartridge's custom data, so reading it changes nothing on the
        // device.
        return SkeItems.peekCartridge(device).get(DataComponents.CUSTOM_DATA).copyTag();
    }

    static String last(ServerPlayer player) {
        List<String> overlay = Host.messages(player, true);
        // The newest action-bar message, or null if none was sent.
        return overlay.isEmpty() ? null : overlay.get(overlay.size() - 1);
    }

    static InteractionResult use(ServerPlayer player) {
        return player.gameMode.useItem(player, level, player.getMainHandItem(), MAIN);
    }

    @Test
    void needleMeterAndArrival() {
        ItemStack device = device(ZOMBIE);
        // A live zombie 20 blocks east of the player, with no zombie spawner near yet.
        mob(ZOMBIE, 20.5, 0.5);
        ServerPlayer player = holder("Seeker", 0.5, 0.5, device);
        Host.tick(server, 1);
        // The target is the mob's block position: x 20.5 becomes block 20.
        assertEquals(new BlockPos(20, 64, 0), needle(device));
        // At 20m five of eight meter cells are filled, and LIVE marks a live-mob target. At 30m
        // below, four are filled and there is no tag.
        assertEquals("SKE Zombie ▮▮▮▮▮▯▯▯ 20m LIVE", last(player));
        assertTrue(player.connection.sentPackets().stream().anyMatch(p -> p instanceof ClientboundSoundPacket));

        // A known spawner wins over a nearer live mob.
        BlockPos spawner = spawner(0, -30, ZOMBIE);
        Host.tick(server, 1);
        assertEquals(spawner, needle(device));
        assertEquals("SKE Zombie ▮▮▮▮▯▯▯▯ 30m", last(player));

        // 2 blocks from the spawner's centre at z -29.5, inside the arrival radius.
        player.setPos(0.5, 64, -27.5);
        Host.tick(server, 3);
        // Three ticks in range still give one arrival message and one counted spawner.
        assertEquals(1, Collections.frequency(Host.messages(player, true), "Signal source located."));
        assertEquals(1, cartridge(device).getIntOr("ske_count", 0));
    }

    @Test
    void shiftUseLocksUntilTheBlockStopsYieldingTheMob() {
        ItemStack device = device(ZOMBIE);
        ServerPlayer player = holder("Locker", 2000.5, 0.5, device);
        // Sneaking makes use() toggle the lock instead of doing the plain use.
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, use(player));
        assertEquals("No signal to lock.", last(player));

        // The far spawner is 9.5 blocks away; the one added next is 5.5 blocks away.
        BlockPos far = spawner(2010, 0, ZOMBIE);
        Host.tick(server, 1);
        use(player);
        assertEquals("Needle locked on signal.", last(player));
        BlockPos near = spawner(1995, 0, ZOMBIE);
        Host.tick(server, 1);
        // Locked, so the needle stays on the far spawner although a nearer one now exists.
        assertEquals(far, needle(device));
        assertTrue(last(player).endsWith(" LOCKED"));

        ((SpawnerBlockEntity) level.getBlockEntity(far)).setEntityId(EntityType.byId("minecraft:skeleton"),
                RandomSource.create());
        // The far block no longer yields zombies, so the lock is dropped and the needle falls back
        // to the nearest zombie spawner.
        Host.tick(server, 1);
        assertTrue(Host.messages(player, true).contains("Lock target lost."));
        assertEquals(near, needle(device));
        // Locking again catches the current target.
        use(player);
        assertEquals(near, SkeItems.lockedTarget(device, level));
        use(player);
        assertEquals("Needle unlocked.", last(player));
    }

    @Test
    void censusCountsEachLiveMobOfTheKindOnce() {
        ItemStack device = device(ZOMBIE);
        ServerPlayer player = holder("Counter", 4000.5, 0.5, device);
        // Never added to the level, yet a census click still counts it while it is not discarded.
        Entity zombie = new Entity(EntityType.byId(ZOMBIE), level);
        assertEquals(InteractionResult.SUCCESS, player.interactOn(zombie, MAIN));
        assertEquals("Zombie counted: 1", last(player));
        player.interactOn(zombie, MAIN);
        assertEquals("Already counted.", last(player));

        // A mob of another kind is passed through, with no message.
        assertEquals(InteractionResult.PASS,
                player.interactOn(new Entity(EntityType.byId("minecraft:skeleton"), level), MAIN));
        Entity dead = new Entity(EntityType.byId(ZOMBIE), level);
        dead.discard();
        // A discarded zombie is also passed through.
        assertEquals(InteractionResult.PASS, player.interactOn(dead, MAIN));
        player.setShiftKeyDown(true);
        // Sneaking skips the census, so only the two earlier messages were sent.
        assertEquals(InteractionResult.PASS, player.interactOn(new Entity(EntityType.byId(ZOMBIE), level), MAIN));
        assertEquals(2, Host.messages(player, true).size());
        assertEquals(1, cartridge(device).getIntOr("ske_mob_count", 0));
    }

    @Test
    void legacyCompassBecomesALoadedDevice() {
        // 1.5 blocks from where the player will stand, within arrival radius.
        BlockPos found = spawner(6002, 0, ZOMBIE);
        ItemStack compass = Host.stack("minecraft:compass");
        // Old-style data that sits directly on a plain compass, with the found spawner stored as a
        // packed BlockPos long.
        CompoundTag old = new CompoundTag();
        old.putString("ske_entity", ZOMBIE);
        old.putInt("ske_count", 3);
        old.putInt("ske_mob_count", 2);
        old.putLong("ske_found", found.asLong());
        compass.set(DataComponents.CUSTOM_DATA, CustomData.of(old));
        ServerPlayer player = holder("Elder", 6000.5, 0.5, compass);
        // One held tick turns the compass into a loaded device that keeps the old counts and
        // target.
        Host.tick(server, 1);
        assertTrue(SkeItems.isLoadedDevice(compass));
        assertEquals(ZOMBIE, SkeItems.cartridgeEntity(SkeItems.peekCartridge(compass)));
        assertEquals(found, needle(compass));
        // The spawner the old compass had found, within arrival radius, is not counted again.
        assertEquals(3, cartridge(compass).getIntOr("ske_count", 0));
        assertEquals(2, cartridge(compass).getIntOr("ske_mob_count", 0));
        assertFalse(Host.messages(player, true).contains("Signal source located."));
    }

    @Test
    void modesAndDetectionRangeDecideTheTarget() {
        ItemStack skeleton = device("minecraft:skeleton");
        ItemStack spider = device("minecraft:spider");
        ServerPlayer player = holder("Modes", 8000.5, 0.5, skeleton);
        player.setItemInHand(InteractionHand.OFF_HAND, spider);
        mob("minecraft:skeleton", 8005.5, 0.5);
        mob("minecraft:spider", 8010.5, 0.5);
        spawner(8003, 3, "minecraft:spider");
        Host.tick(server, 1);
        // The skeleton device is in spawner mode and there is no skeleton spawner, so there is no
        // target even with a live skeleton 5 blocks away.
        assertNull(needle(skeleton));
        // The spider device is in entity mode, so it points at the live spider and not the spider
        // spawner 3 blocks away.
        assertEquals(new BlockPos(8010, 64, 0), needle(spider));

        // max-detection-range 100 caps the spawner search and the live-mob fallback (128).
        ItemStack zombie = device(ZOMBIE);
        ServerPlayer ranger = holder("Ranger", 9000.5, 0.5, zombie);
        // The spawner is 150 blocks east and the live zombie 110 west: both are beyond 100.
        BlockPos far = spawner(9150, 0, ZOMBIE);
        mob(ZOMBIE, 8890.5, 0.5);
        Host.tick(server, 1);
        assertNull(needle(zombie));
        // Now 90 blocks from the spawner, inside the range.
        ranger.setPos(9060.5, 64, 0.5);
        Host.tick(server, 1);
        assertEquals(far, needle(zombie));
        // 90 blocks is past meter-range 64: no meter.
        assertTrue(Host.messages(ranger, true).isEmpty());
    }

    @Test
    void staleEntriesArePrunedAndForeignLocksIgnored() {
        BlockPos gone = spawner(10005, 0, ZOMBIE);
        BlockPos kept = spawner(10000, 40, ZOMBIE);
        ItemStack device = device(ZOMBIE);
        CustomData.update(DataComponents.CUSTOM_DATA, device, tag -> {
            tag.putLong("ske_lock", kept.asLong());
            // The lock names a nether position, so in the overworld it is ignored, but it is
            // neither removed nor reported as lost.
            tag.putString("ske_lock_dim", "minecraft:the_nether");
        });
        ServerPlayer player = holder("Pruner", 10000.5, 0.5, device);
        Host.tick(server, 1);
        assertNull(SkeItems.lockedTarget(device, level));
        // The needle picks the nearest spawner (4.5 blocks) over the one locked elsewhere, 40
        // blocks away.
        assertEquals(gone, needle(device));
        assertTrue(device.get(DataComponents.CUSTOM_DATA).copyTag().contains("ske_lock"));
        assertFalse(Host.messages(player, true).contains("Lock target lost."));

        // Replaced without a player break, so only the needle's check can find it stale.
        level.setBlock(gone, Blocks.STONE.defaultBlockState(), 3);
        // The next needle check finds stone where the spawner was, moves to the kept spawner and
        // drops the old entry from the index.
        Host.tick(server, 1);
        assertEquals(kept, needle(device));
        // Searching radius 1 around the removed spawner finds nothing once it is pruned.
        assertNull(SkeMod.index().nearest(level, ZOMBIE, gone, 1));
    }

    @Test
    void ledgersKeepTheNewestThousandEntries() {
        ItemStack device = device(ZOMBIE);
        ServerPlayer player = holder("Ledger", 12000.5, 0.5, device);
        List<Entity> zombies = new ArrayList<>();
        // 1001 different zombies (i from 0 to 1000) fill the mob log past its cap.
        for (int i = 0; i <= 1000; i++) {
            zombies.add(new Entity(EntityType.byId(ZOMBIE), level));
            player.interactOn(zombies.get(i), MAIN);
        }
        // Only 1000 entries are kept, so the first zombie's entry was dropped.
        assertEquals(1000, cartridge(device).getLongArray("ske_mob_log").orElseThrow().length);
        player.interactOn(zombies.get(1000), MAIN);
        // The newest zombie is still in the log.
        assertEquals("Already counted.", last(player));
        player.interactOn(zombies.get(0), MAIN);
        // The oldest zombie was evicted, so it counts again: 1001 earlier counts plus this one
        // gives 1002.
        assertEquals("Zombie counted: 1002", last(player));

        // The found-spawner ledger keeps the same cap.
        ItemStack found = Host.stack("minecraft:zombie_head");
        // 1001 positions in dimension "d" fill the found-spawner ledger past its cap.
        for (long pos = 0; pos <= 1000; pos++) SkeItems.rememberDiscoveredSpawner(found, "d", pos);
        // false: position 1000 is still remembered.
        assertFalse(SkeItems.rememberDiscoveredSpawner(found, "d", 1000));
        // true: position 0, the oldest, was evicted and is stored again.
        assertTrue(SkeItems.rememberDiscoveredSpawner(found, "d", 0));
    }
}
