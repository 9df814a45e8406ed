// Stand-in for BlueMap's API entry point: enable/disable listeners and the worlds of the running instance.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new ArrayList<>();
    private static final List<Consumer<BlueMapAPI>> DISABLE = new ArrayList<>();
    private static BlueMapAPI instance;

    private final Map<Object, BlueMapWorld> worlds;

    /** @param worlds BlueMap's world for each server level */
    public BlueMapAPI(Map<Object, BlueMapWorld> worlds) {
        this.worlds = Map.copyOf(worlds);
    }

    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static synchronized void onDisable(Consumer<BlueMapAPI> listener) {
        DISABLE.add(listener);
    }

    public static synchronized Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** BlueMap side: the API comes up and the enable listeners run. */
    public static synchronized void registerInstance(BlueMapAPI api) {
        instance = api;
        ENABLE.forEach(listener -> listener.accept(api));
    }

    public static synchronized void unregisterInstance() {
        if (instance != null) DISABLE.forEach(listener -> listener.accept(instance));
        instance = null;
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }
}
