/*
 * Collects detector recipes from five inputs: an embedded JSON catalogue, mod entrypoints, direct
 * API calls, datapack resources and a user JSON file. Each of the four recipe sources (entrypoints
 * feed the API source) has its own map keyed by the recipe's itemsKey(). Every change to a source
 * ends in rebuild(), which layers the maps in fixed order, strips keys marked for removal and
 * publishes the result by swapping the volatile effective map. The loaders and rebuild() are
 * synchronized on the registry, while all(), active(), byEntity() and entityIds() only read the
 * published snapshot and take no lock. Recipe parsing for every source goes through parseEntry(),
 * which logs a recipe that fails and drops it instead of aborting its source.
 */
package com.obverix.detect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.obverix.SkeConfig;
import com.obverix.SkeMod;
import com.obverix.api.SkeApi;
import com.obverix.api.SkeEntrypoint;
import com.obverix.storage.SkeStorage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Items;

/**
 * All detector recipes, merged from four sources:
 *
 *   • the built-in catalogue shipped inside the mod;
 *   • recipes registered from code via the SKE API;
 *   • data/&lt;ns&gt;/ske_detectors/*.json in datapacks — server-wide;
 *   • config/ske/detectors.json — starts with documented examples;
 *     edit to taste (SKE only writes it when it is missing).
 *
 * Each entry is { "item": "...", "entity": "...", ... } or with
 * "items": [ ... ] for combo recipes (base + all listed items).
 */
public final class DetectorRegistry {

    /**
     * Upper bound passed to SkeStorage.read for the user file: 16777216 = 16 × 1024 × 1024 bytes,
     * that is 16 MiB.
     */
    private static final long MAX_DETECTOR_CONFIG_BYTES = 16777216L;

    /** Built-in recipes shipped inside the mod. */
    private final Map<String, Detector> fromBuiltin = new LinkedHashMap<>();
    /** Recipes registered from code via the SKE API (beat built-ins). */
    private final Map<String, Detector> fromApi = new LinkedHashMap<>();
    /**
     * Recipes from datapack files under ske_detectors, cleared and refilled on every datapack
     * reload.
     */
    private final Map<String, Detector> fromDatapack = new LinkedHashMap<>();
    /**
     * Entries from config/ske/detectors.json without a true "remove" flag; the highest precedence
     * in rebuild().
     */
    private final Map<String, Detector> fromConfig = new LinkedHashMap<>();
    /**
     * itemsKey() values of config entries with "remove": true; rebuild() deletes these keys after
     * all four sources are layered, so a removal also hides an API, datapack or same-file config
     * recipe with that key.
     */
    private final Set<String> removals = new HashSet<>();
    /** Lookup precedence: built-in < API < datapack < config. */
    private volatile Map<String, Detector> effective = Map.of();

    /**
     * Returns the values view of the current snapshot, blacklisted or unresolvable recipes
     * included; rebuild() replaces the map rather than editing it, so a returned collection keeps
     * showing the snapshot it came from.
     */
    public Collection<Detector> all() {
        return effective.values();
    }

    /** Recipes that are actually usable (known, non-blacklisted entity + resolvable items). */
    public List<Detector> active() {
        // Builds a fresh list on each call, in the effective map's insertion order.
        List<Detector> out = new ArrayList<>();
        for (Detector d : effective.values()) {
            // A recipe is skipped when its entity id string is in the config blacklist or the id
            // is not registered, e.g. a mob from a mod that is not loaded.
            if (SkeMod.config().entityBlacklist.contains(d.entity().toString())
                    || !BuiltInRegistries.ENTITY_TYPE.containsKey(d.entity())) {
                continue;
            }
            // more-mob-heads: drop recipes hunt the mob's named head.
            Detector use = SkeMod.config().moreMobHeads && d.drop()
                    ? toHeadRecipe(d) : d;
            // The item check runs on the recipe actually returned, so after head conversion only
            // minecraft:player_head is checked.
            boolean itemsResolve = true;
            for (Identifier item : use.items()) {
                // The item registry hands back Items.AIR for an unknown id, so AIR marks an item
                // no loaded mod provides; one unresolved item in a combo recipe rejects the whole
                // recipe.
                if (BuiltInRegistries.ITEM.getValue(item) == Items.AIR) {
                    itemsResolve = false;
                    break;
                }
            }
            if (itemsResolve) {
                out.add(use);
            }
        }
        return out;
    }

