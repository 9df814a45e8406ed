// Stand-in for Fabric API's SimpleReloadListener: prepare, then apply.
package net.fabricmc.fabric.api.resource.v1.reloader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class SimpleReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(SharedState state);

    protected abstract void apply(T prepared, SharedState state);

    @Override
    public void reload(SharedState state, Executor prepareExecutor) {
        // This stub blocks on prepare and then applies on the calling thread, while Fabric's
        // reload runs asynchronously.
        apply(CompletableFuture.supplyAsync(() -> prepare(state), prepareExecutor).join(), state);
    }
}
