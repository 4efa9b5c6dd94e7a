/*
 * Builds four children of PARENT, each filling one quadrant: a flat exact tile, a rough noise tile
 * with a 2x2 pattern, an absent child and a half-wet noise tile. It folds them with
 * TileDownsampler and checks one parent cell in each quadrant. Further calls check how child
 * sources combine into the parent's source and which child arrays are rejected.
 */
package dev.quanovan.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TileDownsamplerTest {
    private static final TileKey PARENT = new TileKey(1, 2, -3);

    @Test
    void foldsFourChildrenIntoTheParent() {
        // The child's index selects its quadrant: cells (5, 9), (40, 3), (10, 50) and (60, 60)
        // checked below fall under children 0, 1, 2 and 3.
        ColumnTile flat = Tiles.flat(PARENT.child(0), 70, 0xFF204060, 2, TileSource.EXACT);
        // Each 2x2 block holds heights 80..83 and two colours.
        ColumnTile rough = Tiles.flat(PARENT.child(1), 0, 0, 13, TileSource.NOISE);
        // Half the cells under water of two colours.
        ColumnTile wet = Tiles.flat(PARENT.child(3), 60, 0xFF808080, 9, TileSource.NOISE);
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                int i = ColumnTile.index(x, z);
                // Each 2x2 block holds 80, 81, 82 and 83; sorted, the upper of the two middle
                // values is 82.
                rough.surfaceArray()[i] = (short) (80 + (x & 1) + 2 * (z & 1));
                // Colours alternate along x. The per-channel mean of 0xFF000000 and 0xFF0A1428 is
                // 0x05, 0x0A, 0x14 at full alpha, which gives 0xFF050A14.
                rough.surfaceColorArray()[i] = (x & 1) == 0 ? 0xFF000000 : 0xFF0A1428;
                // Only even rows are wet, so each 2x2 block has two wet cells. The mean of
                // 0x80204080 and 0x60000000, alpha included, is 0x70102040.
                if ((z & 1) == 0) {
                    wet.waterArray()[i] = 63;
                    wet.waterColorArray()[i] = (x & 1) == 0 ? 0x80204080 : 0x60000000;
                }
            }
        }
        ColumnTile parent = TileDownsampler.downsample(PARENT, new ColumnTile[] {flat, rough, null, wet}, 7);

        assertEquals(PARENT, parent.key());
        assertEquals(7, parent.generation());
        // The children mix EXACT and NOISE, so the parent's source is MIXED.
        assertEquals(TileSource.MIXED, parent.source());
        int a = ColumnTile.index(5, 9);
        assertEquals(70, parent.surface(a));
        assertEquals(0xFF204060, parent.surfaceColor(a));
        // The flat child has no water, so the parent cell keeps Short.MIN_VALUE.
        assertEquals(Short.MIN_VALUE, parent.water(a));
        // The upper median height; the opaque channel mean.
        int b = ColumnTile.index(40, 3);
        assertEquals(82, parent.surface(b));
        assertEquals(0xFF050A14, parent.surfaceColor(b));
        assertEquals(13, parent.material(b));
        // The absent child leaves its quadrant empty.
        int c = ColumnTile.index(10, 50);
        assertEquals(Short.MIN_VALUE, parent.surface(c));
        assertEquals(Short.MIN_VALUE, parent.water(c));
        // Water: the highest level, the mean of the wet cells with their alpha.
        int d = ColumnTile.index(60, 60);
        // The wet child's surface stays 60 under the water.
        assertEquals(60, parent.surface(d));
        assertEquals(63, parent.water(d));
        assertEquals(0x70102040, parent.waterColor(d));

        assertEquals(TileSource.EXACT,
                TileDownsampler.downsample(PARENT, new ColumnTile[] {flat, null, null, null}, 0).source());
        assertEquals(TileSource.NOISE,
                TileDownsampler.downsample(PARENT, new ColumnTile[] {null, rough, null, wet}, 0).source());
        // Four null children are expected to throw.
        assertThrows(IllegalArgumentException.class,
                () -> TileDownsampler.downsample(PARENT, new ColumnTile[4], 0));
        // Slot 0 holds the tile keyed as child 1, and the test expects that mismatch to throw.
        assertThrows(IllegalArgumentException.class,
                () -> TileDownsampler.downsample(PARENT, new ColumnTile[] {rough, null, null, null}, 0));
    }
}
