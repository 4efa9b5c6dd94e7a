package dev.quanovan.lod.stream;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/** Cover levels by packed key, memoised for one request batch. Render thread only. */
final class CoverMemo {
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    CoverMemo() {
        levels.defaultReturnValue(Integer.MIN_VALUE);
    }

    /** The memoised level, or {@link Integer#MIN_VALUE} when the key is not memoised. */
    int get(long packedKey) {
        return levels.get(packedKey);
    }

    void put(long packedKey, int level) {
        levels.put(packedKey, level);
    }

    void clear() {
        levels.clear();
    }
}
