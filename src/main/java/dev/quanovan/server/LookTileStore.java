package dev.quanovan.server;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileStore;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Keeps the look table consistent with every tile the {@link TileStore} returns.
 *
 * A stored tile naming a handle the table does not have is never served: it reads as absent, so
 * it is rebuilt. And {@link #write} persists the table through the tile's maximum handle before
 * delegating, so a written tile never names an unwritten handle.
 */
final class LookTileStore implements TileStore {
    private final TileStore delegate;
    private final LookStore looks;
    private final Consumer<String> log;
    /**
     * Logs the unknown-looks message once per store, however many tiles hit it.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    LookTileStore(TileStore delegate, LookStore looks, Consumer<String> log) {
        this.delegate = delegate;
        this.looks = looks;
        this.log = log;
    }

    /**
     * The highest look handle the tile references, over every color array — the
     * persist-through marker {@link #write} commits ahead of the tile.
     */
    static int maxHandle(ColumnTile tile) {
        // Starts from 0, so a tile with no colors yields 0. The surface and water arrays are
        // always read; the other layers only when present.
        int max = max(0, tile.surfaceColorArray());
        max = max(max, tile.waterColorArray());
        if (tile.runs() != null) max = max(max, tile.runs().groundColor());
        if (tile.walls() != null) {
            max = max(max, tile.walls().sideColor());
            max = max(max, tile.walls().subColor());
            max = max(max, tile.walls().rockColor());
        }
        if (tile.tops() != null) max = max(max, tile.tops().color());
        return max;
    }

    private static int max(int max, int[] values) {
        for (int v : values) {
            if (v > max) max = v;
        }
        return max;
    }

    @Override
    public Optional<StoredTile> read(TileKey key) {
        Optional<StoredTile> stored = delegate.read(key);
        // Valid handles are below the table's size. A tile naming the size or above refers to
        // looks this table does not hold, so it reads as absent and gets rebuilt.
        if (stored.isPresent() && maxHandle(stored.get().tile()) >= looks.table().size()) {
            if (reported.compareAndSet(false, true)) {
                log.accept("LOD cache holds tiles with unknown looks (" + key
                        + "); rebuilding them");
            }
            return Optional.empty();
        }
        return stored;
    }

    @Override
    public Optional<long[]> readParts(TileKey key) {
        // Passed through unchecked; only full tile reads are compared with the table.
        return delegate.readParts(key);
    }

    @Override
    public void write(ColumnTile tile, boolean stale, long[] parts) {
        // Never make a tile durable before the handles it references are.
        looks.persistUpTo(maxHandle(tile));
        // Reached only after persistUpTo returns; if that append throws, the tile is not written.
        delegate.write(tile, stale, parts);
    }

    @Override
    public void markStale(TileKey key) {
        delegate.markStale(key);
    }

    @Override
    public void delete(TileKey key) {
        delegate.delete(key);
    }

    @Override
    public void awaitWriteCapacity() {
        delegate.awaitWriteCapacity();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        delegate.close();
    }
}
