package dev.quanovan.lod;

/**
 * Address of one level-of-detail tile: an XZ square aligned to the quadtree.
 * A tile at level {@code L} spans {@code 64 << L} blocks on each axis, so a key
 * is a pure function of coordinates and needs no table.
 */
public record TileKey(int level, int x, int z) {
    /** Level 9 tiles span 32768 blocks. */
    public static final int MAX_LEVEL = 9;

    /** Cells along each side of a tile. */
    public static final int CELLS_PER_SIDE = 64;

    public TileKey {
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("LOD level outside 0.." + MAX_LEVEL + ": " + level);
        }
    }

    /** Tile at {@code level} containing block {@code (blockX, blockZ)}. */
    public static TileKey containing(int level, int blockX, int blockZ) {
        // Arithmetic shift floors negative blocks: block -1 lies in tile -1 at every level.
        int shift = 6 + level;
        return new TileKey(level, blockX >> shift, blockZ >> shift);
    }

    /**
     * Lowest level at which twice the tile size exceeds {@code radiusBlocks},
     * capped at {@link #MAX_LEVEL}.
     */
    public static int rootLevel(int radiusBlocks) {
        if (radiusBlocks < 0) {
            throw new IllegalArgumentException("Negative LOD radius: " + radiusBlocks);
        }
        int level = 0;
        // E.g. radius 200: 128 <= 200 moves to level 1, then 256 > 200 stops there.
        while (level < MAX_LEVEL && ((long) CELLS_PER_SIDE << (level + 1)) <= radiusBlocks) {
            level++;
        }
        return level;
    }

    public int sizeBlocks() {
        // 64 at level 0, 32768 at level 9.
        return CELLS_PER_SIDE << level;
    }

    /** Blocks spanned by each of this tile's cells along one axis. */
    public int cellBlocks() {
        return 1 << level;
    }

    public int minBlockX() {
        return x * sizeBlocks();
    }

    public int minBlockZ() {
        return z * sizeBlocks();
    }

    /** The containing tile one level up, or {@code null} at {@link #MAX_LEVEL}. */
    public TileKey parent() {
        // x >> 1 floors, so tile -1 has parent -1.
        return level == MAX_LEVEL ? null : new TileKey(level + 1, x >> 1, z >> 1);
    }

    /**
     * Child quadrant at level-1. Quadrant bits: {@code qx + 2*qz}, where qx and
     * qz are 0 for the low half of each axis.
     */
    public TileKey child(int quadrant) {
        if (level == 0) {
            throw new IllegalStateException("Level 0 tiles have no children");
        }
        // The low bit of each child coordinate selects the half, matching the quadrant bits.
        return new TileKey(level - 1, (x << 1) | (quadrant & 1), (z << 1) | ((quadrant >> 1) & 1));
    }

    /**
     * Packs the key into one long: level in bits 60..63, x in bits 30..59,
     * z in bits 0..29, each coordinate as a sign-extended 30-bit field.
     */
    public long pack() {
        return pack(level, x, z);
    }

    public static long pack(int level, int x, int z) {
        // Coordinates round-trip only within the signed 30-bit range, -2^29 to 2^29-1. Levels 0..9
        // fit the top four bits.
        return ((long) level << 60) | (((long) x & 0x3fff_ffffL) << 30) | ((long) z & 0x3fff_ffffL);
    }

    public static TileKey unpack(long packed) {
        int level = (int) (packed >>> 60);
        int x = (int) ((packed >>> 30) & 0x3fff_ffffL);
        int z = (int) (packed & 0x3fff_ffffL);
        // Shifting left then arithmetically right copies bit 29 upward, restoring negative
        // coordinates.
        return new TileKey(level, (x << 2) >> 2, (z << 2) >> 2);
    }

    /**
     * Its level field reads 15, which no valid key has, so it never equals a packed key.
     */
    public static final long NO_PACKED_PARENT = -1L;

    /** Level field of a packed key. */
    public static int packedLevel(long packed) {
        return (int) (packed >>> 60);
    }

    /**
     * The containing tile one level up, computed directly on packed keys
     * without allocating; {@link #NO_PACKED_PARENT} at {@link #MAX_LEVEL}.
     */
    public static long parentPacked(long packed) {
        int level = packedLevel(packed);
        if (level >= MAX_LEVEL) {
            return NO_PACKED_PARENT;
        }
        // The cast binds before the shifts, so this sign-extends as unpack() does.
        int x = (int) (packed >>> 30 & 0x3fff_ffffL) << 2 >> 2;
        int z = (int) (packed & 0x3fff_ffffL) << 2 >> 2;
        return pack(level + 1, x >> 1, z >> 1);
    }
}
