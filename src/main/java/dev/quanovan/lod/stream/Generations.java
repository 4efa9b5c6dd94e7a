package dev.quanovan.lod.stream;

import dev.quanovan.lod.TileKey;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The current generation of every key: 0 until the key is renewed. A mesh or tile stamped with an
 * older generation is outdated. Safe from any thread.
 */
final class Generations {
    private final ConcurrentHashMap<TileKey, Long> current = new ConcurrentHashMap<>();

    long current(TileKey key) {
        return current.getOrDefault(key, 0L);
    }

    /** Moves the key to a new generation and returns it. */
    long bump(TileKey key) {
        return current.merge(key, 1L, Long::sum);
    }
}
