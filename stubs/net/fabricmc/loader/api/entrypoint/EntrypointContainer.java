// Stand-in for Fabric Loader's EntrypointContainer: an entrypoint and the mod that provides it.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public record EntrypointContainer<T>(T entrypoint, ModContainer provider) {
    public T getEntrypoint() {
        return entrypoint;
    }

    public ModContainer getProvider() {
        return provider;
    }
}
