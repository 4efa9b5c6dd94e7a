// Stand-in for the game's chunk source of a client level: the chunks the server has sent. Loading one
// fires Fabric's CHUNK_LOAD, dropping one fires CHUNK_UNLOAD.
package net.minecraft.client.multiplayer;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientChunkCache {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The loaded chunk, or null. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(new ChunkPos(x, z).toLong());
    }

    /** The loaded chunk, or an empty one (not kept) where none is loaded. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = getChunkNow(x, z);
        return chunk != null ? chunk : new LevelChunk(level, new ChunkPos(x, z));
    }

    /**
     * A chunk's blocks arrived from the server. The cache takes the sections (the sender hands over copies,
     * so this chunk and the server's change independently); it computes light and the surface heightmaps,
     * as the packet carries them in the game, and replaces any chunk loaded at that position.
     */
    public LevelChunk replaceWithPacketData(ChunkPos pos, LevelChunkSection[] sections) {
        LevelChunk chunk = new LevelChunk(level, pos, sections);
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING));
        LevelChunk old = chunks.put(pos.toLong(), chunk);
        if (old != null) {
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, old);
        }
        level.getLightEngine().lightChunk(chunk);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        return chunk;
    }

    /** The server no longer sends this chunk: it unloads. */
    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(pos.toLong());
        if (chunk != null) {
            level.getLightEngine().removeChunk(chunk);
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
        }
    }

    /** Unloads every chunk, as when the player leaves the level. */
    public void dropAll() {
        for (LevelChunk chunk : List.copyOf(chunks.values())) {
            drop(chunk.getPos());
        }
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }
}
