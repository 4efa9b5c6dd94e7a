package dev.quanovan.lod.source;

import java.util.Arrays;
import java.util.Locale;

/**
 * Finds ocean-floor tops from a density that is sampled only at cell corners and interpolated in
 * between, as the world's noise fill does: a column's density at {@code y} is the trilinear blend
 * of the eight corners of its cell, and the column is solid where that blend is positive.
 *
 * <p>Corner columns are shared by every sampled column of the cells around them, so each is sampled
 * at most once per run, and only over the corners a search needs. {@link Mode#EXHAUSTIVE} samples
 * every corner; the seeded modes start from a neighbour's top and sample a few corners around it.
 */
final class CornerTileSearch {
    /** Corners sampled on each side of a seed before the window moves. */
    private static final int WINDOW = 2;

    enum Mode {
        /** Every corner of every corner column. */
        EXHAUSTIVE,
        /** A window around the neighbour's top, moved until it holds the top. */
        SEEDED,
        /** Seeded, but a column whose window had to move is searched again in full. */
        RESEEDED
    }

    /** What one run sampled. */
    static final class Stats {
        /** Corner columns searched. */
        int cornerColumns;
        /** Corner densities sampled. */
        long samples;
        /** Sampler calls. */
        int calls;
        /** Corner columns searched in full after a seeded search left its window. */
        int reseeded;

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%d corner columns, %d samples in %d calls, %d reseeded",
                    cornerColumns, samples, calls, reseeded);
        }
    }

    /**
     * Samples the density of the corner column at block {@code (x, z)} for corners {@code fromCorner}
     * through {@code toCorner} (inclusive) into {@code values} from {@code offset}; corner {@code c}
     * lies at {@code bottom + c * cellHeight}.
     */
    @FunctionalInterface
    interface ColumnSampler {
        void sample(int x, int z, int fromCorner, int toCorner, double[] values, int offset);
    }

    private final int cellWidth;
    private final int cellHeight;
    private final int bottomY;
    private final int corners;
    private final int minY;

    CornerTileSearch(int cellWidth, int cellHeight, int bottomY, int corners, int minY) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.bottomY = bottomY;
        this.corners = corners;
        this.minY = minY;
    }

    /**
     * Fills {@code out[i + count * k]} with the floor top (the first air y above solid, {@code minY}
     * where the column has no solid) of the column at {@code (originX + i * step, originZ + k * step)}.
     */
    Stats run(int originX, int originZ, int step, int count, ColumnSampler sampler, Mode mode, short[] out) {
        Stats stats = new Stats();
        Axis xs = new Axis(originX, step, count);
        Axis zs = new Axis(originZ, step, count);
        Columns columns = new Columns(xs, zs, sampler, stats);
        // Row by row; each corner column is seeded from the one before it, or from the start of the
        // row above.
        for (int b = 0; b < zs.coords.length; b++) {
            for (int a = 0; a < xs.coords.length; a++) {
                int column = b * xs.coords.length + a;
                int seed = a > 0 ? columns.top[column - 1] : b > 0 ? columns.top[column - xs.coords.length] : -1;
                stats.cornerColumns++;
                if (mode == Mode.EXHAUSTIVE || (a == 0 && b == 0)) {
                    columns.top[column] = columns.highestSolid(column, 0, corners - 1);
                } else {
                    columns.top[column] = seeded(columns, column, Math.max(seed, 0), mode, stats);
                }
            }
        }
        for (int k = 0; k < count; k++) {
            for (int i = 0; i < count; i++) {
                out[i + count * k] = (short) floorTop(columns, xs, zs, i, k);
            }
        }
        return stats;
    }

    private int seeded(Columns columns, int column, int seed, Mode mode, Stats stats) {
        int lo = Math.max(0, seed - WINDOW);
        int hi = Math.min(corners - 1, seed + WINDOW);
        // The way the window has moved: up 1, down -1. It never turns back.
        int direction = 0;
        while (true) {
            int top = columns.highestSolid(column, lo, hi);
            if (top == hi && hi < corners - 1 && direction >= 0) {
                // Solid up to the window's top: the floor is higher.
                direction = 1;
                lo = hi + 1;
                hi = Math.min(corners - 1, hi + 2 * WINDOW + 1);
                continue;
            }
            if (top < 0 && lo > 0 && direction <= 0) {
                // Air all through the window: the floor is lower.
                direction = -1;
                hi = lo - 1;
                lo = Math.max(0, lo - 2 * WINDOW - 1);
                continue;
            }
            if (top < 0 && direction > 0) {
                // Moved up past the last solid corner: the top of the window before.
                top = lo - 1;
            }
            if (direction != 0 && mode == Mode.RESEEDED) {
                stats.reseeded++;
                return columns.highestSolid(column, 0, corners - 1);
            }
            return top;
        }
    }

    /** The floor top of sampled column (i, k) from the four corner columns of its cell. */
    private int floorTop(Columns columns, Axis xs, Axis zs, int i, int k) {
        int a = xs.low[i];
        int b = zs.low[k];
        int width = xs.coords.length;
        int c00 = b * width + a;
        int c10 = c00 + 1;
        int c01 = c00 + width;
        int c11 = c01 + 1;
        double fx = xs.fraction[i];
        double fz = zs.fraction[k];
        int top = Math.max(Math.max(columns.top[c00], columns.top[c10]), Math.max(columns.top[c01], columns.top[c11]));
        if (top < 0) {
            return minY;
        }
        // Above the highest solid corner every blend is air; the floor lies in the cell just above it
        // or lower.
        for (int c = Math.min(top, corners - 1); c >= 0; c--) {
            double low = blend(columns, c00, c10, c01, c11, c, fx, fz);
            if (c == corners - 1) {
                if (low > 0) {
                    return bottomY + c * cellHeight + 1;
                }
                continue;
            }
            double high = blend(columns, c00, c10, c01, c11, c + 1, fx, fz);
            if (low <= 0 && high <= 0) {
                continue;
            }
            for (int j = cellHeight - 1; j >= 0; j--) {
                if (low + (high - low) * j / cellHeight > 0) {
                    return bottomY + c * cellHeight + j + 1;
                }
            }
        }
        return minY;
    }

    private static double blend(Columns columns, int c00, int c10, int c01, int c11, int corner, double fx, double fz) {
        double v00 = columns.value(c00, corner);
        double v10 = columns.value(c10, corner);
        double v01 = columns.value(c01, corner);
        double v11 = columns.value(c11, corner);
        double near = v00 + (v10 - v00) * fx;
        double far = v01 + (v11 - v01) * fx;
        return near + (far - near) * fz;
    }

    /** The corner coordinates along one axis that the sampled columns need, and where each column sits. */
    private final class Axis {
        final int[] coords;
        /** Index in {@link #coords} of each sampled column's lower corner. */
        final int[] low;
        /** Each sampled column's position between its two corners, 0 to below 1. */
        final double[] fraction;

        Axis(int origin, int step, int count) {
            int[] lows = new int[count];
            int[] all = new int[2 * count];
            for (int i = 0; i < count; i++) {
                int block = origin + i * step;
                lows[i] = Math.floorDiv(block, cellWidth) * cellWidth;
                all[2 * i] = lows[i];
                all[2 * i + 1] = lows[i] + cellWidth;
            }
            coords = Arrays.stream(all).sorted().distinct().toArray();
            low = new int[count];
            fraction = new double[count];
            for (int i = 0; i < count; i++) {
                low[i] = Arrays.binarySearch(coords, lows[i]);
                fraction[i] = (origin + i * step - lows[i]) / (double) cellWidth;
            }
        }
    }

    /** Corner densities of every corner column, sampled as they are first needed. */
    private final class Columns {
        private final Axis xs;
        private final Axis zs;
        private final ColumnSampler sampler;
        private final Stats stats;
        private final double[] values;
        private final boolean[] sampled;
        /** Highest solid corner per column, -1 for none. */
        final int[] top;

        Columns(Axis xs, Axis zs, ColumnSampler sampler, Stats stats) {
            this.xs = xs;
            this.zs = zs;
            this.sampler = sampler;
            this.stats = stats;
            int count = xs.coords.length * zs.coords.length;
            values = new double[count * corners];
            sampled = new boolean[count * corners];
            top = new int[count];
        }

        double value(int column, int corner) {
            ensure(column, corner, corner);
            return values[column * corners + corner];
        }

        /** The highest corner in {@code [from, to]} whose density is solid, or -1. */
        int highestSolid(int column, int from, int to) {
            ensure(column, from, to);
            for (int c = to; c >= from; c--) {
                if (values[column * corners + c] > 0) {
                    return c;
                }
            }
            return -1;
        }

        private void ensure(int column, int from, int to) {
            int base = column * corners;
            int c = from;
            while (c <= to) {
                if (sampled[base + c]) {
                    c++;
                    continue;
                }
                int end = c;
                while (end < to && !sampled[base + end + 1]) {
                    end++;
                }
                sampler.sample(xs.coords[column % xs.coords.length], zs.coords[column / xs.coords.length], c, end,
                        values, base + c);
                Arrays.fill(sampled, base + c, base + end + 1, true);
                stats.samples += end - c + 1;
                stats.calls++;
                c = end + 1;
            }
        }
    }
}
