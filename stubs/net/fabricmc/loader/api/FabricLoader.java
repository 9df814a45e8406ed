// Stand-in for Fabric Loader: finds fabric.mod.json files on the classpath, creates and runs their entrypoints.
// Which other mods are present is the host's setting (addMod), made by the start or a test before loadMods.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** mod id -> entrypoint key -> entrypoint objects */
    private final Map<String, Map<String, List<Object>>> mods = new LinkedHashMap<>();
    /**
     * Fabric gets this from the launch, not a property.
     */
    private Path gameDir = Path.of(System.getProperty("ske.gameDir", "run"));

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        mods.forEach((id, entrypoints) -> {
            for (Object entrypoint : entrypoints.getOrDefault(key, List.of())) {
                out.add(new EntrypointContainer<>(type.cast(entrypoint), new ModContainer(new ModMetadata(id))));
            }
        });
        return out;
    }

    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** Host side: a mod is present, with an entrypoint under {@code key} when that is not null. */
    public void addMod(String id, String key, Object entrypoint) {
        Map<String, List<Object>> entrypoints = mods.computeIfAbsent(id, ignored -> new LinkedHashMap<>());
        if (key != null) entrypoints.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entrypoint);
    }

    /** Reads every fabric.mod.json on the classpath, creates its entrypoints, then runs all "main" ones. */
    public void loadMods() throws IOException, ReflectiveOperationException {
        Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = mod.get("id").getAsString();
            mods.computeIfAbsent(id, ignored -> new LinkedHashMap<>());
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            for (String key : entrypoints.keySet()) {
                for (JsonElement className : entrypoints.getAsJsonArray(key)) {
                    // Only a class name with a public no-arg constructor works; Fabric also
                    // accepts object entries with an adapter and Class::member references.
                    addMod(id, key, Class.forName(className.getAsString()).getConstructor().newInstance());
                }
            }
        }
        for (EntrypointContainer<ModInitializer> main : getEntrypointContainers("main", ModInitializer.class)) {
            main.getEntrypoint().onInitialize();
        }
    }
}
