// Stand-in for the game's chunk source of a server level: the loaded chunks, loaded from the region files
// when saved there, else made empty until a generator fills them.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, Path dimensionFolder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, dimensionFolder);
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The chunk if it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(new ChunkPos(x, z).toLong());
    }

    /** The loaded chunk, loading a FULL saved one or making an empty one when none is loaded. */
    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        return loaded.computeIfAbsent(pos.toLong(), k -> load(pos));
    }

    private LevelChunk load(ChunkPos pos) {
        Optional<CompoundTag> saved = chunkMap.read(pos).join();
        if (saved.isPresent()) {
            ChunkAccess chunk = SerializableChunkData.parse(level, level.palettedContainerFactory(), saved.get())
                    .read(level);
            if (chunk instanceof LevelChunk full) {
                return full;
            }
        }
        LevelChunk chunk = new LevelChunk(level, pos);
        level.getLightEngine().lightChunk(chunk);
        return chunk;
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }

    /** Chunk work still queued; this stand-in loads chunks as they are asked for, so there is none. */
    public int getPendingTasksCount() {
        return 0;
    }

    /** Saves every loaded chunk and waits for the writes. */
    public void save() {
        CompletableFuture.allOf(loaded.values().stream().map(chunkMap::save).toArray(CompletableFuture[]::new))
                .join();
    }

    public void close() throws java.io.IOException {
        save();
        chunkMap.close();
    }
}
