package dev.quanovan.lod;

/// The surface heights a tile needs from its four neighbours along its borders. Each edge is indexed
/// along the border in tile-local order; its length is a power of two.
public record NeighborEdges(
        /// North edge (`z = minBlockZ - 1`), indexed by `x - minBlockX`.
        short[] north,
        /// South edge (`z = minBlockZ + sizeBlocks`), indexed by `x - minBlockX`.
        short[] south,
        /// West edge (`x = minBlockX - 1`), indexed by `z - minBlockZ`.
        short[] west,
        /// East edge (`x = minBlockX + sizeBlocks`), indexed by `z - minBlockZ`.
        short[] east) {

    /// No neighbour data at all.
    public static final NeighborEdges NONE = new NeighborEdges(null, null, null, null);

    /// Upper bound on an edge's sample count.
    private static final int MAX_SAMPLES = 32768;

    /**
     * Each edge is checked when the record is built, so no record exists with an invalid length.
     */
    public NeighborEdges {
        check("north", north);
        check("south", south);
        check("west", west);
        check("east", east);
    }

    /// Gathers a tile's borders from the four neighbours. A null neighbour contributes no edge; a
    /// neighbour finer than `self` is rejected.
    public static NeighborEdges fromTiles(TileKey self,
                                          ColumnTile north,
                                          ColumnTile south,
                                          ColumnTile west,
                                          ColumnTile east) {
        return new NeighborEdges(
                edge(self, north, self.minBlockX(), self.minBlockZ() - 1, true),
                edge(self, south, self.minBlockX(), self.minBlockZ() + self.sizeBlocks(), true),
                edge(self, west, self.minBlockX() - 1, self.minBlockZ(), false),
                edge(self, east, self.minBlockX() + self.sizeBlocks(), self.minBlockZ(), false));
    }

    /// Samples `neighbour`'s surface along the border line starting at world block `firstX`/`firstZ`,
    /// one sample per neighbour cell.
    private static short[] edge(TileKey self, ColumnTile neighbour,
                                int firstX, int firstZ, boolean alongX) {
        if (neighbour == null) {
            return null;
        }
        TileKey neighbourKey = neighbour.key();
        // The number of levels by which the neighbour is coarser. Zero means the same level.
        int levels = neighbourKey.level() - self.level();
        if (levels < 0) {
            throw new IllegalArgumentException("Neighbour " + neighbourKey + " is finer than " + self
                    + "; concatenate rows instead");
        }
        // The first border block must lie inside the neighbour, or it does not border self on this
        // side.
        if (!TileKey.containing(neighbourKey.level(), firstX, firstZ).equals(neighbourKey)) {
            throw new IllegalArgumentException(neighbourKey + " does not border " + self + " at " + firstX
                    + ", " + firstZ);
        }
        int neighbourCell = neighbourKey.cellBlocks();
        // The neighbour cell holding the first border block. Later samples step one neighbour cell
        // along the border.
        int startX = (firstX - neighbourKey.minBlockX()) / neighbourCell;
        int startZ = (firstZ - neighbourKey.minBlockZ()) / neighbourCell;
        // Each coarser level halves the samples: one level gives 32 and six give 1. More than six
        // gives 0, which check rejects.
        short[] samples = new short[TileKey.CELLS_PER_SIDE >> levels];
        for (int i = 0; i < samples.length; i++) {
            int index = alongX ? ColumnTile.index(startX + i, startZ) : ColumnTile.index(startX, startZ + i);
            samples[i] = neighbour.surface(index);
        }
        return samples;
    }

    private static void check(String side, short[] samples) {
        if (samples == null) {
            return;
        }
        int n = samples.length;
        // A power of two has exactly one set bit. n < 1 also rejects an empty edge.
        if (n < 1 || n > MAX_SAMPLES || Integer.bitCount(n) != 1) {
            throw new IllegalArgumentException(side + " edge needs a power-of-two length in 1.." + MAX_SAMPLES
                    + ", got " + n);
        }
    }
}
