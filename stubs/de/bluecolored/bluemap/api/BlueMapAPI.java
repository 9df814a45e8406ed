// Stand-in for BlueMap's API entry point: enable listeners and the worlds of the running instance.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new ArrayList<>();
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

    /** The stand-in's API never goes down once registered, so nothing is called back. */
    public static void onDisable(Consumer<BlueMapAPI> listener) {
    }

    public static synchronized Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** BlueMap side: the API comes up and the enable listeners run. */
    public static synchronized void registerInstance(BlueMapAPI api) {
        // Replaces a set instance, where BlueMap refuses a second one.
        instance = api;
        ENABLE.forEach(listener -> listener.accept(api));
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }
}
