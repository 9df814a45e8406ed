/*
 * Loads the server's tuning options from a commented JSON file, clamping each numeric option into
 * a safe range and keeping the field default for any key that is absent. On first run, when
 * neither the file nor its backup exists, load writes the annotated template and returns defaults.
 * When the file carries an older config-version, load rewrites it by splicing the user's parsed
 * values into the current template, so that new options appear with their comments. Any parse or
 * type error discards the whole file in favour of defaults and skips that rewrite. The fields are
 * public and are read directly by the rest of the mod.
 */
package com.obverix;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.obverix.storage.SkeStorage;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/** config/ske/config.json — server owners can tweak everything here. */
public final class SkeConfig {

    /** Bump when adding options; older files are upgraded on load. */
    public static final int CONFIG_VERSION = 4;
    /**
     * Size cap of 4 MiB handed to SkeStorage.read when the file is read.
     */
    private static final long MAX_CONFIG_BYTES = 4L * 1024L * 1024L;

    /**
     * Clamped by load to 1..1200 ticks, so a configured 0 becomes 1 and 5000 becomes 1200.
     */
    public int pointerUpdateTicks = 20;
    /**
     * Blocks; 0 means no limit, and load turns any negative value into 0.
     */
    public int maxDetectionRange = 0;

    /** Item id the SKE compass is crafted from. */
    public String baseItem = "minecraft:recovery_compass";
    /** Item id required by every SKE recipe as the catalyst. */
    public String catalystItem = "minecraft:echo_shard";

    // Proximity meter (action-bar readout near the target)
    public boolean meterEnabled = true;
    /**
     * Load clamps this to 0..1024 blocks; 0 hides the readout.
     */
    public int meterRange = 64;
    /** Ping the meter makes as you close in; "" = silent. */
    public String meterSound = "minecraft:block.note_block.pling";
    /**
     * Load floors this at 0.0 but sets no upper limit.
     */
    public double meterVolume = 0.4;

    /** Fall back to nearest living mob when no spawner is known for the target. */
    public boolean entityDetection = true;

    /**
     * Maximum distance for living-entity fallback. Spawner detection may be
     * unlimited via {@code max-detection-range = 0}, but entity fallback must
     * never degenerate into a whole-world scan on a busy server.
     */
    public int entitySearchRange = 128;

    /**
     * Any player head named "&lt;Mob&gt; Head" (exactly how More Mob Heads
     * names them) auto-qualifies as a detector for that mob. Server owners
     * who dislike this can force-disable it here.
     */
    public boolean autoHeadRule = true;

    /** Running the More Mob Heads datapack (Vanilla Tweaks)? Then the
     *  configured mob-drop recipes switch off and finding chickens becomes
     *  a matter of actually hunting the head. */
    public boolean moreMobHeads = false;

    /** Trial spawners count as spawners. */
    public boolean trialSpawners = true;

    /** How close (blocks) counts as "arrived": celebration + count bump. */
    public int arrivalRadius = 4;
    /** Jingle played on arrival; "" = silent. */
    public String foundSound = "minecraft:entity.player.levelup";

    /** Right-click a registered mob with its detector to count the specimen. */
    public boolean censusEnabled = true;

    /** Labelled sign placards for cartridges put in item frames. */
    public boolean museumPlacards = true;

    /** Mob ids a detector may never target (e.g. ["minecraft:player"]). */
    public Set<String> entityBlacklist = Set.of();

    /** Publish every indexed spawner as a BlueMap marker layer (if BlueMap runs). */
    public boolean bluemapMarkers = false;

    /** Sweep generated-but-unvisited chunks around detector holders via
     *  off-thread region reads. */
    public boolean magicXray = false;

    /** Radius (chunks) around a holder the x-ray keeps fed. */
    public int xrayRadiusChunks = 16;
    /** Shared server-wide allowance per pointer interval; not multiplied by players. */
    public int xrayReadsPerCycle = 32;

