/*
 * Turns a finished ColumnTile into an immutable record holding its encoded bytes, a
 * change-detection hash, its look-up handles and its source, so the tile itself need not be kept.
 * of() encodes once. carrier() wraps those same bytes in a TileMesh with zero counts and empty
 * buffers, so the record can travel through a pipeline that expects meshes. hash() folds every
 * cell into one long through mix().
 */
package dev.quanovan.server;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.LookTiles;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileRecords;

import java.nio.ByteBuffer;

/** A freshly built LOD tile: the renderer record plus the look-up handles it resolves. */
record Built(TileKey key, long generation, byte[] record, long hash, boolean provisional,
             int[] handles, TileSource source) {

    /**
     * Shared zero-capacity buffer used for every unused carrier slot.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    /** Encodes and hashes a freshly adopted tile. */
    static Built of(ColumnTile tile, boolean provisional) {
        return new Built(tile.key(), tile.generation(),
                TileRecords.encode(tile, false, StoredTile.NO_PARTS),
                hash(tile), provisional, LookTiles.handles(tile), tile.source());
    }

    /** A {@link TileMesh} that carries the encoded record in place of mesh data. */
    TileMesh carrier() {
        // ByteBuffer.wrap shares the record array, so the carrier holds the record's own bytes
        // rather than a copy.
        return new TileMesh(key, generation, 0, 0, 0,
                ByteBuffer.wrap(record), EMPTY, 0, EMPTY, EMPTY, 0);
    }

    /** Order-sensitive 64-bit hash over every stored column. Change detection only. */
    static long hash(ColumnTile tile) {
        long h = 0x9E3779B97F4A7C15L ^ tile.key().level();
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // Each field is masked to its width before shifting, so sign extension from a negative
            // short or byte cannot spill into the neighbouring field.
            h = mix(h ^ ((tile.surface(i) & 0xFFFFL)
                    | (tile.water(i) & 0xFFFFL) << 16
                    | (tile.material(i) & 0xFFL) << 32
                    | (tile.light(i) & 0xFFL) << 40));
            h = mix(h ^ ((long) tile.surfaceColor(i) << 32
                    | (long) tile.waterColor(i) & 0xFFFFFFFFL));
            // Ground fields count only when the tile has runs and the cell's bottom is not
            // Short.MIN_VALUE.
            if (tile.runs() != null && tile.bottom(i) != Short.MIN_VALUE) {
                h = mix(h ^ ((tile.bottom(i) & 0xFFFFL)
                        | (tile.ground(i) & 0xFFFFL) << 16
                        | (tile.groundMaterial(i) & 0xFFL) << 32
                        | (tile.groundLight(i) & 0xFFL) << 40) ^ 0x5851F42D4C957F2DL);
                h = mix(h ^ ((long) tile.groundColor(i) & 0xFFFFFFFFL));
            }
            ColumnTile.Walls walls = tile.walls();
            if (walls != null && walls.has(i)) {
                h = mix(h ^ (((long) walls.sideColor()[i] << 32)
                        | ((long) walls.subColor()[i] & 0xFFFFFFFFL)) ^ 0x2545F4914F6CDD1DL);
                h = mix(h ^ (((long) walls.rockColor()[i] & 0xFFFFFFFFL)
                        | (long) (walls.subDepth()[i] & 0xFF) << 32
                        | (long) (walls.rockDepth()[i] & 0xFF) << 40
                        | (long) (walls.subMaterial()[i] & 0xFF) << 48
                        | (long) (walls.rockMaterial()[i] & 0xFF) << 56));
            }
            ColumnTile.Tops tops = tile.tops();
            if (tops != null && tops.has(i)) {
                // The cell index goes in at bit 40, so the same top colour in different cells
                // hashes differently.
                h = mix(h ^ (((long) tops.color()[i] & 0xFFFFFFFFL) | (long) i << 40)
                        ^ 0x1F83D9ABFB41BD6BL);
            }
        }
        // Zero is remapped to 1, so this method never returns 0.
        return h == 0L ? 1L : h;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }
}
