/*
 * Builds uniform ColumnTiles so tests can set single cells afterwards through the returned arrays.
 */
package dev.quanovan.lod;

import java.util.Arrays;

/// Test tiles: one height and colour everywhere, open sky, no water.
public final class Tiles {
    private Tiles() {
    }

    /**
     * Water is filled with Short.MIN_VALUE for no water and light with 15. Water colours are a
     * zeroed array, the minimum y is -64 and the generation is 0.
     */
    public static ColumnTile flat(TileKey key, int height, int color, int material, TileSource source) {
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        int[] colors = new int[ColumnTile.CELLS];
        byte[] materials = new byte[ColumnTile.CELLS];
        byte[] light = new byte[ColumnTile.CELLS];
        Arrays.fill(surface, (short) height);
        Arrays.fill(water, Short.MIN_VALUE);
        Arrays.fill(colors, color);
        Arrays.fill(materials, (byte) material);
        Arrays.fill(light, (byte) 15);
        return new ColumnTile(key, -64, surface, water, colors, new int[ColumnTile.CELLS], materials, light,
                source, 0);
    }
}
