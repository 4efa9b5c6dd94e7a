/*
 * Checks that once ChunkSaves.stop has been called for a level, a later chunk save puts nothing on
 * the queue that listen returned. The save is joined first, so it has finished before the queue is
 * polled.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertNull;

import dev.quanovan.lod.source.Worlds;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saves of a level no one listens to any more are not queued (DimensionServiceTest sees them rebuilt). */
class ChunkSavesTest {
    @Test
    void savesAfterTheListenerStoppedAreNotQueued(@TempDir Path dir) throws Exception {
        ServerLevel level = Worlds.overworld(dir);
        ConcurrentLinkedQueue<Long> queue = ChunkSaves.listen(level);
        ChunkSaves.stop(level);
        level.getChunkSource().chunkMap.save(new LevelChunk(level, new ChunkPos(4, 4))).join();
        // An empty queue polls as null.
        assertNull(queue.poll());
        level.getChunkSource().chunkMap.close();
    }
}
