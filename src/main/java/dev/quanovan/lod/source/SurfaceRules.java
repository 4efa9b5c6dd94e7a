package dev.quanovan.lod.source;

/**
 * The role a cover block (a plant, a layer) plays on the surface it sits on. The role is packed into the
 * block's scan info by {@link BlockColors}; a snow cover turns the covered column's material to snow.
 */
final class SurfaceRules {
    /** A plant standing on the surface: it tints the surface but leaves its material. */
    static final int PLANT = 1;
    /** A thin layer lying on the surface. */
    static final int LAYER = 2;
    /** Snow lying on the surface: the column reads as snow. */
    static final int SNOW = 4;

    private static final int SHIFT = 8;

    private SurfaceRules() {
    }

    /** The role bits of a cover block's info; 0 for a block that is no cover. */
    static int role(int info) {
        return info >>> SHIFT & 0xF;
    }

    /** The info bits that carry {@code role}. */
    static int info(int role) {
        return (role & 0xF) << SHIFT;
    }
}
