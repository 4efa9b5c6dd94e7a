package dev.quanovan.lod.source;

import java.util.Arrays;

/**
 * Cells of a searched heightfield that stand out from all their neighbours: a seeded corner search
 * that missed the top of an overhang, or found a cave floor, leaves a lone pit or spike, while real
 * slopes rise on one side and fall on the other.
 */
final class SuspectCells {
    private SuspectCells() {}

    /**
     * Indices ({@code x + size * z}) of the cells that lie more than {@code threshold} blocks above
     * every neighbour in the grid, or more than that below every one, in ascending order.
     */
    static int[] find(short[] heights, int size, int threshold) {
        int[] found = new int[heights.length];
        int count = 0;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int here = heights[x + size * z];
                int lowest = Integer.MAX_VALUE;
                int highest = Integer.MIN_VALUE;
                for (int side = 0; side < 4; side++) {
                    int nx = x + (side == 0 ? -1 : side == 1 ? 1 : 0);
                    int nz = z + (side == 2 ? -1 : side == 3 ? 1 : 0);
                    if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                        continue;
                    }
                    int neighbour = heights[nx + size * nz];
                    lowest = Math.min(lowest, neighbour);
                    highest = Math.max(highest, neighbour);
                }
                if (here - highest > threshold || lowest - here > threshold) {
                    found[count++] = x + size * z;
                }
            }
        }
        return Arrays.copyOf(found, count);
    }
}
