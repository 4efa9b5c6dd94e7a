package dev.quanovan.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;

/**
 * Carries chunk save notifications to the dimension services listening for them.
 */
public final class ChunkSaves {
    /** Chunk positions as {@code x << 32 | z & 0xFFFFFFFF}, one queue per level being listened to. */
    private static final Map<ServerLevel, ConcurrentLinkedQueue<Long>> QUEUES = new ConcurrentHashMap<>();

    private ChunkSaves() {
    }

    /** Records that a chunk was saved. Ignored unless someone listens for {@code level}. */
    public static void saved(ServerLevel level, int chunkX, int chunkZ) {
        ConcurrentLinkedQueue<Long> queue = QUEUES.get(level);
        if (queue != null) {
            // z is masked so a negative z cannot fill the high half: x=1, z=-1 packs to
            // 0x00000001FFFFFFFF.
            queue.add((long) chunkX << 32 | chunkZ & 0xFFFFFFFFL);
        }
    }

    /** Starts listening for {@code level} and returns the queue the worker drains. */
    static ConcurrentLinkedQueue<Long> listen(ServerLevel level) {
        // A level already listened to returns its existing queue, so a second listener shares it
        // rather than replacing it.
        return QUEUES.computeIfAbsent(level, l -> new ConcurrentLinkedQueue<>());
    }

    /** Stops listening for {@code level}. */
    static void stop(ServerLevel level) {
        // Later saves for this level are dropped because saved() no longer finds a queue.
        QUEUES.remove(level);
    }
}