    /** Save the spawner index this often (seconds). */
    public int saveIntervalSeconds = 300;

    /**
     * Resolves the loader's config directory plus the mod id, giving config/ske.
     */
    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir().resolve(SkeMod.MOD_ID);
    }

    /**
     * Builds a fresh instance of defaults and overwrites only the options present in the file, so
     * a partial file still yields a complete config.
     */
    public static SkeConfig load() {
        SkeConfig c = new SkeConfig();
        Path file = configDir().resolve("config.json");
        // Defaults are written only when the file and its backup are both absent; if only the
        // backup exists, reading goes ahead and SkeStorage.read is handed the main path.
        if (!Files.exists(file) && !Files.exists(SkeStorage.backupFile(file))) {
            writeDefault(file);
            // A freshly written template already carries the current version, so no migration is
            // needed here.
            return c;
        }
        // Stays 1 if the key is missing, which forces a migration for files written before
        // versioning existed.
        int fileVersion = 1; // files written before versioning existed
        try {
            // The lambda parses the text that SkeStorage.read returns, and whatever it throws
            // lands in the catch below.
            JsonObject o = SkeStorage.read(file, MAX_CONFIG_BYTES, text -> {
                try (JsonReader reader = new JsonReader(new StringReader(text))) {
                    // Lenient mode lets the // comment lines in the template parse instead of
                    // being rejected.
                    reader.setStrictness(Strictness.LENIENT);
                    // getAsJsonObject throws if the top-level value is not an object, for example
                    // an array, and that throw sends load to the defaults.
                    return JsonParser.parseReader(reader).getAsJsonObject();
                }
            });
            // The version is read inside the try, so a broken file never reaches migrate.
            fileVersion = getInt(o, "config-version", 1);
            c.pointerUpdateTicks = clamp(getInt(o, "pointer-update-ticks", c.pointerUpdateTicks), 1, 1200);
            // A negative range such as -5 becomes 0, which means unlimited rather than no range at
            // all.
            c.maxDetectionRange = Math.max(0, getInt(o, "max-detection-range", c.maxDetectionRange));
            c.baseItem = getString(o, "base-item", c.baseItem);
            c.catalystItem = getString(o, "catalyst-item", c.catalystItem);
            c.meterEnabled = getBool(o, "meter-enabled", c.meterEnabled);
            c.meterRange = clamp(getInt(o, "meter-range", c.meterRange), 0, 1024);
            c.meterSound = getString(o, "meter-sound", c.meterSound);
            c.meterVolume = Math.max(0.0, getDouble(o, "meter-volume", c.meterVolume));
            c.entityDetection = getBool(o, "entity-detection", c.entityDetection);
            // The lower bound of 16 keeps the entity fallback bounded: a configured 0 becomes 16,
            // never an unlimited scan.
            c.entitySearchRange = clamp(getInt(o, "entity-search-range", c.entitySearchRange), 16, 1024);
            c.autoHeadRule = getBool(o, "auto-head-rule", c.autoHeadRule);
            c.moreMobHeads = getBool(o, "more-mob-heads", c.moreMobHeads);
            c.trialSpawners = getBool(o, "trial-spawners", c.trialSpawners);
            c.magicXray = getBool(o, "magic-x-ray", c.magicXray);
            c.xrayRadiusChunks = clamp(getInt(o, "x-ray-radius-chunks", c.xrayRadiusChunks), 1, 64);
            c.xrayReadsPerCycle = clamp(getInt(o, "x-ray-reads-per-cycle", c.xrayReadsPerCycle), 1, 512);
            // Clamped to 0..64; 0 switches the arrival ceremony off.
            c.arrivalRadius = clamp(getInt(o, "arrival-radius", c.arrivalRadius), 0, 64);
            c.foundSound = getString(o, "found-sound", c.foundSound);
            c.censusEnabled = getBool(o, "census-enabled", c.censusEnabled);
            c.museumPlacards = getBool(o, "museum-placards", c.museumPlacards);
            c.bluemapMarkers = getBool(o, "bluemap-markers", c.bluemapMarkers);
            // The blacklist is replaced only when the key is present; a non-array value throws and
            // falls back to defaults.
            if (o.has("entity-blacklist")) {
                Set<String> blocked = new HashSet<>();
                for (JsonElement el : o.getAsJsonArray("entity-blacklist")) {
                    // Each id goes through Identifier.parse and toString, so it matches the string
                    // form of registry keys; a malformed id throws and discards the whole file.
                    blocked.add(Identifier.parse(el.getAsString()).toString());
                }
                // The HashSet drops duplicates, and Set.copyOf makes the result immutable, like
                // the Set.of() default.
                c.entityBlacklist = Set.copyOf(blocked);
            }
            // Clamped to between 10 seconds and one day (86400 seconds).
            c.saveIntervalSeconds = clamp(getInt(o, "save-interval-seconds", c.saveIntervalSeconds), 10, 86400);
        } catch (Exception e) {
            SkeMod.LOG.error("Could not read config/ske/config.json — using defaults. ({})", e.toString());
            // Returns brand-new defaults rather than c, so values parsed before the failure never
            // mix with defaults.
            return new SkeConfig();
        }
        // One-time-per-version upgrade: add missing options to the file (with
        // their explanatory comments) without disturbing anything the user set.
        if (fileVersion < CONFIG_VERSION) {
            migrate(file, c);
        }
        return c;
    }

    /** Splice the user's parsed values into a fresh commented template. */
    private static void migrate(Path file, SkeConfig c) {
        // Starts from the current template, so options the user's file lacks keep their template
        // values and comments.
        String text = SkeConfig.defaultText();
        Gson gson = new Gson();
        // Every value is pre-rendered as JSON text: numbers and booleans through String.valueOf,
        // strings and the blacklist through Gson, which adds quotes and escaping.
        Map<String, String> values = new LinkedHashMap<>();
        // Writing the current version back means the next load sees it as up to date and does not
        // migrate again.
        values.put("config-version", String.valueOf(CONFIG_VERSION));
        values.put("pointer-update-ticks", String.valueOf(c.pointerUpdateTicks));
        values.put("max-detection-range", String.valueOf(c.maxDetectionRange));
        values.put("base-item", gson.toJson(c.baseItem));
        values.put("catalyst-item", gson.toJson(c.catalystItem));
        values.put("meter-enabled", String.valueOf(c.meterEnabled));
        values.put("meter-range", String.valueOf(c.meterRange));
        values.put("meter-sound", gson.toJson(c.meterSound));
        values.put("meter-volume", String.valueOf(c.meterVolume));
        values.put("entity-detection", String.valueOf(c.entityDetection));
        values.put("entity-search-range", String.valueOf(c.entitySearchRange));
        values.put("auto-head-rule", String.valueOf(c.autoHeadRule));
        values.put("more-mob-heads", String.valueOf(c.moreMobHeads));
        values.put("trial-spawners", String.valueOf(c.trialSpawners));
        values.put("arrival-radius", String.valueOf(c.arrivalRadius));
        values.put("found-sound", gson.toJson(c.foundSound));
        values.put("census-enabled", String.valueOf(c.censusEnabled));
        values.put("museum-placards", String.valueOf(c.museumPlacards));
        // Gson renders the set as a JSON array such as ["minecraft:player"]; the element order
        // follows the set's iteration order.
        values.put("entity-blacklist", gson.toJson(c.entityBlacklist));
        values.put("bluemap-markers", String.valueOf(c.bluemapMarkers));
        values.put("magic-x-ray", String.valueOf(c.magicXray));
        values.put("x-ray-radius-chunks", String.valueOf(c.xrayRadiusChunks));
        values.put("x-ray-reads-per-cycle", String.valueOf(c.xrayReadsPerCycle));
        values.put("save-interval-seconds", String.valueOf(c.saveIntervalSeconds));
        // Each key is substituted on its own, with replaceFirst changing only the first matching
        // line. Keys go into the pattern unescaped, and their hyphens are literal outside a
        // character class.
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Anchored to the line start so example keys inside comments are skipped.
            text = text.replaceFirst("(?m)^(\\s*\"" + e.getKey() + "\":\\s*)(\"[^\"]*\"|\\[[^\\]]*\\]|[^,\\n]+)",
                    // "$" and "\" are special in replacement strings — quote them.
                    "$1" + Matcher.quoteReplacement(e.getValue()));
        }
        try {
            // Overwrites the user's file with the merged template.
            SkeStorage.writeTextNow(file, text);
            SkeMod.LOG.info("config/ske/config.json upgraded to version {} — your values kept, new options added",
                    CONFIG_VERSION);
        } catch (IOException e) {
            // A failed write is only logged; load still returns the values it parsed.
            SkeMod.LOG.error("Could not upgrade config.json", e);
        }
    }

    /**
     * Bounds v into [min, max]: clamp(5000, 1, 1200) gives 1200, and clamp(-3, 1, 1200) gives 1.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A present key whose value cannot be converted, such as null or an object, throws, and load's
     * catch then discards the file.
     */
    private static int getInt(JsonObject o, String key, int def) {
        return o.has(key) ? o.get(key).getAsInt() : def;
    }

    private static double getDouble(JsonObject o, String key, double def) {
        return o.has(key) ? o.get(key).getAsDouble() : def;
    }

    private static boolean getBool(JsonObject o, String key, boolean def) {
        return o.has(key) ? o.get(key).getAsBoolean() : def;
    }

    private static String getString(JsonObject o, String key, String def) {
        return o.has(key) ? o.get(key).getAsString() : def;
    }

    /**
     * Write failures are logged and not rethrown, so the first start still runs on defaults.
     */
    private static void writeDefault(Path file) {
        try {
            SkeStorage.writeTextNow(file, defaultText());
        } catch (IOException e) {
            SkeMod.LOG.error("Could not write default config", e);
        }
    }

    /** Annotated template — also what version migrations are spliced into. */
    private static String defaultText() {
        // The template's config-version literal has to equal CONFIG_VERSION; otherwise a freshly
        // written default would be migrated on the next load. Each option sits on its own line as
        // "key": value, which is the shape the migrate pattern needs in order to find and replace
        // it.
        return """
            // ================================================================
            //  Spawner Kinetic Energy — main configuration
            //
            //  Yes, spawners are stationary. Yes, we measure their kinetic
            //  energy anyway. Science was never the point.
            //
            //  Comments are allowed in this file. Detector recipes live next
            //  door in detectors.json.
            // ================================================================
            {
              // File format version. The mod uses this to upgrade the file
              // in place when updates add options — your values survive,
              // new keys appear with their comments. Leave it alone.
              "config-version": 4,

              // How often (in ticks) held detectors re-aim their needle.
              // 20 = once per second. Lower is snappier, but the needle
              // does not actually need a caffeine drip.
              "pointer-update-ticks": 20,

              // Maximum distance (in blocks) a detector can smell a spawner.
              // 0 = unlimited, because who are we to put a cap on science.
              "max-detection-range": 0,

              // The item the SKE compass is crafted from (base + catalyst).
              // Echo shards died so this compass could live. Server owners
              // may substitute a plain compass for a cheaper economy.
              "base-item": "minecraft:recovery_compass",

              // The catalyst: every SKE recipe requires one — the compass
              // itself, and every cartridge (mob part + catalyst). Swap it
              // to amethyst, a diamond, whatever your economy deserves.
              // It's the part that hums.
              "catalyst-item": "minecraft:echo_shard",

              // The proximity meter: an action-bar readout that appears when
              // you get close to your quarry. Peer reviewers called it
              // "theatrical". They were not wrong.
              "meter-enabled": true,

              // Distance (in blocks) at which the meter wakes up.
              // 0 disables the readout but keeps the needle.
              "meter-range": 64,

              // The ping the meter makes as you close in. Pitch rises with
              // proximity, like a very slow metal detector. Set to "" for
              // scientists who prefer to work in silence.
              "meter-sound": "minecraft:block.note_block.pling",

              // Ping volume. 1.0 = confident. 0.4 = polite.
              "meter-volume": 0.4,

              // When a detector's mob has no spawner on record, the needle
              // falls back to the nearest LIVING mob of that kind instead
              // (loaded chunks only — even science can't smell an entity
              // that hasn't been ticked). Spawner always wins if one is
              // known. Set false for spawners-only service.
              "entity-detection": true,

              // Living-mob fallback is always spatially bounded, even when
              // max-detection-range is unlimited. This prevents one held
              // cartridge from walking every loaded entity on the server.
              "entity-search-range": 128,

              // The auto-head rule: ANY player head named "<Mob> Head"
              // (looking at you, More Mob Heads) crafts a detector for
              // that mob — no detectors.json entry needed. Yes, an anvil
              // and a lie will fool it. The device is not smart. It is
              // only effective.
              "auto-head-rule": true,

              // Running the More Mob Heads datapack (Vanilla Tweaks)?
              // Set true and the mob-DROP recipes in detectors.json switch
              // off — a feather no longer finds chickens; you hunt the
              // head like nature intended. Real head/skull recipes and
              // your own custom entries stay on either way.
              "more-mob-heads": false,

              // Count trial spawners (trial chambers) as spawners. A cage
              // is a cage, even when it has a loot budget.
              "trial-spawners": true,

              // Blocks within which the detector declares victory: a jingle,
              // a "signal source located", and +1 on the compass's tally.
              // 0 turns the ceremony off. Science can be humble.
              "arrival-radius": 4,

              // The victory jingle. Set to "" for a silent, dignified nod.
              "found-sound": "minecraft:entity.player.levelup",

              // The field census: plain right-click a mob with its matching
              // detector to add it to that compass's "Mobs counted" tally.
              // Each specimen counts once per cartridge — the clipboard
              // remembers the sheep, rather than modifying the sheep.
              "census-enabled": true,

              // The museum: put a cartridge in a wall item frame and a
              // placard sign appears below — what it is, who placed it,
              // its tallies, in the cartridge's color. Dye it, glow-ink
              // it, but it can't be broken or edited; it lives and dies
              // with the frame. Curation is sacred.
              "museum-placards": true,

              // Mobs that detectors are NOT allowed to hunt, e.g.
              //   "entity-blacklist": ["minecraft:player", "minecraft:warden"]
              // Empty by default. (Yes, "minecraft:player" as a detector
              // entry makes a manhunt compass. That's why this list exists.)
              "entity-blacklist": [],

              // Publish every indexed spawner as a BlueMap marker layer
              // (hidden by default in the map UI). Requires BlueMap.
              // NOTE: map viewers can toggle the layer on — this reveals
              // spawner locations to anyone who can see the map.
              "bluemap-markers": false,

              // Normally a detector only knows about spawners in chunks the
              // server has loaded at least once since SKE was installed —
              // the meter "picks up residual energy from places someone has
              // been". Set true and detectors will also quietly sweep the
              // generated-but-unvisited world around their holder, reading
              // region files off-thread. It is, effectively, magic x-ray
              // vision. We are legally required to remind you that neither
              // the x-ray nor the kinetic energy is real. It works anyway.
              "magic-x-ray": false,

              // How far around a detector-holder the x-ray sweeps, in chunks.
              "x-ray-radius-chunks": 16,

              // Shared server-wide read allowance per pointer interval.
              // Work is spread across ticks and fairly rotated among all
              // holders; it is not multiplied by player count or hands.
              "x-ray-reads-per-cycle": 32,

              // How often (in seconds) the spawner index is saved to disk.
              // It also saves on server stop, like a responsible adult.
              "save-interval-seconds": 300
            }
            """;
    }
}
