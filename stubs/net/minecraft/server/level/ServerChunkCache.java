// Stand-in for Minecraft's ServerChunkCache: the loaded chunks of a level and its chunk storage.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    private final Map<Long, LevelChunk> unloaded = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded; never loads one. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.pack(x, z));
    }

    /** Loads the chunk (an unloaded one keeps its blocks, a new one is empty) and fires CHUNK_LOAD. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null) {
            LevelChunk saved = unloaded.remove(ChunkPos.pack(x, z));
            // A new chunk is empty here, where the game would generate its terrain.
            chunk = saved != null ? saved : new LevelChunk(new ChunkPos(x, z));
            loaded.put(ChunkPos.pack(x, z), chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, saved == null);
        }
        return chunk;
    }

    /** Host side: the chunk leaves memory, as when no player is near. */
    public void unload(int x, int z) {
        LevelChunk chunk = loaded.remove(ChunkPos.pack(x, z));
        if (chunk != null) unloaded.put(ChunkPos.pack(x, z), chunk);
    }
}
