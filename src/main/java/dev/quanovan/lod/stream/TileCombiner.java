package dev.quanovan.lod.stream;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

/** Builds a tile from its four children, one level finer. Called on worker threads. */
@FunctionalInterface
public interface TileCombiner {
    /**
     * @param children indexed by quadrant {@code qx + 2 * qz} (see {@link TileKey#child}); an
     *                 absent child is null, but never all four
     * @return the parent stamped with {@code generation}, or null when it cannot be made
     */
    ColumnTile combine(TileKey parent, ColumnTile[] children, long generation);
}
