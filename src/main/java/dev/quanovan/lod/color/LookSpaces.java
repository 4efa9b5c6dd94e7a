package dev.quanovan.lod.color;

import java.util.Arrays;

/**
 * The colour spaces that compute in looks: each operation of {@link ColorSpace} interns its inputs and
 * itself as a look in one {@link LookTable} and returns the handle, and resolving that handle redoes the
 * operation in {@link ColorSpace#ARGB} on the resolved inputs. A stage run in a look space therefore
 * gives, once resolved, the colours it gives in ARGB.
 *
 * <p>Handle 0 stands for the ARGB value 0, no colour; where an ARGB result is known from the handles
 * alone (a blend with no overlay, a mean of one look) the input handle comes back instead of a new look.
 */
public final class LookSpaces {
    private final Space space;

    public LookSpaces(LookTable table) {
        this.space = new Space(table);
    }

    /**
     * The space that tiles of {@code level} are built or downsampled in. Every level computes in the
     * same table, so all levels share one space.
     */
    public Space forLevel(int level) {
        return space;
    }

    /** A look space; block colours in look form also make their base looks through it. */
    public static final class Space extends ColorSpace {
        private final LookTable table;

        private Space(LookTable table) {
            this.table = table;
        }

        /** The base look of a colour source in a biome, both numbered as the block colours number them. */
        public int base(int source, int biome) {
            return table.intern(LookTable.BASE, source, biome);
        }

        @Override
        public Mean mean() {
            return new LookMean(this);
        }

        @Override
        public int shade(int color, float factor) {
            return color == 0 || factor == 1 ? color : table.intern(LookTable.SHADE, color, Float.floatToIntBits(factor));
        }

        @Override
        public int blend(int base, int overlay) {
            // No overlay leaves the base, as a zero alpha does in ARGB.
            return overlay == 0 ? base : table.intern(LookTable.BLEND, base, overlay);
        }

        /** Block colours give handle 0 for an overlay that shows nothing, so any other look is seen. */
        @Override
        public boolean visible(int color) {
            return color != 0;
        }

        @Override
        public int opaque(int color) {
            int kind = table.kind(color);
            return kind == LookTable.OPAQUE || kind == LookTable.OPAQUE_MEAN ? color
                    : table.intern(LookTable.OPAQUE, color);
        }

        @Override
        public int lerp(int a, int b, float t) {
            if (a == b || t == 0) {
                return a;
            }
            return t == 1 ? b : table.intern(LookTable.LERP, a, b, Float.floatToIntBits(t));
        }

        @Override
        public int vineTint(int base, int[] colors, float[] coverages, int count, int openSides) {
            float covered = 0;
            int[] definition = new int[3 + 2 * count];
            definition[0] = LookTable.VINE;
            definition[1] = base;
            definition[2] = openSides;
            for (int k = 0; k < count; k++) {
                covered += coverages[k];
                definition[3 + 2 * k] = colors[k];
                definition[4 + 2 * k] = Float.floatToIntBits(coverages[k]);
            }
            return covered <= 0 ? base : table.intern(definition);
        }
    }

    /** Collects the looks added; their mean is the look of the sorted inputs, so order does not matter. */
    private static final class LookMean extends ColorSpace.Mean {
        private final Space space;
        private int[] looks = new int[4];
        private int count;

        LookMean(Space space) {
            this.space = space;
        }

        @Override
        public void clear() {
            count = 0;
        }

        @Override
        public void add(int color) {
            if (count == looks.length) {
                looks = Arrays.copyOf(looks, count * 2);
            }
            looks[count++] = color;
        }

        @Override
        public int count() {
            return count;
        }

        @Override
        public int mean() {
            return count == 0 ? 0 : same() ? looks[0] : intern(LookTable.MEAN);
        }

        @Override
        public int opaqueMean() {
            return count == 0 ? 0 : same() ? space.opaque(looks[0]) : intern(LookTable.OPAQUE_MEAN);
        }

        /** The mean of equal colours is that colour, in ARGB too. */
        private boolean same() {
            for (int k = 1; k < count; k++) {
                if (looks[k] != looks[0]) {
                    return false;
                }
            }
            return true;
        }

        private int intern(int kind) {
            int[] definition = new int[count + 1];
            definition[0] = kind;
            System.arraycopy(looks, 0, definition, 1, count);
            Arrays.sort(definition, 1, count + 1);
            return space.table.intern(definition);
        }
    }
}
