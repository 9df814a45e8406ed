/*
 * Starts one server for the whole class, with two API entrypoints and an early datapack, and
 * checks how detectors from the built-in set, entrypoints, datapacks and config/ske/detectors.json
 * combine into the active set that SkeMod.detectors() reports. start() records the startup log,
 * the active map and one recipe lookup into static fields before any test reloads anything. Tests
 * then rewrite detectors.json or config.json and call reloadResources before they read the
 * detectors. Every test shares the one server and directory, so most tests write the whole
 * detectors.json themselves, and withConfig puts config.json back when it finishes.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obverix.api.SkeEntrypoint;
import com.obverix.detect.Detector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.item.crafting.CraftingInput;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Jobs 3, 4 and 19: detector sources, the API entrypoint, reload, and their rules. */
class DetectorSourcesTest {
    /**
     * Temporary game directory. The config/ske and world/datapacks folders under it are edited by
     * tests and read again on every reloadResources.
     */
    private static Path dir;
    private static MinecraftServer server;
    /**
     * Everything logged while the server started, kept so the entrypoint failure line can still be
     * checked after start() returns.
     */
    private static String startLog;
    /**
     * Snapshot of the active detectors taken right after startup, before any test reloads, so the
     * early datapack's detector is checked as it was loaded at start.
     */
    private static Map<String, String> activeAtStart;
    /**
     * Whether echo shard, blaze rod and gold ingot in a 3 by 1 grid matched a recipe at startup,
     * which shows the early datapack's detector received its recipe.
     */
    private static boolean craftableAtStart;

    /**
     * Mods are added before Host.start because their ske entrypoints run during startup, in the
     * order they were added.
     */
    @BeforeAll
    static void start() throws Throwable {
        dir = Files.createTempDirectory("ske-sources");
        // The failing mod runs first, so the other shows that entrypoints go on after it.
        FabricLoader.getInstance().addMod("brokenmod", "ske", (SkeEntrypoint) api -> {
            // Registered before the throw. apiEntrypointsRegister... expects minecraft:lead ->
            // minecraft:llama to remain active.
            api.registerDetector(id("lead"), id("llama"));
            throw new IllegalStateException("broken");
        });
        FabricLoader.getInstance().addMod("testmod", "ske", (SkeEntrypoint) api -> {
            // Two-argument form with item and mob only. The test reads its derived display name as
            // "SKE Parrot".
            api.registerDetector(id("feather"), id("parrot"));
            // Five-argument form that also sets the name, lore and colour.
            api.registerDetector(id("cookie"), id("ocelot"), "Cat Nip", "Purrs.", "gold");
            // Full form with two items. The test finds it under
            // "minecraft:stone+minecraft:string|spider head": items sorted and joined by '+', then
            // the lower-cased name after '|'. The padded " Entity " still reads back as
            // Mode.ENTITY.
            api.registerDetector(List.of(id("string"), id("stone")), id("spider"),
                    null, null, null, false, "Spider Head", " Entity ", true);
            // The fallback for minecraft:bone once the datapack entry that maps bone to stray is
            // deleted.
            api.registerDetector(id("bone"), id("skeleton"));
            // An API detector that sourcesMerge... removes through detectors.json, to show that
            // removals reach API entries.
            api.registerDetector(id("goat_horn"), id("sheep"));
        });
        // A datapack already in the world is loaded at the start, before SKE injects its recipes.
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/early/data/test/ske_detectors"));
        Files.writeString(pack.resolve("blaze.json"), """
                { "items": ["blaze_rod", "gold_ingot"], "entity": "blaze", "name": "Blaze Finder" }""");
        // Host.start runs inside log so that the failure printed during startup is captured.
        startLog = log(() -> server = Host.start(dir));
        activeAtStart = active();
        // Shapeless-style lookup in a 3 wide, 1 high grid: echo shard followed by the datapack's
        // two items.
        craftableAtStart = server.getRecipeManager().getRecipeFor(CraftingInput.of(3, 1, List.of(
                Host.stack("echo_shard"), Host.stack("blaze_rod"), Host.stack("gold_ingot"))), server.overworld()).isPresent();
    }

    /**
     * Identifier.parse with no namespace gives minecraft:, so id("lead") is minecraft:lead.
     */
    private static Identifier id(String id) {
        return Identifier.parse(id);
    }

    /** What SKE logs (slf4j-simple, to System.err) while the action runs. */
    private static String log(Executable action) throws Throwable {
        // The real stream is kept so that finally can restore it even if the action throws.
        // Otherwise all later output would go into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush on and UTF-8, matching the charset toString decodes with below.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void write(String name, String text) throws Exception {
        // Files.writeString creates no parent folders, so config/ske must already exist under dir
        // when this runs.
        Files.writeString(dir.resolve("config/ske/" + name), text);
    }

    /** Active detectors: item key -> hunted mob. */
    private static Map<String, String> active() {
        // The merge function (a, b) -> a keeps the first detector when two active ones share an
        // item key, instead of toMap throwing IllegalStateException.
        return SkeMod.detectors().active().stream().collect(Collectors.toMap(Detector::itemsKey,
                d -> d.entity().toString(), (a, b) -> a));
    }

