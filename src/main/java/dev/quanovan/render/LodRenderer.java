package dev.quanovan.render;

import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;

import java.util.List;

/**
 * Implementations hold GPU copies of tile meshes. close() is redeclared without a checked
 * exception, so callers need no catch block.
 */
public interface LodRenderer extends AutoCloseable {

    String name();

    /** {@code true} only when a real GPU path exists. */
    boolean available();

    void upload(TileMesh mesh);

    void remove(TileKey key);

    boolean isResident(TileKey key);

    /** Positions the frame and the set of tiles to draw this frame. */
    void setFrame(LodFrame frame, List<TileKey> visible);

    /**
     * Positions the frame with separate draw and shadow-caster sets. This
     * default ignores {@code shadowCasters} and calls
     * {@link #setFrame(LodFrame, List)}.
     */
    default void setFrame(LodFrame frame, List<TileKey> visible,
            List<TileKey> shadowCasters) {
        setFrame(frame, visible);
    }

    long residentBytes();

    @Override
    void close();
}
