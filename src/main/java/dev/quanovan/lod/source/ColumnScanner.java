package dev.quanovan.lod.source;

/**
 * The top-down scan of one chunk column.
 *
 * <p>From the start height the scan passes open blocks (air, plants, vines, water) down to the first block that
 * forms a surface, noting the water top, the cover lying on the surface and the vines hanging in the open. Under
 * the surface lies the upper slab: blocks of the surface's kind (leaves, or anything else that forms a surface).
 * Where another kind begins right under it (a trunk under a canopy) the column is split with its ground at the
 * slab's bottom; where open blocks begin (an overhang, a canopy over the ground) the scan goes on down the gap
 * to the ground. A slab reaching {@link #MAX_SLAB} blocks down is taken for solid ground, so caves under it are
 * not seen. Below the top of the lower column (the surface, or the ground under a gap) the wall layers are
 * the first block of another kind (sub) and the next one after it (rock), within {@link #LAYER_SEARCH} blocks.
 */
final class ColumnScanner {
    /** Info bit: the block forms a surface. */
    static final int SURFACE = 1;
    /** Info bit: the block is water. */
    static final int WATER = 2;
    /** Info bit: the block is a vine; its sides are packed above {@link #SIDES_SHIFT}. */
    static final int VINE = 8;
    /** Info bit: the block is a thin cover (a plant, a layer) with a {@link SurfaceRules} role. */
    static final int THIN = 0x10;
    /** Info bit: a surface block of the leaves kind. */
    static final int LEAVES = 0x20;
    private static final int SIDES_SHIFT = 12;

    /** Deepest upper slab; a thicker one is the ground itself. */
    static final int MAX_SLAB = 32;
    /** How far below the wall top the layers are looked for. */
    static final int LAYER_SEARCH = 64;

    private static final int ABSENT = -32768;

    private ColumnScanner() {
    }

    /** The blocks of one chunk, by chunk-local x and z and world y. */
    interface Blocks {
        /** Bits 1 surface, 2 water, 4 only surface, 8 vine, 0x10 thin; 0 for an empty or missing section. */
        int sectionFlags(int sectionY);

        int info(int x, int y, int z);

        int id(int x, int y, int z);

        /** The block id every block of the section has, or {@code Integer.MIN_VALUE}. */
        int uniformId(int sectionY);
    }

    /** What one scan found; heights are one above the block they name, or -32768. */
    static final class Column {
        int surface;
        int water;
        /** Info of the cover on the surface, 0 if none. */
        int onSurface;
        /** The lower edge of the upper slab of a split column. */
        int bottom;
        /** The top of what lies under the slab: the floor of a gap, or {@code bottom} under a trunk. */
        int ground;
        int onGround;
        /** The top block of the lower column, and where its sub and rock layers begin; MIN_VALUE if none. */
        int wallTopY;
        int subY;
        int rockY;
        /** The highest run of vines, both ends inclusive, and the sides it hangs on. */
        int vineLow;
        int vineHigh;
        int vineSides;

        boolean hasVines() {
            return vineHigh != ABSENT && vineSides != 0;
        }

        boolean hasGap() {
            return bottom != ABSENT && ground < bottom;
        }

        private void reset() {
            surface = water = bottom = ground = vineLow = vineHigh = ABSENT;
            onSurface = onGround = vineSides = 0;
            wallTopY = subY = rockY = Integer.MIN_VALUE;
        }
    }

    /** The info bits of a vine hanging on {@code sides} (1 north, 2 east, 4 south, 8 west). */
    static int vineInfo(int sides) {
        return VINE | (sides & 0xF) << SIDES_SHIFT;
    }

    static void scan(Blocks blocks, int x, int z, int startY, int minY, Column out) {
        out.reset();
        int y = open(blocks, x, z, startY, minY, out);
        if (y < minY) {
            return;
        }
        out.surface = y + 1;
        out.onSurface = out.onGround;
        out.onGround = 0;
        int kind = blocks.info(x, y, z) & LEAVES;
        int slabTop = y;
        int info;
        do {
            y--;
            if (y < minY || slabTop - y >= MAX_SLAB) {
                layers(blocks, x, z, slabTop, minY, out);
                return;
            }
            info = blocks.info(x, y, z);
        } while ((info & SURFACE) != 0 && (info & LEAVES) == kind);
        out.bottom = y + 1;
        if ((info & SURFACE) != 0) {
            out.ground = out.bottom;
            return;
        }
        y = open(blocks, x, z, y, minY, out);
        if (y >= minY) {
            out.ground = y + 1;
            layers(blocks, x, z, y, minY, out);
        }
    }

    /**
     * Passes open blocks from {@code y} down, recording water and vines, and returns the y of the first surface
     * block (below minY if none), leaving the cover right above it in {@code out.onGround}.
     */
    private static int open(Blocks blocks, int x, int z, int y, int minY, Column out) {
        int cover = 0;
        while (y >= minY) {
            int sectionY = y >> 4;
            if (blocks.sectionFlags(sectionY) == 0) {
                cover = 0;
                y = (sectionY << 4) - 1;
                continue;
            }
            int info = blocks.info(x, y, z);
            if ((info & SURFACE) != 0) {
                break;
            }
            cover = 0;
            if ((info & WATER) != 0) {
                if (out.water == ABSENT) {
                    out.water = y + 1;
                }
            } else if ((info & VINE) != 0) {
                int sides = info >>> SIDES_SHIFT & 0xF;
                if (out.vineHigh == ABSENT) {
                    out.vineHigh = out.vineLow = y;
                    out.vineSides = sides;
                } else if (y == out.vineLow - 1) {
                    out.vineLow = y;
                    out.vineSides |= sides;
                }
            } else if ((info & THIN) != 0) {
                cover = info;
            }
            y--;
        }
        out.onGround = cover;
        return y;
    }

    private static void layers(Blocks blocks, int x, int z, int top, int minY, Column out) {
        out.wallTopY = top;
        int limit = Math.max(minY, top - LAYER_SEARCH);
        int sub = nextLayer(blocks, x, z, top, limit);
        if (sub != Integer.MIN_VALUE) {
            out.subY = sub;
            out.rockY = nextLayer(blocks, x, z, sub, limit);
        }
    }

    /** The first y below {@code from} with another block than there, if it forms a surface; else MIN_VALUE. */
    private static int nextLayer(Blocks blocks, int x, int z, int from, int limit) {
        int id = blocks.id(x, from, z);
        for (int y = from - 1; y >= limit; y--) {
            int sectionY = y >> 4;
            if (blocks.uniformId(sectionY) == id) {
                // The whole section repeats the block, so the search goes on under it.
                y = sectionY << 4;
                continue;
            }
            if (blocks.id(x, y, z) != id) {
                return (blocks.info(x, y, z) & SURFACE) != 0 ? y : Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }
}