    private static Detector find(String key) {
        // Returns null when no active detector has this key. A test that calls a method on the
        // result then fails with a NullPointerException rather than an assertion message.
        return SkeMod.detectors().active().stream().filter(d -> d.itemsKey().equals(key)).findFirst().orElse(null);
    }

    /** Reloads with these config.json options, runs the check, then restores the defaults. */
    private static void withConfig(String options, Executable check) throws Throwable {
        // The options are spliced into an object that already carries config-version 4, so they
        // must be JSON members with no trailing comma.
        write("config.json", "{ \"config-version\": 4, " + options + " }");
        try {
            server.reloadResources();
            check.execute();
        } finally {
            // Runs even if the check fails, so the shared server goes back to a default
            // config.json for the other tests.
            write("config.json", "{ \"config-version\": 4 }");
            server.reloadResources();
        }
    }

    @Test
    void apiEntrypointsRegisterThroughAllThreeFormsAndAFailureIsLogged() {
        // No name was given, so the display name is "SKE " followed by the mob's name.
        assertEquals("SKE Parrot", find("minecraft:feather").displayName());
        Detector named = find("minecraft:cookie");
        assertEquals(List.of("minecraft:ocelot", "Cat Nip", "Purrs.", "gold"),
                List.of(named.entity().toString(), named.name(), named.lore(), named.color()));
        Detector full = find("minecraft:stone+minecraft:string|spider head");
        assertEquals(List.of(Detector.Mode.ENTITY, false, true), List.of(full.mode(), full.glint(), full.drop()));
        // What the failing mod registered before it threw stays.
        assertEquals("minecraft:llama", active().get("minecraft:lead"));
        // The second argument makes a failure print the whole startup log.
        assertTrue(startLog.contains("SKE entrypoint of mod 'brokenmod' failed"), startLog);
    }

    @Test
    void sourcesMergeBuiltinApiDatapackConfigAndRemovals() throws Exception {
        // Key order follows sorting, not the file: the pack listed blaze_rod first, and blaze_rod
        // sorts before gold_ingot anyway.
        assertEquals("minecraft:blaze", activeAtStart.get("minecraft:blaze_rod+minecraft:gold_ingot"));
        assertTrue(craftableAtStart);
        // This second pack is added after startup, so it only counts from the next
        // reloadResources.
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/pack/data/test/ske_detectors"));
        // One file may hold an array. Its bone entry overrides the API's bone -> skeleton
        // detector.
        Files.writeString(pack.resolve("many.json"), """
                [ { "item": "bone", "entity": "stray" }, { "item": "leather", "entity": "horse" } ]""");
        // A file may also hold a single object.
        Files.writeString(pack.resolve("one.json"), "{ \"item\": \"hay_block\", \"entity\": \"goat\" }");
        // detectors.json may contain // comments. Its leather entry must beat the datapack's
        // leather -> horse, and "remove" entries drop detectors by item key.
        write("detectors.json", """
                [ // comments are allowed
                  { "item": "leather", "entity": "donkey" },
                  { "items": ["gold_nugget", "ghast_tear"], "entity": "ghast" },
                  { "item": "emerald", "remove": true }, { "item": "goat_horn", "remove": true } ]""");
        server.reloadResources();
        Map<String, String> active = active();
        assertEquals("minecraft:stray", active.get("minecraft:bone"));
        assertEquals("minecraft:goat", active.get("minecraft:hay_block"));
        assertEquals("minecraft:donkey", active.get("minecraft:leather"));
        assertEquals("minecraft:ghast", active.get("minecraft:ghast_tear+minecraft:gold_nugget"));
        // The entry sets no mode, so it reads back as AUTO.
        assertEquals(Detector.Mode.AUTO, find("minecraft:ghast_tear+minecraft:gold_nugget").mode());
        // Removals reach a built-in and an API recipe alike.
        assertFalse(active.containsKey("minecraft:emerald") || active.containsKey("minecraft:goat_horn"));

        // Deleting both pack files and reloading must undo their overrides: bone returns to the
        // API's skeleton, and hay_block to llama, which neither entrypoint nor any pack here
        // registers.
        Files.delete(pack.resolve("many.json"));
        Files.delete(pack.resolve("one.json"));
        server.reloadResources();
        assertEquals("minecraft:skeleton", active().get("minecraft:bone"));
        assertEquals("minecraft:llama", active().get("minecraft:hay_block"));
    }

    @Test
    void reloadShowsADetectorsJsonEditInSkeList() throws Exception {
        ServerPlayer player = Host.join(server, "Reloader", 0, 64, 0);
        // The config entry replaces the snowball detector by item key. The last assertion checks
        // that the "SKE Polar Bear" line is gone.
        write("detectors.json", "[ { \"item\": \"snowball\", \"entity\": \"stray\", \"name\": \"Frost Finder\" } ]");
        server.reloadResources();
        // Dispatched as the player, so the replies reach that player's sent packets, which
        // Host.messages reads as chat (overlay false).
        server.getCommands().getDispatcher().execute("ske list", player.createCommandSourceStack());
        List<String> listed = Host.messages(player, false);
        assertTrue(listed.contains("minecraft:snowball -> Frost Finder"), listed.toString());
        assertFalse(listed.contains("minecraft:snowball -> SKE Polar Bear"));
    }

