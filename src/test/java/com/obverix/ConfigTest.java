/*
 * Checks SkeConfig against config/ske/config.json in a temporary game directory shared by all
 * tests in the class. Startup writes a commented template, which must read back as the defaults.
 * Out-of-range values are clamped without rewriting a current-version file. A wrongly typed value
 * gives all defaults and leaves the file alone. An unversioned file is upgraded on reload, gaining
 * comments and missing options while keeping the user's values. Every test writes the file itself
 * before loading, so the tests do not depend on each other's leftovers.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 2: config.json written fresh, read with comments and clamped, kept on a bad type, upgraded in place. */
class ConfigTest {
    private static MinecraftServer server;
    private static Path file;
    /**
     * The template as first written, captured once before any test overwrites the file.
     */
    private static String fresh;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ske-config");
        server = Host.start(dir);
        file = dir.resolve("config/ske/config.json");
        // Read straight after startup, before any test touches the file.
        fresh = Files.readString(file);
    }

    /** All options, to compare two configs at once. */
    private static String json(SkeConfig config) {
        // Gson writes out every field, so comparing these strings compares all options without
        // SkeConfig needing an equals method.
        return new Gson().toJson(config);
    }

    @Test
    void freshGameDirGetsTheCommentedTemplateWhichReadsAsTheDefaults() throws Exception {
        // The template carries comments, so the loader must accept them as well as plain JSON.
        assertTrue(fresh.contains("//  Spawner Kinetic Energy — main configuration"), fresh);
        // Puts the template back, since other tests overwrite the same file.
        Files.writeString(file, fresh);
        assertEquals(json(new SkeConfig()), json(SkeConfig.load()));
        // Loading the untouched template does not rewrite it.
        assertEquals(fresh, Files.readString(file));
    }

    @Test
    void outOfRangeValuesAreClamped() throws Exception {
        // Each value lies outside its range, and the comments inside the object must parse as
        // well; "warden" is given without a namespace.
        String text = """
                // my server
                { "config-version": 4, "pointer-update-ticks": 5000, // a minute at most
                  "entity-search-range": 1, "max-detection-range": -3, "meter-range": 2000, "meter-volume": -1.5,
                  "x-ray-reads-per-cycle": 9999, "save-interval-seconds": 1, "entity-blacklist": ["warden"] }
                """;
        Files.writeString(file, text);
        SkeConfig c = SkeConfig.load();
        // Clamped as 5000→1200, 1→16, -3→0, 2000→1024, 9999→512 and 1→10, in the same order as the
        // list on the left.
        assertEquals(List.of(1200, 16, 0, 1024, 512, 10), List.of(c.pointerUpdateTicks, c.entitySearchRange,
                c.maxDetectionRange, c.meterRange, c.xrayReadsPerCycle, c.saveIntervalSeconds));
        // A negative volume of -1.5 clamps up to 0.0.
        assertEquals(0.0, c.meterVolume);
        // The bare id gains the minecraft namespace.
        assertEquals(Set.of("minecraft:warden"), c.entityBlacklist);
        // Current version: the clamped values are not written back.
        assertEquals(text, Files.readString(file));
    }

    @Test
    void aWrongTypeGivesAllDefaultsAndLeavesTheFileAsItWas() throws Exception {
        // No config-version: only the failed read keeps the file from being upgraded.
        for (String bad : List.of("\"entity-search-range\": \"far\"", "\"entity-blacklist\": \"minecraft:player\"")) {
            // The other two options sit away from their defaults, so matching a new SkeConfig
            // shows the whole file was discarded, not just the bad key.
            String text = "{ \"pointer-update-ticks\": 40, \"meter-enabled\": false, " + bad + " }";
            Files.writeString(file, text);
            assertEquals(json(new SkeConfig()), json(SkeConfig.load()), bad);
            // The failed read leaves the file untouched, even though it has no config-version.
            assertEquals(text, Files.readString(file));
        }
    }

    @Test
    void anUnversionedFileIsUpgradedOnReloadKeepingTheUsersValues() throws Exception {
        // Every option but two, none at its default.
        Files.writeString(file, """
                // from before config-version
                {
                  "pointer-update-ticks": 40, "max-detection-range": 500,
                  "base-item": "minecraft:compass", "catalyst-item": "minecraft:amethyst_shard",
                  "meter-enabled": false, "meter-range": 32, "meter-sound": "", "meter-volume": 0.8,
                  "entity-detection": false, "entity-search-range": 64, "auto-head-rule": false,
                  "more-mob-heads": true, "trial-spawners": false, "arrival-radius": 8, "found-sound": "",
                  "census-enabled": false, "museum-placards": false, "entity-blacklist": ["minecraft:warden"],
                  "bluemap-markers": true, "x-ray-radius-chunks": 8, "x-ray-reads-per-cycle": 16
                }
                """);
        // Reloading resources is what loads the config here, and so what triggers the upgrade.
        server.reloadResources();
        String text = Files.readString(file);
        // The upgraded file now states the current version.
        assertTrue(text.contains("\"config-version\": 4,"), text);
        // The two options the file lacked are written with their defaults, false and 300.
        assertTrue(text.contains("\"magic-x-ray\": false,") && text.contains("\"save-interval-seconds\": 300"), text);
        // The upgrade also adds the template's explanatory comments.
        assertTrue(text.contains("// How often (in ticks) held detectors re-aim their needle."), text);

        // The upgraded file reads back to every value read before, and is not rewritten again.
        assertEquals(json(SkeMod.config()), json(SkeConfig.load()));
        // Loading the upgraded file leaves its text unchanged.
        assertEquals(text, Files.readString(file));
    }
}
