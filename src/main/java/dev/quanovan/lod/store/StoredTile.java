package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;

/** A tile as a {@link TileStore} holds it: the columns, whether they are stale, and their parts. */
public record StoredTile(ColumnTile tile, boolean stale, long[] parts) {
    /** Parts of a tile that was not built from signed pieces. */
    public static final long[] NO_PARTS = new long[0];
}
