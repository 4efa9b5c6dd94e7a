/*
 * Collects and rewrites the colour look handles held in a ColumnTile's per-cell arrays. handles
 * gathers every non-zero value from the surface and water arrays and from the optional runs, walls
 * and tops groups, deduplicated through an IntSet. resolve builds a new tile in which each of
 * those arrays is rewritten cell by cell through the LookResolver at the cell's world block
 * position. Heights, materials, light, source and generation are carried over unchanged, and a
 * zero handle stays zero in both paths.
 */
package dev.quanovan.lod;

import dev.quanovan.lod.color.IntSet;
import dev.quanovan.lod.color.LookResolver;

/// Look-handle collection and resolution for tiles.
public final class LookTiles {
    private LookTiles() {
    }

    /// Collects every distinct non-zero look handle of `tile`: cells, runs, walls and tops.
    public static int[] handles(ColumnTile tile) {
        IntSet set = new IntSet(256);
        addAll(set, tile.surfaceColorArray());
        addAll(set, tile.waterColorArray());
        ColumnTile.Runs runs = tile.runs();
        // Runs, walls and tops are optional groups; a null group adds no handles.
        if (runs != null) {
            addAll(set, runs.groundColor());
        }
        ColumnTile.Walls walls = tile.walls();
        if (walls != null) {
            addAll(set, walls.sideColor());
            addAll(set, walls.subColor());
            addAll(set, walls.rockColor());
        }
        ColumnTile.Tops tops = tile.tops();
        if (tops != null) {
            addAll(set, tops.color());
        }
        return set.toArray();
    }

    private static void addAll(IntSet set, int[] values) {
        for (int value : values) {
            if (value != 0) {
                set.add(value);
            }
        }
    }

    /// Resolves every non-zero handle of `tile` through `resolver`, at each cell's block position.
    /// Noise tiles are resolved centred.
    public static ColumnTile resolve(ColumnTile tile, LookResolver resolver) {
        TileKey key = tile.key();
        int cell = key.cellBlocks();
        int x0 = key.minBlockX(), z0 = key.minBlockZ();
        // Only tiles from the NOISE source are resolved with centred set.
        boolean centred = tile.source() == TileSource.NOISE;
        int[] surfaceColor = resolveAll(tile.surfaceColorArray(), resolver, x0, z0, cell, centred);
        int[] waterColor = resolveAll(tile.waterColorArray(), resolver, x0, z0, cell, centred);
        ColumnTile.Runs runs = tile.runs();
        if (runs != null) {
            // Only the colour array is replaced; the bottom, ground, material and light arrays are
            // passed on as the same references.
            runs = new ColumnTile.Runs(runs.bottom(), runs.ground(),
                    resolveAll(runs.groundColor(), resolver, x0, z0, cell, centred),
                    runs.groundMaterial(), runs.groundLight());
        }
        ColumnTile.Walls walls = tile.walls();
        if (walls != null) {
            walls = new ColumnTile.Walls(resolveAll(walls.sideColor(), resolver, x0, z0, cell, centred),
                    resolveAll(walls.subColor(), resolver, x0, z0, cell, centred), walls.subMaterial(),
                    walls.subDepth(), resolveAll(walls.rockColor(), resolver, x0, z0, cell, centred),
                    walls.rockMaterial(), walls.rockDepth());
        }
        ColumnTile.Tops tops = tile.tops();
        if (tops != null) {
            tops = new ColumnTile.Tops(resolveAll(tops.color(), resolver, x0, z0, cell, centred), tops.material());
        }
        // The result is a new tile, but it shares every non-colour array with the input tile.
        return new ColumnTile(key, tile.minY(), tile.surfaceArray(), tile.waterArray(), surfaceColor, waterColor,
                tile.materialArray(), tile.lightArray(), runs, walls, tops, tile.source(), tile.generation());
    }

    private static int[] resolveAll(int[] handles, LookResolver resolver, int x0, int z0, int cell, boolean centred) {
        // The output always has ColumnTile.CELLS entries, so the handle array must be at least
        // that long; unset entries stay zero.
        int[] out = new int[ColumnTile.CELLS];
        for (int i = 0; i < out.length; i++) {
            int handle = handles[i];
            if (handle != 0) {
                // Index i is column i % CELLS_PER_SIDE and row i / CELLS_PER_SIDE, scaled by the
                // cell size. With 32 cells per side and 4-block cells, i = 33 resolves at (x0 + 4,
                // z0 + 4).
                out[i] = resolver.resolveCell(handle, x0 + i % TileKey.CELLS_PER_SIDE * cell,
                        z0 + i / TileKey.CELLS_PER_SIDE * cell, cell, centred);
            }
        }
        return out;
    }
}
