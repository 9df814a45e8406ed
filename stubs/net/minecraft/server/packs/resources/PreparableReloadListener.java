// Stand-in for Minecraft's PreparableReloadListener: prepares data off-thread, then applies it on the server thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.Executor;

/**
 * reload blocks here; the game's returns a future.
 */
public interface PreparableReloadListener {
    /** Runs the whole reload; returns once the data is applied on the calling thread. */
    void reload(SharedState state, Executor prepareExecutor);

    record SharedState(ResourceManager resourceManager) {
    }
}
