/*
 * Publishes the spawner index as BlueMap point markers. init hooks BlueMap's enable and disable
 * callbacks to flip apiReady. tick runs once per server tick, checks every 1200 calls, and calls
 * refresh only when the index revision differs from the last one published. refresh builds a fresh
 * hidden marker set for each level that BlueMap knows. It stores that set under one fixed key on
 * every map of the level, replacing whatever set was there.
 */
package com.obverix.map;

import com.obverix.SkeMod;
import com.obverix.detect.Detector;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Integrates with BlueMap: registers a "Spawners" marker set on the server maps and periodically
 * refreshes it from the spawner index when the index has changed.
 * Enabled only when the bluemap-markers option is true.
 */
public final class SkeBlueMap {
    private SkeBlueMap() {}

    /**
     * Set by the callbacks registered in init and read by tick; volatile so a write made on the
     * callback's thread is seen by the tick thread.
     */
    private static volatile boolean apiReady = false;
    private static int timer = 0;
    /**
     * 20 * 60 = 1200 ticks, one minute at the usual 20 ticks per second.
     */
    private static final int REFRESH_TICKS = 20 * 60;
    /**
     * Starts at -1 so the first due check refreshes unless the index itself reports -1.
     */
    private static long lastPublishedRevision = -1;

    /** Registers the API enable/disable hooks. Safe to call when BlueMap is absent. */
    public static void init() {
        // Catching Throwable rather than Exception also covers linkage errors raised when the
        // BlueMap classes cannot be loaded, so server startup continues.
        try {
            BlueMapAPI.onEnable(api -> apiReady = true);
            BlueMapAPI.onDisable(api -> apiReady = false);
            SkeMod.LOG.info("BlueMap detected — spawner marker layer available (bluemap-markers in config)");
        } catch (Throwable t) {
            SkeMod.LOG.error("BlueMap integration failed to initialize", t);
        }
    }

    public static void tick(MinecraftServer server) {
        if (!apiReady || !SkeMod.config().bluemapMarkers) return;
        // Pre-increment means the 1200th call passes and resets the counter, so checks run once a
        // minute whether or not a refresh follows.
        if (++timer < REFRESH_TICKS) return;
        timer = 0;
        // An unchanged revision skips the rebuild; the timer was already reset, so the next
        // comparison comes a minute later.
        if (lastPublishedRevision == SkeMod.index().revision()) return;
        refresh(server);
    }

    public static void refresh(MinecraftServer server) {
        // Read before building, so if the index changes mid-build the stored revision is older
        // than the published data and the next check rebuilds again.
        long publishedRevision = SkeMod.index().revision();
        BlueMapAPI.getInstance().ifPresent(api -> {
            for (ServerLevel level : server.getAllLevels()) {
                api.getWorld(level).ifPresent(world -> {
                    // A new set per level drops markers for spawners no longer in the index;
                    // defaultHidden keeps the layer switched off until a viewer enables it.
                    MarkerSet set = MarkerSet.builder()
                            .label("Spawners (SKE)")
                            .defaultHidden(true)
                            .build();
                    Map<String, List<BlockPos>> byEntity = SkeMod.index().positionsByEntity(level);
                    for (Map.Entry<String, List<BlockPos>> e : byEntity.entrySet()) {
                        String pretty = Detector.prettify(Identifier.parse(e.getKey()).getPath());
                        int i = 0;
                        for (BlockPos p : e.getValue()) {
                            // Marker ids join the entity key with ':' turned into '_' and a
                            // per-entity counter, e.g. "minecraft:zombie" gives
                            // "ske_minecraft_zombie_0", then "..._1".
                            set.getMarkers().put("ske_" + e.getKey().replace(':', '_') + "_" + (i++),
                                    POIMarker.builder()
                                            .label(pretty + " Spawner")
                                            .position(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)
                                            .build());
                        }
                    }
                    for (BlueMapMap map : world.getMaps()) {
                        // The same key on every map replaces the previous set wholesale instead of
                        // merging markers.
                        map.getMarkerSets().put("ske-spawners", set);
                    }
                });
            }
        });
        lastPublishedRevision = publishedRevision;
    }
}
