package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CornerTileSearchTest {
    /** Cells 4 wide and 8 high from y -64, corners up to 312, as the noise router has them. */
    private static final CornerTileSearch SEARCH = new CornerTileSearch(4, 8, -64, 48, -64);

    /** Hills: solid below a sloping height, densities as plain as a heightfield. */
    private static double density(int x, int y, int z) {
        double height = 70 + 40 * Math.sin(x / 37.0) + 25 * Math.cos(z / 23.0);
        return (height - y) / 16;
    }

    private static short[] search(CornerTileSearch.Mode mode, int step) {
        short[] out = new short[64 * 64];
        SEARCH.run(-100, 300, step, 64, (x, z, from, to, values, offset) -> {
            for (int c = from; c <= to; c++) {
                values[offset + c - from] = density(x, -64 + 8 * c, z);
            }
        }, mode, out);
        return out;
    }

    @Test
    void seededSearchesFindTheExhaustiveTops() {
        for (int step : new int[] {1, 4, 8}) {
            short[] exhaustive = search(CornerTileSearch.Mode.EXHAUSTIVE, step);
            assertArrayEquals(exhaustive, search(CornerTileSearch.Mode.SEEDED, step));
            assertArrayEquals(exhaustive, search(CornerTileSearch.Mode.RESEEDED, step));
        }
    }

    @Test
    void topsAreThoseOfTheInterpolatedCells() {
        short[] out = search(CornerTileSearch.Mode.EXHAUSTIVE, 3);
        for (int k = 0; k < 64; k += 7) {
            for (int i = 0; i < 64; i += 5) {
                int x = -100 + 3 * i;
                int z = 300 + 3 * k;
                int x0 = Math.floorDiv(x, 4) * 4;
                int z0 = Math.floorDiv(z, 4) * 4;
                int top = -64;
                for (int y = 311; y >= -64; y--) {
                    int y0 = Math.floorDiv(y + 64, 8) * 8 - 64;
                    double fx = (x - x0) / 4.0, fy = (y - y0) / 8.0, fz = (z - z0) / 4.0;
                    double d = 0;
                    for (int corner = 0; corner < 8; corner++) {
                        int cx = corner & 1, cy = corner >> 1 & 1, cz = corner >> 2;
                        d += (cx == 1 ? fx : 1 - fx) * (cy == 1 ? fy : 1 - fy) * (cz == 1 ? fz : 1 - fz)
                                * density(x0 + 4 * cx, y0 + 8 * cy, z0 + 4 * cz);
                    }
                    if (d > 0) {
                        top = y + 1;
                        break;
                    }
                }
                assertEquals(top, out[i + 64 * k], "column " + x + ", " + z);
            }
        }
    }

    @Test
    void suspectCellsAreLonePitsAndSpikesNotSlopes() {
        short[] heights = new short[64 * 64];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = (short) (60 + 3 * (i % 64));
        }
        heights[10 + 64 * 20] += 12;
        heights[40 + 64 * 50] -= 30;
        heights[63 + 64 * 63] -= 25;
        assertArrayEquals(new int[] {10 + 64 * 20, 40 + 64 * 50, 63 + 64 * 63}, SuspectCells.find(heights, 64, 8));
        assertTrue(SuspectCells.find(new short[64 * 64], 64, 8).length == 0);
    }
}