    @Test
    void aFailedDatapackReloadLeavesTheConfigDetectorsAsTheyWere() throws Exception {
        Path broken = dir.resolve("world/datapacks/broken");
        // A server-data reload listener that throws while world/datapacks/broken exists, making
        // the whole reload fail.
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(id("test:broken"), (state, executor) -> {
            if (Files.exists(broken)) throw new IllegalStateException("broken pack");
        });
        // This edit must not be applied by the failing reload, so blaze_rod still maps to blaze
        // until a reload succeeds.
        write("detectors.json", "[ { \"item\": \"blaze_rod\", \"entity\": \"ghast\" } ]");
        Files.createDirectories(broken);
        try {
            server.reloadResources();
            assertEquals("minecraft:blaze", active().get("minecraft:blaze_rod"));
        } finally {
            // Removed in finally so the next reload can succeed even if the assertion failed.
            Files.delete(broken);
        }
        server.reloadResources();
        assertEquals("minecraft:ghast", active().get("minecraft:blaze_rod"));
    }

    @Test
    void badEntriesAreSkippedWithALogLineAndTheRestLoad() throws Throwable {
        // Three bad entries (unknown mode "sideways", no entity, empty items) and one good one,
        // whose mode "spawner" becomes SPAWNER.
        write("detectors.json", """
                [ { "item": "bucket", "entity": "cow", "mode": "sideways" }, { "item": "chest" },
                  { "items": [], "entity": "cow" },
                  { "items": ["bucket", "stone"], "entity": "cow", "mode": "spawner" } ]""");
        String log = log(server::reloadResources);
        // The bad minecraft:bucket entry adds nothing under that key. The only valid bucket entry
        // has the two-item key checked below.
        assertFalse(active().containsKey("minecraft:bucket"));
        // The skipped override leaves the built-in in place.
        assertEquals("minecraft:donkey", active().get("minecraft:chest"));
        assertEquals(Detector.Mode.SPAWNER, find("minecraft:bucket+minecraft:stone").mode());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of matches even when the log ends with the phrase. Three bad entries give 3 lines.
        assertEquals(3, log.split("Skipping bad detector entry in config/ske/detectors.json", -1).length - 1, log);
    }

    @Test
    void blacklistedAndUnknownMobsOrItemsAreHiddenFromActive() throws Throwable {
        // An unknown mod's mob, an unknown mod's item, and a two-item entry in which one item is
        // unknown.
        write("detectors.json", """
                [ { "item": "oak_log", "entity": "somemod:troll" }, { "item": "somemod:tusk", "entity": "cow" },
                  { "items": ["stone", "somemod:tusk"], "entity": "pig" } ]""");
        // Blacklisting the creeper also hides the gunpowder and creeper_head detectors. The loop
        // checks that they stay in all() but leave active().
        withConfig("\"entity-blacklist\": [\"minecraft:creeper\"]", () -> {
            // all() still lists detectors that active() hides.
            List<String> all = SkeMod.detectors().all().stream().map(Detector::itemsKey).toList();
            for (String key : List.of("minecraft:gunpowder", "minecraft:creeper_head", "minecraft:oak_log",
                    "somemod:tusk", "minecraft:stone+somemod:tusk")) {
                assertTrue(all.contains(key) && !active().containsKey(key), key);
            }
        });
        // After withConfig restores the default config, the creeper head detector is active again.
        assertTrue(active().containsKey("minecraft:creeper_head"));
    }

    @Test
    void moreMobHeadsTurnsDropRecipesIntoNamedHeadRecipes() throws Throwable {
        write("detectors.json", "[ { \"item\": \"oak_log\", \"entity\": \"frog\" } ]");
        // With more-mob-heads, drop detectors are keyed as minecraft:player_head plus '|' and the
        // lower-cased head name. The drop item key, such as spider_eye, disappears.
        withConfig("\"more-mob-heads\": true", () -> {
            Map<String, String> active = active();
            assertEquals("minecraft:spider", active.get("minecraft:player_head|spider head"));
            assertEquals("minecraft:nautilus", active.get("minecraft:player_head|nautilus shell"));
            assertEquals("minecraft:zombie_nautilus", active.get("minecraft:player_head|zombie nautilus shell"));
            assertFalse(active.containsKey("minecraft:spider_eye"));
            // Not drops: a built-in head recipe and a config entry without "drop".
            assertEquals("minecraft:zombie", active.get("minecraft:zombie_head"));
            // The oak_log entry sets no "drop", so it keeps its own item key.
            assertEquals("minecraft:frog", active.get("minecraft:oak_log"));
        });
    }
}
