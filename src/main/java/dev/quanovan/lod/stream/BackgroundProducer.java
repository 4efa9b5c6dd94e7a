package dev.quanovan.lod.stream;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

/**
 * Makes tiles nobody asked for yet (imports, generation, rebuilds after saves) on the workers left
 * over by requests. Each tile it makes goes to the store and replaces what is shown.
 */
public interface BackgroundProducer {
    /** A tile produced with the signatures of the parts it was built from. */
    record Produced(ColumnTile tile, long[] parts) {}

    /** The next key to produce, or null when there is nothing to do right now. Called outside the scheduler lock. */
    TileKey next();

    /** Produces a key handed out by {@link #next}; null when it turned out to need nothing. */
    Produced produce(TileKey key);

    /** Share of the backlog done, 0 to 1, or NaN when this producer is off. */
    double progress();
}
