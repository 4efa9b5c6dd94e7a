package dev.quanovan.server;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

/**
 * Hides the wall layers of a tile that cannot be seen from outside.
 *
 * A column's sub and rock layers start at their depths below the column's floor. A layer counts
 * as exposed when its depth is unset or some horizontal neighbour's floor lies below the layer's
 * start; columns on the tile edge or next to a column without a known floor count as exposed.
 * An unexposed sub layer takes the side look for both layers; an unexposed rock layer alone
 * repeats the sub layer.
 */
final class PrivacyFilter {
    /**
     * Depth bytes are read unsigned (0..255), and 255 marks an unset depth.
     */
    private static final int NO_DEPTH = 255;
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private PrivacyFilter() {}

    static ColumnTile exposedWallsOnly(ColumnTile tile) {
        ColumnTile.Walls walls = tile.walls();
        if (walls == null) return tile; // no wall layers to filter
        ColumnTile.Walls out = null;
        // The tile is walked as 64 by 64 columns, 4096 in all, with x = i % 64 and z = i / 64.
        int size = TileKey.CELLS_PER_SIDE;
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            // A surface of -32768 is treated as an unknown height throughout this class.
            if (!walls.has(i) || tile.surface(i) == Short.MIN_VALUE) continue;
            int top = floor(tile, i);
            if (top == Integer.MIN_VALUE) continue;
            int subDepth = walls.subDepth()[i] & 0xff;
            int rockDepth = walls.rockDepth()[i] & 0xff;
            int lowest = Integer.MAX_VALUE; // min neighbour floor; MIN_VALUE = unknown neighbour
            int x = i % size;
            int z = i / size;
            for (int d = 0; d < 4; d++) {
                int nx = x + DX[d];
                int nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    // A column on the tile edge cannot see its outside neighbour, so it counts as
                    // exposed.
                    lowest = Integer.MIN_VALUE;
                    break;
                }
                int floor = floor(tile, ColumnTile.index(nx, nz));
                lowest = Math.min(lowest, floor);
            }
            // A layer starts at top - depth. With top 70 and sub depth 4 it starts at 66, so a
            // neighbour floor of 65 exposes it and 66 does not. An unknown neighbour (MIN_VALUE)
            // always exposes it.
            boolean subSeen = subDepth == NO_DEPTH || lowest < top - subDepth;
            boolean rockSeen = rockDepth == NO_DEPTH || lowest < top - rockDepth;
            if (subSeen && rockSeen) continue;
            // Copies only on the first change; a tile with nothing hidden comes back as the same
            // object.
            if (out == null) out = walls.copy();
            // Taken whenever the sub layer is hidden, whatever rockSeen says.
            if (!subSeen) {
                // Neither layer is exposed: both take the side look and the top material.
                out.subColor()[i] = walls.sideColor()[i];
                out.subMaterial()[i] = topMaterial(tile, i);
                // -1 stored as a byte reads back as 255 through & 0xff, so this layer then counts
                // as unset.
                out.subDepth()[i] = -1;
                out.rockColor()[i] = walls.sideColor()[i];
                out.rockMaterial()[i] = topMaterial(tile, i);
                out.rockDepth()[i] = -1;
            } else {
                // Only the sub layer is exposed: the rock layer repeats it.
                out.rockColor()[i] = walls.subColor()[i];
                out.rockMaterial()[i] = walls.subMaterial()[i];
                out.rockDepth()[i] = -1;
            }
        }
        return out == null ? tile : tile.with(tile.runs(), out);
    }

    /** The height of the column's exposed floor: the ground on gapped columns, the surface
     * elsewhere, or {@code Integer.MIN_VALUE} when it is not known. */
    private static int floor(ColumnTile tile, int i) {
        if (tile.surface(i) == Short.MIN_VALUE) return Integer.MIN_VALUE;
        if (tile.hasGap(i)) {
            return tile.ground(i) == Short.MIN_VALUE ? Integer.MIN_VALUE : tile.ground(i);
        }
        if (tile.runs() != null && tile.bottom(i) != Short.MIN_VALUE) {
            return Integer.MIN_VALUE; // a column with a bottom below: no known floor
        }
        return tile.surface(i);
    }

    private static byte topMaterial(ColumnTile tile, int i) {
        return tile.hasGap(i) ? tile.groundMaterial(i) : tile.material(i);
    }
}
