package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.quanovan.lod.source.Worlds;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's chunk saves reach the LOD rebuild queue (through the chunk-save mixin). */
class ChunkSavesTest {
    @Test
    void savedChunksAreQueuedWhileSomeoneListens(@TempDir Path dir) throws Exception {
        ServerLevel level = Worlds.overworld(dir);
        ConcurrentLinkedQueue<Long> queue = ChunkSaves.listen(level);
        level.getChunkSource().chunkMap.save(new LevelChunk(level, new ChunkPos(3, -2))).join();
        assertEquals(3L << 32 | 0xFFFFFFFEL, queue.poll());
        ChunkSaves.stop(level);
        level.getChunkSource().chunkMap.save(new LevelChunk(level, new ChunkPos(4, 4))).join();
        assertNull(queue.poll());
        level.getChunkSource().chunkMap.close();
    }
}
