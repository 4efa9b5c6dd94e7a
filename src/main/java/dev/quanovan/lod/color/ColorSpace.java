package dev.quanovan.lod.color;

/**
 * The arithmetic that tile stages apply to colours. {@link #ARGB} works on packed ARGB values; a look
 * space (see {@code LookSpaces}) overrides every operation to record it as a look handle instead, so a
 * stage written against this class runs unchanged in either.
 */
public class ColorSpace {
    /** Plain channel arithmetic on {@code 0xAARRGGBB}. */
    public static final ColorSpace ARGB = new ColorSpace();

    protected ColorSpace() {
    }

    /** A fresh accumulator for averaging colours of this space. */
    public Mean mean() {
        return new Mean();
    }

    /** Darkens by {@code factor}, keeping alpha. */
    public int shade(int color, float factor) {
        return Argb.shade(color, factor);
    }

    /** {@code overlay} composited over {@code base} by the overlay's alpha. */
    public int blend(int base, int overlay) {
        int a = Argb.alpha(overlay);
        if (a == 0) {
            return base;
        }
        if (a == 255) {
            return overlay;
        }
        int keep = 255 - a;
        int alpha = a + (Argb.alpha(base) * keep + 127) / 255;
        return Argb.of(alpha,
                (Argb.red(overlay) * a + Argb.red(base) * keep + 127) / 255,
                (Argb.green(overlay) * a + Argb.green(base) * keep + 127) / 255,
                (Argb.blue(overlay) * a + Argb.blue(base) * keep + 127) / 255);
    }

    /** False for a colour that shows nothing (zero alpha, which also covers "no colour", 0). */
    public boolean visible(int color) {
        return Argb.alpha(color) != 0;
    }

    /** The same colour with full alpha. */
    public int opaque(int color) {
        return color | 0xFF000000;
    }

    /** Every channel {@code t} of the way from {@code a} to {@code b}. */
    public int lerp(int a, int b, float t) {
        return Argb.lerp(a, b, t);
    }

    /**
     * Tints a wall part by the vines of its neighbours. Entry {@code k} below {@code count} is a vine
     * colour covering {@code coverages[k]} of one side of the part; of the part's four sides,
     * {@code openSides} are seen. The base moves toward the coverage-weighted vine colour by the
     * covered share of the seen sides (at most all of it). Alpha stays the base's.
     */
    public int vineTint(int base, int[] colors, float[] coverages, int count, int openSides) {
        float covered = 0;
        float r = 0;
        float g = 0;
        float b = 0;
        for (int k = 0; k < count; k++) {
            float c = coverages[k];
            covered += c;
            r += c * Argb.red(colors[k]);
            g += c * Argb.green(colors[k]);
            b += c * Argb.blue(colors[k]);
        }
        if (covered <= 0) {
            return base;
        }
        // A vine always hangs on a seen side, so the sides counted are at least the vines counted.
        float share = Math.min(1.0f, covered / Math.max(openSides, count));
        int vine = Argb.of(Argb.alpha(base), Math.round(r / covered), Math.round(g / covered),
                Math.round(b / covered));
        return Argb.lerp(base, vine, share);
    }

    /**
     * Averages the colours added since {@link #clear}. The ARGB mean rounds each channel; a look
     * space's mean records its inputs as one look.
     */
    public static class Mean {
        private long alpha;
        private long red;
        private long green;
        private long blue;
        private int count;

        protected Mean() {
        }

        public void clear() {
            alpha = red = green = blue = 0;
            count = 0;
        }

        public void add(int color) {
            alpha += Argb.alpha(color);
            red += Argb.red(color);
            green += Argb.green(color);
            blue += Argb.blue(color);
            count++;
        }

        public int count() {
            return count;
        }

        /** The mean of every channel, alpha included (water keeps its translucency); 0 when empty. */
        public int mean() {
            if (count == 0) {
                return 0;
            }
            return Argb.of(round(alpha), round(red), round(green), round(blue));
        }

        /** The mean colour with full alpha, as surfaces are drawn; 0 when empty. */
        public int opaqueMean() {
            if (count == 0) {
                return 0;
            }
            return 0xFF000000 | Argb.of(0, round(red), round(green), round(blue));
        }

        private int round(long sum) {
            return (int) ((sum + count / 2) / count);
        }
    }
}
