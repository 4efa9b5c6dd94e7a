package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A store held in memory only, bounded to a number of tiles: past it the least recently used tile
 * is dropped. Its contents are gone when it is closed.
 */
public final class MemoryTileStore implements TileStore {
    private final int capacityTiles;
    private final LinkedHashMap<TileKey, StoredTile> tiles;

    public MemoryTileStore(int capacityTiles) {
        if (capacityTiles < 1) throw new IllegalArgumentException("Capacity must be positive: " + capacityTiles);
        this.capacityTiles = capacityTiles;
        // Access order: a read keeps a tile from being the next one pushed out.
        this.tiles = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<TileKey, StoredTile> eldest) {
                return size() > MemoryTileStore.this.capacityTiles;
            }
        };
    }

    @Override
    public synchronized Optional<StoredTile> read(TileKey key) {
        return Optional.ofNullable(tiles.get(key));
    }

    @Override
    public synchronized Optional<long[]> readParts(TileKey key) {
        StoredTile stored = tiles.get(key);
        return stored == null ? Optional.empty() : Optional.of(stored.parts().clone());
    }

    @Override
    public synchronized void write(ColumnTile tile, boolean stale, long[] parts) {
        // The parts are copied, as a disk store would; the tile's arrays are shared like everywhere else.
        tiles.put(tile.key(), new StoredTile(tile, stale, parts.clone()));
    }

    @Override
    public synchronized void markStale(TileKey key) {
        StoredTile stored = tiles.get(key);
        if (stored != null && !stored.stale()) tiles.put(key, new StoredTile(stored.tile(), true, stored.parts()));
    }

    @Override
    public synchronized void delete(TileKey key) {
        tiles.remove(key);
    }

    @Override
    public void awaitWriteCapacity() {
        // Writes complete at once.
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        tiles.clear();
    }
}
