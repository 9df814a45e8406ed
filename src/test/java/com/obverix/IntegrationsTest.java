/*
 * Starts a server with bluemap-markers on and the bluemap and placeholder-api mods registered,
 * places a zombie spawner and a skeleton spawner, and checks what SKE publishes to each. Both
 * tests use that one server and its two spawners, so the world totals read 2. The BlueMap test
 * registers an API instance after startup and counts ticks until markers appear. The placeholder
 * test builds a loaded device by hand and parses the %ske:*% keys with different contexts.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obverix.craft.SkeItems;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import eu.pb4.placeholders.api.Placeholders;
import eu.pb4.placeholders.api.ServerPlaceholderContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 16: BlueMap markers and %ske:*% placeholders, with both mods present. */
class IntegrationsTest {
    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ske-integrations");
        // Created first because Files.writeString makes no parent folders.
        Files.createDirectories(dir.resolve("config/ske"));
        Files.writeString(dir.resolve("config/ske/config.json"),
                "{\"config-version\": 4, \"bluemap-markers\": true}");
        // No entrypoint, so these mods only count as present.
        FabricLoader.getInstance().addMod("bluemap", null, null);
        FabricLoader.getInstance().addMod("placeholder-api", null, null);
        server = Host.start(dir);
        level = server.overworld();
        // Two spawners in two chunks, indexed as their chunks load.
        spawner(new BlockPos(5, 40, 5), "minecraft:zombie");
        spawner(new BlockPos(40, 30, -20), "minecraft:skeleton");
        // Two ticks run before any test reads the spawner index.
        Host.tick(server, 2);
    }

    private static void spawner(BlockPos pos, String mob) {
        // The spawner's block entity exists only after setBlock, so the cast comes after it.
        level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
        ((SpawnerBlockEntity) level.getBlockEntity(pos)).setEntityId(EntityType.byId(mob), RandomSource.create());
    }

    @Test
    void blueMapGetsHiddenSpawnerMarkersOnEveryMapAfterRefresh() {
        // Two maps of the same world, to check that the marker set is added to every map and not
        // just the first.
        List<BlueMapMap> maps = List.of(new BlueMapMap(), new BlueMapMap());
        // The API instance is registered only now, after startup has already finished.
        BlueMapAPI.registerInstance(new BlueMapAPI(Map.of(level, new BlueMapWorld(maps))));
        // After 1199 ticks the maps are still empty. The next tick, the 1200th since registration,
        // adds the set.
        Host.tick(server, 1199);
        assertTrue(maps.get(0).getMarkerSets().isEmpty());
        server.tickServer();

        for (BlueMapMap map : maps) {
            MarkerSet set = map.getMarkerSets().get("ske-spawners");
            assertEquals("Spawners (SKE)", set.getLabel());
            assertTrue(set.isDefaultHidden());
            Map<String, String> labels = new HashMap<>();
            set.getMarkers().forEach((id, marker) -> labels.put(id, marker.getLabel()));
            // Marker ids are "ske_", then the mob id with ':' turned into '_', then an index,
            // which is 0 here because each mob has one spawner.
            assertEquals(Map.of("ske_minecraft_zombie_0", "Zombie Spawner",
                    "ske_minecraft_skeleton_0", "Skeleton Spawner"), labels);
            POIMarker zombie = (POIMarker) set.getMarkers().get("ske_minecraft_zombie_0");
            // Placed at the block's centre: the spawner at 5, 40, 5 gives 5.5, 40.5, 5.5.
            assertArrayEquals(new double[]{5.5, 40.5, 5.5}, zombie.getPosition());
        }
    }

    @Test
    void placeholdersGiveTotalsAndTheHeldCartridge() {
        ItemStack cart = SkeItems.buildCartridge(SkeMod.detectors().byEntity("minecraft:zombie"));
        // Sets the found-spawner and mob counts to 3 and 7, which the placeholders read back.
        CustomData.update(DataComponents.CUSTOM_DATA, cart, tag -> {
            tag.putInt("ske_count", 3);
            tag.putInt("ske_mob_count", 7);
        });
        ItemStack device = SkeItems.buildDevice();
        SkeItems.loadCartridge(device, cart);
        ServerPlayer player = Host.join(server, "Reader", 0, 64, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, device);

        Component text = Component.literal(
                "%ske:spawners%|%ske:spawners_here%|%ske:loaded%|%ske:spawner_count%|%ske:mob_count%");
        // In order: world spawner total, spawners for the player's context, the held cartridge's
        // name, then its two counts.
        assertEquals("2|2|SKE Zombie|3|7",
                Placeholders.parseText(text, ServerPlaceholderContext.of(player)).getString());

        // An empty hand reads as no cartridge; without a player the world count is invalid.
        ServerPlayer empty = Host.join(server, "Idle", 0, 64, 0);
        assertEquals("2|2|none|0|0", Placeholders.parseText(text, ServerPlaceholderContext.of(empty)).getString());
        // With only the server as context, spawners_here is left as its literal text, while the
        // other keys fall back to none and 0.
        assertEquals("2|%ske:spawners_here%|none|0|0",
                Placeholders.parseText(text, ServerPlaceholderContext.of(server)).getString());
    }
}
