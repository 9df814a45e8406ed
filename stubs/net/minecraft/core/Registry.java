// Stand-in for Minecraft's Registry: values by id and ids by value, answering from what is registered.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Identifier defaultId;

    /** @param defaultId the entry an unknown id gives (AIR for items), or null for none */
    public Registry(Identifier defaultId) {
        this.defaultId = defaultId;
    }

    /**
     * A repeated id silently overwrites here, while the game's registries throw on duplicates and
     * after freezing.
     */
    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public T getValue(Identifier id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }

    public Optional<Holder<T>> get(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.identifier())).map(Holder::direct);
    }
}
