// Stand-in for Minecraft's ChunkMap: stored (unloaded) chunk tags, read off the server thread.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Long, CompoundTag> stored = new ConcurrentHashMap<>();

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        // Reads only tags stored through write, never a region file.
        return CompletableFuture.supplyAsync(() -> Optional.ofNullable(stored.get(pos.pack())).map(CompoundTag::copy), IO);
    }

    /** Host side: stores a chunk tag as the game writes it to its region file. */
    public void write(ChunkPos pos, CompoundTag tag) {
        stored.put(pos.pack(), tag.copy());
    }
}
