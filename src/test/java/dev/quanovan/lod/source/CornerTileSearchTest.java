/*
 * Checks that CornerTileSearch's seeded and reseeded modes find the same per-column heights as its
 * exhaustive mode on a sloped stretch of terrain, and that SuspectCells flags only isolated pits
 * and spikes. The search helper unwraps the overworld final density down to the cell-level density
 * and gives CornerTileSearch a callback that fills a range of corner values for one column. Each
 * run writes a 64×64 grid of shorts, so whole grids can be compared.
 */
package dev.quanovan.lod.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.UnaryFunction;

import org.junit.jupiter.api.Test;

class CornerTileSearchTest {
    /** Cells 4 wide and 8 high from y -64, corners up to 312, as the stand-in's router has them. */
    private static final CornerTileSearch SEARCH = new CornerTileSearch(4, 8, -64, 48, -64);
    /**
     * A fixed seed makes every mode sample identical noise, so the exhaustive and seeded results
     * can be compared exactly.
     */
    private static final RandomState RANDOM = RandomState.create(NoiseGeneratorSettings.OVERWORLD, 7L);
    /** A mountain side of the stand-in terrain, 150 blocks from foot to top. */
    private static final int ORIGIN_X = -768;
    private static final int ORIGIN_Z = -2048;

    private static short[] search(CornerTileSearch.Mode mode, int step) {
        // The density the router interpolates: behind the final density's holder and squeeze.
        DensityFunction squeeze = ((DensityFunctions.HolderHolder) NoiseGeneratorSettings.OVERWORLD.noiseRouter()
                .finalDensity()).function().value();
        // The casts require the final density to be a holder around a unary op around an
        // interpolated function; any other router shape throws ClassCastException before a search
        // runs.
        DensityFunction cells = ((InterpolatedFunction) ((UnaryFunction) squeeze).input()).input();
        short[] out = new short[64 * 64];
        SEARCH.run(ORIGIN_X, ORIGIN_Z, step, 64, (x, z, from, to, values, offset) -> {
            for (int c = from; c <= to; c++) {
                // Corner c sits at block y -64 + 8c, so c = 3 gives y -40; corner `from` lands at
                // values[offset] and the rest follow in order.
                values[offset + c - from] = cells.compute(x, -64 + 8 * c, z, RANDOM);
            }
        }, mode, out);
        return out;
    }

    @Test
    void seededSearchesFindTheExhaustiveTopsOnSlopes() {
        // Both step values must give identical grids in every mode.
        for (int step : new int[] {1, 4}) {
            short[] exhaustive = search(CornerTileSearch.Mode.EXHAUSTIVE, step);
            assertArrayEquals(exhaustive, search(CornerTileSearch.Mode.SEEDED, step));
            assertArrayEquals(exhaustive, search(CornerTileSearch.Mode.RESEEDED, step));
        }
    }

    @Test
    void suspectCellsAreLonePitsAndSpikesNotSlopes() {
        short[] heights = new short[64 * 64];
        for (int i = 0; i < heights.length; i++) {
            // Each row climbs 3 per cell, so index 5 holds 75; neighbours differ by 3 and a plain
            // slope must never be flagged.
            heights[i] = (short) (60 + 3 * (i % 64));
        }
        // Cells are indexed x + 64 * z, so this raises cell (10, 20) at index 1290; the last edit
        // hits corner cell (63, 63) to cover the grid edge, and the expected result lists indices
        // in ascending order.
        heights[10 + 64 * 20] += 12;
        heights[40 + 64 * 50] -= 30;
        heights[63 + 64 * 63] -= 25;
        assertArrayEquals(new int[] {10 + 64 * 20, 40 + 64 * 50, 63 + 64 * 63}, SuspectCells.find(heights, 64, 8));
        // A flat all-zero grid must give an empty array, not null.
        assertEquals(0, SuspectCells.find(new short[64 * 64], 64, 8).length);
    }
}
