package dev.quanovan.lod.stream;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

/** Builds one tile straight from a source of terrain. Called on worker threads. */
@FunctionalInterface
public interface TileProducer {
    /** The tile stamped with {@code generation}, or null when this source cannot make it. */
    ColumnTile produce(TileKey key, long generation);
}
