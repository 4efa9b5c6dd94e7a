package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.util.Optional;

/**
 * Where finished tiles are kept between productions: each tile with a stale flag (it was produced
 * before something under it changed) and its parts, the signatures of what it was built from.
 * Every method may be called from any thread.
 */
public interface TileStore extends AutoCloseable {
    /** The stored tile, or empty when there is none or it cannot be read. */
    Optional<StoredTile> read(TileKey key);

    /** Only the parts of the stored tile, without reading its columns. */
    Optional<long[]> readParts(TileKey key);

    /** Replaces the stored tile under {@code tile.key()}. */
    void write(ColumnTile tile, boolean stale, long[] parts);

    /** Flags the stored tile as stale; nothing happens when there is none. */
    void markStale(TileKey key);

    void delete(TileKey key);

    /** Waits while too many writes are pending, so producers cannot outrun the store. */
    void awaitWriteCapacity();

    /** Returns once every earlier write, mark and delete has reached the store. */
    void flush();

    @Override
    void close();
}