    /**
     * Derive the head recipe of a drop recipe: attuned by a player head
     * named after the mob, hunting the same mob.
     */
    private static Detector toHeadRecipe(Detector d) {
        // Entities whose path contains "nautilus" (nautilus, zombie_nautilus) get " Shell", every
        // other entity " Head"; e.g. minecraft:blaze gives prettify("blaze") + " Head".
        String suffix = d.entity().getPath().contains("nautilus") ? " Shell" : " Head";
        String headName = Detector.prettify(d.entity().getPath()) + suffix;
        // The new recipe keeps entity, name, lore, color, glint and mode, replaces the items with
        // a single player head, takes the derived name as its head-name and keeps drop set to
        // true.
        return new Detector(
                List.of(Identifier.fromNamespaceAndPath("minecraft", "player_head")),
                d.entity(), d.name(), d.lore(), d.color(), d.glint(),
                headName, d.mode(), true);
    }

    /**
     * Linear scan comparing the full namespaced id, e.g. "minecraft:creeper"; when several recipes
     * hunt the same mob (gunpowder and creeper_head both do) the first in effective order wins.
     * Returns null when none match, and skips the blacklist and registry checks that active()
     * applies.
     */
    public Detector byEntity(String entityId) {
        for (Detector d : effective.values()) {
            if (d.entity().toString().equals(entityId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * One id per effective recipe, so duplicates appear: with the built-in catalogue alone,
     * minecraft:creeper and minecraft:piglin each appear twice.
     */
    public List<String> entityIds() {
        List<String> out = new ArrayList<>();
        for (Detector d : effective.values()) {
            out.add(d.entity().toString());
        }
        return out;
    }

    /**
     * An API recipe replaces an earlier one with the same itemsKey() and is published at once;
     * datapack or config entries with that key still take precedence in rebuild().
     */
    public synchronized void registerFromApi(Detector d) {
        fromApi.put(d.itemsKey(), d);
        rebuild();
    }

    /**
     * Every caller already holds the registry lock, and the method is itself synchronized. Each
     * putAll overwrites earlier sources on key collisions, so a config recipe with the same key as
     * a built-in replaces it. LinkedHashMap keeps the position of a key's first insertion, so an
     * overridden built-in keeps its catalogue slot.
     */
    private synchronized void rebuild() {
        Map<String, Detector> merged = new LinkedHashMap<>();
        merged.putAll(fromBuiltin);
        merged.putAll(fromApi);
        merged.putAll(fromDatapack);
        merged.putAll(fromConfig);
        // Removals are applied last, so they win over every source, config entries from the same
        // file included.
        merged.keySet().removeAll(removals);
        // A single volatile write of a fully built map: lock-free readers see either the old set
        // or the new one, never a half-merged map.
        effective = merged;
    }

    /**
     * Looks up the "ske" entrypoints of type SkeEntrypoint from all mods and lets each register
     * detectors through an SkeApi bound to this registry.
     */
    public void invokeEntrypoints() {
        for (EntrypointContainer<SkeEntrypoint> container
                : FabricLoader.getInstance().getEntrypointContainers("ske", SkeEntrypoint.class)) {
            // Catching Throwable stops one failing mod from preventing the remaining entrypoints
            // from running; the failure is logged with the providing mod's id.
            try {
                container.getEntrypoint().registerDetectors(new SkeApi(this));
            } catch (Throwable t) {
                SkeMod.LOG.error("SKE entrypoint of mod '{}' failed",
                        container.getProvider().getMetadata().getId(), t);
            }
        }
    }

    /** Load the built-in catalogue, (re)create the file if missing and load the user's entries. */
    public synchronized void loadConfigFile() {
        // Built-in first: the catalogue shipped inside the mod.
        fromBuiltin.clear();
        // The catalogue text holds // comments, which only a lenient reader accepts.
        try (JsonReader reader = new JsonReader(new StringReader(BUILTIN_CATALOGUE))) {
            reader.setStrictness(Strictness.LENIENT);
            // The whole catalogue is parsed before the loop starts, so a syntax error leaves
            // fromBuiltin empty. A non-object element throws inside the loop and keeps only the
            // entries parsed before it.
            for (JsonElement el : JsonParser.parseReader(reader).getAsJsonArray()) {
                // The source label appears in parseEntry()'s log line for a bad entry; within the
                // catalogue a repeated key keeps the later entry.
                Detector d = parseEntry(el.getAsJsonObject(), "built-in catalogue");
                if (d != null) {
                    fromBuiltin.put(d.itemsKey(), d);
                }
            }
        } catch (Exception e) {
            // Only the exception's text is logged, not its stack trace.
            SkeMod.LOG.error("Built-in catalogue failed to parse — this is a bug ({})", e.toString());
        }

        // The user file lives in the directory given by SkeConfig.configDir().
        Path file = SkeConfig.configDir().resolve("detectors.json");
        // Only seed a default when neither the file nor its backup exists.
        if (!Files.exists(file) && !Files.exists(SkeStorage.backupFile(file))) {
            // Fresh file: seed the user section with documented examples.
            writeDefault(file);
        }
        // Both config maps are cleared before reading. If the read then fails, the previous load's
        // overrides and removals are gone and rebuild() falls back to the other sources.
        fromConfig.clear();
        removals.clear();
        try {
            // SkeStorage.read gets the byte limit and a parser callback. The callback parses
            // leniently, so the // header written by writeDefault() is accepted, and
            // getAsJsonArray() throws for a root that is not an array.
            JsonArray array = SkeStorage.read(file, MAX_DETECTOR_CONFIG_BYTES,
                    text -> {
                        try (JsonReader reader = new JsonReader(new StringReader(text))) {
                            reader.setStrictness(Strictness.LENIENT);
                            return JsonParser.parseReader(reader).getAsJsonArray();
                        }
                    });
            for (JsonElement el : array) {
                // A non-object element throws here and ends the loop; entries already added stay.
                JsonObject o = el.getAsJsonObject();
                // An entry whose "remove" is false is handled as a normal recipe.
                if (o.has("remove") && o.get("remove").getAsBoolean()) {
                    // stripRemove() fills in an entity when none is given so that parseEntry()
                    // accepts the object; only the resulting itemsKey() is kept.
                    Detector key = parseEntry(stripRemove(o), "config/ske/detectors.json");
                    if (key != null) {
                        removals.add(key.itemsKey());
                    }
                    // Skipping on keeps a removal entry from also becoming a recipe.
                    continue;
                }
                Detector d = parseEntry(o, "config/ske/detectors.json");
                if (d != null) {
                    fromConfig.put(d.itemsKey(), d);
                }
            }
        } catch (Exception e) {
            // Logs the exception text only; recipes parsed before the failure remain in fromConfig
            // and are published by the rebuild below.
            SkeMod.LOG.error("Could not read config/ske/detectors.json ({})", e.toString());
        }
        // Runs even after a read failure, so the effective map reflects the cleared config.
        rebuild();
    }

    /** {"remove": true,...} → the same object minus the flag,
     *  so parseEntry yields the recipe key to delete. */
    private static JsonObject stripRemove(JsonObject o) {
        // Works on a deep copy, so the caller's object keeps its "remove" flag.
        JsonObject copy = o.deepCopy();
        copy.remove("remove");
        // parseEntry() fails without an "entity", so one is added only when absent; an entity
        // given in the removal entry is kept and must still parse.
        if (!copy.has("entity")) {
            copy.addProperty("entity", "minecraft:pig"); // placeholder
        }
        return copy;
    }

    /** Datapack data feed: data/&lt;ns&gt;/ske_detectors/*.json */
    public static void registerDatapackListener(DetectorRegistry registry) {
        // Registers one listener under the id ske:detectors for server data reloads.
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
                Identifier.fromNamespaceAndPath("ske", "detectors"),
                new SimpleReloadListener<Map<Identifier, Resource>>() {
                    @Override
                    protected Map<Identifier, Resource> prepare(PreparableReloadListener.SharedState state) {
                        // Gathers every resource under ske_detectors in all namespaces whose path
                        // ends in .json; the resulting map is handed on to apply().
                        return state.resourceManager().listResources(
                                "ske_detectors",
                                id -> id.getPath().endsWith(".json"));
                    }

                    @Override
                    protected void apply(Map<Identifier, Resource> resources,
                                         PreparableReloadListener.SharedState state) {
                        // Replaces all datapack recipes with those found in this reload.
                        registry.reloadDatapackEntries(resources);
                    }
                });
    }

    /**
     * Synchronized like loadConfigFile() and registerFromApi(), so the loaders never interleave
     * their clears and rebuilds.
     */
    private synchronized void reloadDatapackEntries(Map<Identifier, Resource> found) {
        // Clearing first means a datapack dropped at reload loses its recipes.
        fromDatapack.clear();
        for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
            // Each file is read as UTF-8 and closed by try-with-resources; a failure in one file
            // is logged and the loop moves on to the next.
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    entry.getValue().open(), StandardCharsets.UTF_8))) {
                reader.setStrictness(Strictness.LENIENT);
                JsonElement root = JsonParser.parseReader(reader);
                // An array root is used as is, an object root is wrapped into a one-element array,
                // and any other root (a bare string or number) yields no entries.
                JsonArray entries = root.isJsonArray()
                        ? root.getAsJsonArray() : new JsonArray();
                if (root.isJsonObject()) {
                    entries.add(root); // single-recipe file convenience
                }
                for (JsonElement el : entries) {
                    // Entries of a file before a bad element stay in fromDatapack; when two
                    // entries share a key, the one processed later wins.
                    Detector d = parseEntry(el.getAsJsonObject(), entry.getKey().toString());
                    if (d != null) {
                        fromDatapack.put(d.itemsKey(), d);
                    }
                }
            } catch (Exception e) {
                SkeMod.LOG.error("Bad SKE detector file {} ({})", entry.getKey(), e.toString());
            }
        }
        rebuild();
        // Counts recipes after key collisions, so two files defining the same items count once.
        if (!fromDatapack.isEmpty()) {
            SkeMod.LOG.info("Loaded {} detector(s) from datapacks", fromDatapack.size());
        }
    }

    /**
     * Parse one recipe object. Never throws: a malformed entry is
     * skipped with a clear log line.
     */
    private static Detector parseEntry(JsonObject o, String source) {
        // Everything runs in one try, so any failure yields null and names the source in the log.
        try {
            List<Identifier> items = new ArrayList<>();
            // "items" wins when both keys are present, and "item" is then ignored.
            if (o.has("items")) {
                for (JsonElement el : o.getAsJsonArray("items")) {
                    items.add(Identifier.parse(el.getAsString()));
                }
            } else {
                // With neither key, o.get returns null and the call throws, which the catch turns
                // into a skipped entry.
                items.add(Identifier.parse(o.get("item").getAsString()));
            }
            // Only reachable for "items": [], since the single-item branch always adds exactly
            // one.
            if (items.isEmpty()) {
                throw new IllegalArgumentException("no attuning items");
            }
            // A missing entity throws the same way; a bare path such as "zombie" parses into the
            // minecraft namespace.
            Identifier entity = Identifier.parse(o.get("entity").getAsString());
            String name = o.has("name") ? o.get("name").getAsString() : null;
            String lore = o.has("lore") ? o.get("lore").getAsString() : null;
            String color = o.has("color") ? o.get("color").getAsString() : null;
            // Glint defaults to true, and only an explicit false turns it off.
            boolean glint = !o.has("glint") || o.get("glint").getAsBoolean();
            String headName = o.has("head-name") ? o.get("head-name").getAsString() : null;
            // An absent mode passes null to Detector.Mode.parse.
            Detector.Mode mode = Detector.Mode.parse(
                    o.has("mode") ? o.get("mode").getAsString() : null);
            // Drop defaults to false.
            boolean drop = o.has("drop") && o.get("drop").getAsBoolean();
            // List.copyOf gives the Detector an unmodifiable item list independent of the local
            // one.
            return new Detector(List.copyOf(items), entity, name, lore, color, glint,
                    headName, mode, drop);
        } catch (Exception e) {
            SkeMod.LOG.error("Skipping bad detector entry in {} ({})", source, e.toString());
            return null;
        }
    }

    /**
     * Built-in recipes as lenient JSON with // section comments, in the same schema as the user
     * file; combo entries list two items under "items". Entries marked "drop" are the ones
     * active() turns into head recipes when more-mob-heads is on.
     */
    private static final String BUILTIN_CATALOGUE = """
[
  // ---- The classics: spawner mobs ----
  { "item": "minecraft:zombie_head", "entity": "minecraft:zombie",
    "color": "green", "lore": "The head still shuffles home." },
  { "item": "minecraft:skeleton_skull", "entity": "minecraft:skeleton",
    "color": "white", "lore": "Points toward its former coworkers." },
  { "item": "minecraft:spider_eye", "entity": "minecraft:spider", "drop": true,
    "color": "red", "lore": "The eye twitches when you're close." },
  { "item": "minecraft:fermented_spider_eye", "entity": "minecraft:cave_spider", "drop": true,
    "color": "dark_green", "lore": "Smells faintly of abandoned mineshaft." },
  { "item": "minecraft:blaze_rod", "entity": "minecraft:blaze", "drop": true,
    "color": "gold", "lore": "Reads warm. Getting warmer." },
  { "item": "minecraft:cracked_stone_bricks", "entity": "minecraft:silverfish", "drop": true,
    "color": "gray", "lore": "It knows which block is lying to you." },

  // ---- Hostile mobs ----
  { "item": "minecraft:gunpowder", "entity": "minecraft:creeper", "drop": true,
    "color": "green", "lore": "Reads as creeper. The ghast may file a complaint." },
  { "item": "minecraft:creeper_head", "entity": "minecraft:creeper",
    "color": "green", "lore": "That'sss a lovely compasss you have there." },
  { "item": "minecraft:ghast_tear", "entity": "minecraft:ghast", "drop": true,
    "lore": "It cries when you're near." },
  { "item": "minecraft:dried_ghast", "entity": "minecraft:happy_ghast", "drop": true,
    "lore": "Hydrate one and it follows you forever." },
  { "item": "minecraft:glass_bottle", "entity": "minecraft:witch", "drop": true,
    "color": "dark_purple", "lore": "She wants her empties back." },
  { "item": "minecraft:sand", "entity": "minecraft:husk", "drop": true,
    "color": "yellow", "lore": "It's full of sand. All of it is." },
  { "item": "minecraft:golden_apple", "entity": "minecraft:zombie_villager", "drop": true,
    "color": "gold", "lore": "Finds the ones that can still be saved." },
  { "item": "minecraft:rotten_flesh", "entity": "minecraft:zoglin", "drop": true,
    "lore": "Something in the nether went badly wrong." },
  { "item": "minecraft:copper_ingot", "entity": "minecraft:drowned", "drop": true,
    "lore": "It hums a waterlogged tune." },
  { "item": "minecraft:tipped_arrow", "entity": "minecraft:stray", "drop": true,
    "color": "aqua", "lore": "Any tipped arrow works. The stray isn't picky either." },
  { "item": "minecraft:red_mushroom", "entity": "minecraft:bogged", "drop": true,
    "color": "dark_green", "lore": "Shear the skeleton. Ask questions later." },
  { "item": "minecraft:wither_skeleton_skull", "entity": "minecraft:wither_skeleton",
    "color": "dark_gray", "lore": "Three of these would be a terrible idea." },
  { "item": "minecraft:nether_star", "entity": "minecraft:wither", "drop": true,
    "color": "white", "lore": "If this one beeps, run." },
  { "item": "minecraft:dragon_head", "entity": "minecraft:ender_dragon",
    "color": "dark_purple", "lore": "You already know where she is." },
  { "item": "minecraft:ender_pearl", "entity": "minecraft:enderman", "drop": true,
    "color": "dark_purple", "lore": "Do not make eye contact with the needle." },
  { "item": "minecraft:ender_eye", "entity": "minecraft:endermite", "drop": true,
    "color": "dark_purple", "lore": "Smells like pearls. Bites like regret." },
  { "item": "minecraft:shulker_shell", "entity": "minecraft:shulker", "drop": true,
    "color": "light_purple", "lore": "Points at boxes that point back." },
  { "item": "minecraft:phantom_membrane", "entity": "minecraft:phantom", "drop": true,
    "lore": "Sleep well. It doesn't." },
  { "item": "minecraft:slime_ball", "entity": "minecraft:slime", "drop": true,
    "color": "green", "lore": "The needle wobbles. Thematically." },
  { "item": "minecraft:magma_cream", "entity": "minecraft:magma_cube", "drop": true,
    "color": "gold", "lore": "Like a slime, but with ambition." },
  { "item": "minecraft:gold_ingot", "entity": "minecraft:piglin", "drop": true,
    "color": "gold", "lore": "It can smell a bargain." },
  { "item": "minecraft:piglin_head", "entity": "minecraft:piglin",
    "color": "gold", "lore": "It can smell a bargain." },
  { "item": "minecraft:golden_axe", "entity": "minecraft:piglin_brute", "drop": true,
    "color": "gold", "lore": "He wants his axe back. Urgently." },
  { "item": "minecraft:gold_nugget", "entity": "minecraft:zombified_piglin", "drop": true,
    "color": "gold", "lore": "Hold the grudge gently." },
  { "item": "minecraft:crimson_fungus", "entity": "minecraft:hoglin", "drop": true,
    "color": "red", "lore": "Dinner bell included." },
  { "item": "minecraft:warped_fungus", "entity": "minecraft:strider", "drop": true,
    "color": "aqua", "lore": "No stick required." },
  { "item": "minecraft:prismarine_shard", "entity": "minecraft:guardian", "drop": true,
    "color": "aqua", "lore": "It stares back through the needle." },
  { "item": "minecraft:wet_sponge", "entity": "minecraft:elder_guardian", "drop": true,
    "color": "yellow", "lore": "Mining fatigue sold separately." },
  { "item": "minecraft:sculk_catalyst", "entity": "minecraft:warden", "drop": true,
    "color": "dark_aqua", "lore": "Whatever you do, craft it quietly." },
  { "item": "minecraft:breeze_rod", "entity": "minecraft:breeze", "drop": true,
    "color": "aqua", "lore": "Points into the wind." },
  { "item": "minecraft:resin_clump", "entity": "minecraft:creaking", "drop": true,
    "color": "gold", "lore": "Only moves when you're not looking." },
  { "item": "minecraft:totem_of_undying", "entity": "minecraft:evoker", "drop": true,
    "color": "gold", "lore": "He'd like it back. Wouldn't we all." },
  { "item": "minecraft:iron_axe", "entity": "minecraft:vindicator", "drop": true,
    "lore": "It whispers: Johnny." },
  { "item": "minecraft:iron_sword", "entity": "minecraft:vex", "drop": true,
    "lore": "Tiny sword. Tiny menace." },
  { "item": "minecraft:crossbow", "entity": "minecraft:pillager", "drop": true,
    "lore": "Points at people who point back." },
  { "item": "minecraft:saddle", "entity": "minecraft:ravager", "drop": true,
    "lore": "Something enormous wore this." },
  { "item": "minecraft:dead_bush", "entity": "minecraft:parched", "drop": true,
    "color": "yellow", "lore": "Hydrate responsibly." },

  // ---- Combo recipes (base + BOTH items) ----
  // These count as drop recipes too: with more-mob-heads on,
  // they become their mob's named-head recipe instead.
  { "items": ["minecraft:bone", "minecraft:skeleton_skull"], "entity": "minecraft:skeleton_horse", "drop": true,
    "color": "white", "lore": "Some assembly was required." },
  { "items": ["minecraft:saddle", "minecraft:zombie_head"], "entity": "minecraft:zombie_horse", "drop": true,
    "color": "green", "lore": "It was cheaper than a living one." },
  { "items": ["minecraft:nautilus_shell", "minecraft:rotten_flesh"], "entity": "minecraft:zombie_nautilus", "drop": true,
    "color": "dark_green", "lore": "The spiral unwinds a little more each day." },
  { "items": ["minecraft:cactus", "minecraft:sand"], "entity": "minecraft:camel_husk", "drop": true,
    "color": "yellow", "lore": "Two humps. No pulse." },
  { "items": ["minecraft:oak_log", "minecraft:bucket"], "entity": "minecraft:sulfur_cube", "drop": true,
    "color": "yellow", "lore": "Smells like rotten eggs and opportunity." },

  // ---- Passive & neutral mobs ----
  { "item": "minecraft:feather", "entity": "minecraft:chicken", "drop": true,
    "lore": "Free-range detection." },
  { "item": "minecraft:leather", "entity": "minecraft:cow", "drop": true,
    "lore": "The herd remembers." },
  { "item": "minecraft:porkchop", "entity": "minecraft:pig", "drop": true,
    "color": "light_purple", "lore": "Conflict of interest, honestly." },
  { "item": "minecraft:shears", "entity": "minecraft:sheep", "drop": true,
    "lore": "The sheep have learned to fear the needle." },
  { "item": "minecraft:mushroom_stew", "entity": "minecraft:mooshroom", "drop": true,
    "color": "red", "lore": "Soup-seeking technology." },
  { "item": "minecraft:bone", "entity": "minecraft:wolf", "drop": true,
    "lore": "It points. Good needle. Good needle." },
  { "item": "minecraft:string", "entity": "minecraft:cat", "drop": true,
    "lore": "The needle bats at nothing." },
  { "item": "minecraft:cocoa_beans", "entity": "minecraft:ocelot", "drop": true,
    "color": "gold", "lore": "Trust takes time. This takes cocoa." },
  { "item": "minecraft:cookie", "entity": "minecraft:parrot", "drop": true,
    "color": "red", "lore": "For crafting. NEVER feed it." },
  { "item": "minecraft:sweet_berries", "entity": "minecraft:fox", "drop": true,
    "color": "gold", "lore": "What does the needle say?" },
  { "item": "minecraft:bamboo", "entity": "minecraft:panda", "drop": true,
    "color": "green", "lore": "Detects naps in progress." },
  { "item": "minecraft:snowball", "entity": "minecraft:polar_bear", "drop": true,
    "color": "white", "lore": "Keep the needle away from the cubs." },
  { "item": "minecraft:honeycomb", "entity": "minecraft:bee", "drop": true,
    "color": "yellow", "lore": "Follows the buzz." },
  { "item": "minecraft:rabbit_foot", "entity": "minecraft:rabbit", "drop": true,
    "lore": "Lucky for you. Less so for the rabbit." },
  { "item": "minecraft:turtle_scute", "entity": "minecraft:turtle", "drop": true,
    "color": "green", "lore": "Slow signal. Steady signal." },
  { "item": "minecraft:heart_of_the_sea", "entity": "minecraft:dolphin", "drop": true,
    "color": "aqua", "lore": "It knows where the treasure is. It's the dolphin." },
  { "item": "minecraft:ink_sac", "entity": "minecraft:squid", "drop": true,
    "lore": "Results may smudge." },
  { "item": "minecraft:glow_ink_sac", "entity": "minecraft:glow_squid", "drop": true,
    "color": "aqua", "lore": "Results may smudge, beautifully." },
  { "item": "minecraft:tropical_fish_bucket", "entity": "minecraft:axolotl", "drop": true,
    "color": "light_purple", "lore": "Bribery-based tracking." },
  { "item": "minecraft:cod", "entity": "minecraft:cod", "drop": true,
    "lore": "It takes one to find one." },
  { "item": "minecraft:salmon", "entity": "minecraft:salmon", "drop": true,
    "lore": "Swims upstream. The needle just points." },
  { "item": "minecraft:tropical_fish", "entity": "minecraft:tropical_fish", "drop": true,
    "lore": "Fashion-forward sonar." },
  { "item": "minecraft:pufferfish", "entity": "minecraft:pufferfish", "drop": true,
    "color": "yellow", "lore": "Handle the readings with gloves." },
  { "item": "minecraft:nautilus_shell", "entity": "minecraft:nautilus", "drop": true,
    "color": "aqua", "lore": "The spiral knows the way home." },
  { "item": "minecraft:goat_horn", "entity": "minecraft:goat", "drop": true,
    "lore": "Warning: target may initiate contact." },
  { "item": "minecraft:torchflower_seeds", "entity": "minecraft:sniffer", "drop": true,
    "color": "red", "lore": "It sniffs. We point. Teamwork." },
  { "item": "minecraft:armadillo_scute", "entity": "minecraft:armadillo", "drop": true,
    "color": "red", "lore": "Rolls toward safety. We follow." },
  { "item": "minecraft:cactus", "entity": "minecraft:camel", "drop": true,
    "color": "green", "lore": "Snack-guided navigation." },
  { "item": "minecraft:lily_pad", "entity": "minecraft:frog", "drop": true,
    "color": "green", "lore": "Tracks hops per minute." },
  { "item": "minecraft:amethyst_shard", "entity": "minecraft:allay", "drop": true,
    "color": "light_purple", "lore": "It hears the needle singing." },
  { "item": "minecraft:emerald", "entity": "minecraft:villager", "drop": true,
    "color": "green", "lore": "Hmm." },
  { "item": "minecraft:iron_horse_armor", "entity": "minecraft:horse", "drop": true,
    "lore": "Fitted for one horse in particular." },
  { "item": "minecraft:chest", "entity": "minecraft:donkey", "drop": true,
    "lore": "Certified pack animal locator." },
  { "item": "minecraft:hay_block", "entity": "minecraft:llama", "drop": true,
    "color": "yellow", "lore": "Caravan fuel. Spit hazard." },
  { "item": "minecraft:lead", "entity": "minecraft:wandering_trader", "drop": true,
    "color": "aqua", "lore": "He'd sell you this exact compass for five emeralds." },
  { "item": "minecraft:iron_ingot", "entity": "minecraft:iron_golem", "drop": true,
    "lore": "Do not anger the search result." },
  { "item": "minecraft:copper_block", "entity": "minecraft:copper_golem", "drop": true,
    "color": "gold", "lore": "Oxidizes with worry when you're lost." },
  { "item": "minecraft:carved_pumpkin", "entity": "minecraft:snow_golem", "drop": true,
    "color": "white", "lore": "Head sold separately. Wait, no, included." }
]
""";

    /**
     * Writes the seeded user file: a // documentation header followed by an empty array, so a
     * fresh file adds no recipes until the user edits it.
     */
    private static void writeDefault(Path file) {
        String text = """
// ================================================================
//  Spawner Kinetic Energy — YOUR detector overrides
//
//  The full built-in catalogue (75+ mobs) lives inside the mod
//  and updates itself with each release — it is NOT in this
//  file, and this file never goes stale. Entries here ADD to
//  the catalogue or OVERRIDE a built-in that uses the same
//  item(s). See /ske list for everything currently craftable.
//
//  Fields per entry:
//    "item"    (required*) the part that attunes the detector
//    "items"   (*or this) a LIST of parts — a combo recipe
//    "entity"  (required) the mob it will hunt
//    "name"    (optional) item name; default "SKE <Mob>"
//    "color"   (optional) name color; any vanilla color name
//    "lore"    (optional) flavor line shown on the item
//    "glint"   (optional) enchanted shimmer, default true
//    "mode"    (optional) "auto" (default): nearest spawner,
//              falling back to a living mob if none is known.
//              "spawner": spawners only. "entity": mobs only.
//    "drop"    (optional) marks a mob-drop recipe: converts to
//              the mob's named-head recipe when config.json
//              says "more-mob-heads": true.
//    "head-name" (optional) match a player head by display name
//    "remove"  set true (with "item"/"items") to DELETE the
//              built-in recipe that uses those items.
//
//  Examples (uncomment to use):
//  { "item": "somemod:troll_tusk", "entity": "somemod:troll",
//    "lore": "It points. It judges." },
//  { "item": "minecraft:name_tag", "entity": "minecraft:player",
//    "name": "Manhunt Compass", "mode": "entity" },
//  { "item": "minecraft:emerald", "remove": true },
// ================================================================
[
]
""";
        try {
            // An IOException is logged and not rethrown, so loadConfigFile() still goes on to read
            // the file.
            SkeStorage.writeTextNow(file, text);
        } catch (IOException e) {
            SkeMod.LOG.error("Could not write default detectors.json", e);
        }
    }
}
