package dev.quanovan.lod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Function;

/// Hides selected tiles that lie wholly below the horizon formed by nearer tiles. The horizon is kept
/// per azimuth sector around the camera as the steepest slope (height over horizontal distance) below
/// which every ray of the sector is known to hit solid ground. Tiles are taken front to back; a tile
/// whose every part stays below that horizon in every sector it touches is hidden, the others are drawn
/// and lend their solid parts to the horizon for the tiles behind them. Only ground at least the
/// occluder distance away counts as solid, since nearer ground is drawn by the game itself.
///
/// A part blocks the sectors that lie wholly inside its azimuth span. A sector across the edge between
/// two parts is blocked by the pair that covers it from its two ends, at the lower of their slopes.
/// Every bound is taken the safe way, so a hidden tile is never seen from the camera position given.
public final class HorizonCuller {
    /// Azimuth sectors around the camera.
    private static final int SECTORS = 2048;
    private static final double SECTOR = 2 * Math.PI / SECTORS;

    /// Per sector: the steepest slope known to be blocked, or -infinity.
    private final double[] horizon = new double[SECTORS];
    /// Per sector: the part covering it from its low end furthest, as the fraction of the sector it
    /// reaches, and its slope.
    private final double[] lowReach = new double[SECTORS];
    private final double[] lowSlope = new double[SECTORS];
    /// Per sector: the part covering it from its high end furthest, as the fraction where it starts.
    private final double[] highStart = new double[SECTORS];
    private final double[] highSlope = new double[SECTORS];
    /// Drawn parts not yet in the horizon, nearest far edge first.
    private final PriorityQueue<Occluder> pending = new PriorityQueue<>((a, b) -> Double.compare(a.far, b.far));

    private record Occluder(double far, double low, double high, double slope) {
    }

    /// Culls without a margin: the exact horizon, for reference checks.
    public Result cull(List<TileKey> drawFrontToBack, double camX, double camY, double camZ,
                       double occluderDistance, Function<TileKey, TileOcclusion> occlusion) {
        return cull(drawFrontToBack, camX, camY, camZ, occluderDistance, occlusion, 0);
    }

    /// Culls the draw list, which must be sorted by nearest horizontal distance from the camera.
    /// A tile is hidden only when it stays at least `margin` blocks below the horizon. Tiles without an
    /// occlusion summary are drawn and occlude nothing.
    public Result cull(List<TileKey> drawFrontToBack, double camX, double camY, double camZ,
                       double occluderDistance, Function<TileKey, TileOcclusion> occlusion, double margin) {
        Arrays.fill(horizon, Double.NEGATIVE_INFINITY);
        Arrays.fill(lowReach, 0);
        Arrays.fill(highStart, 1);
        pending.clear();
        List<TileKey> visible = new ArrayList<>(drawFrontToBack.size());
        int hidden = 0;
        long hiddenTriangles = 0;
        long visibleTriangles = 0;
        boolean occluders = false;
        for (TileKey key : drawFrontToBack) {
            TileOcclusion summary = occlusion.apply(key);
            if (summary == null) {
                visible.add(key);
                continue;
            }
            double near = near(key.minBlockX(), key.minBlockZ(), key.sizeBlocks(), camX, camZ);
            // Parts that end before this tile begins lie in front of it along every ray.
            while (!pending.isEmpty() && pending.peek().far <= near) {
                commit(pending.poll());
                occluders = true;
            }
            if (occluders && hidden(key, summary, camX, camY, camZ, margin)) {
                hidden++;
                hiddenTriangles += summary.triangles();
                continue;
            }
            visible.add(key);
            visibleTriangles += summary.triangles();
            addOccluders(key, summary, camX, camY, camZ, occluderDistance);
        }
        // Without occluders nothing ever stood in front of another tile: the cull did not take part, and
        // nothing was hidden.
        return new Result(Collections.unmodifiableList(visible), hidden, hiddenTriangles, visibleTriangles,
                occluders);
    }

    private boolean hidden(TileKey key, TileOcclusion summary, double camX, double camY, double camZ,
                           double margin) {
        double partSize = key.sizeBlocks() / (double) TileOcclusion.PARTS;
        for (int pz = 0; pz < TileOcclusion.PARTS; pz++) {
            for (int px = 0; px < TileOcclusion.PARTS; px++) {
                short top = summary.top(px, pz);
                if (top == TileOcclusion.NONE) {
                    continue;
                }
                double x0 = key.minBlockX() + px * partSize;
                double z0 = key.minBlockZ() + pz * partSize;
                double near = near(x0, z0, partSize, camX, camZ);
                if (near <= 0) {
                    return false;
                }
                // The steepest slope at which anything of the part can be seen.
                double rise = top + margin - camY;
                double slope = rise / (rise > 0 ? near : far(x0, z0, partSize, camX, camZ));
                // Every sector the part touches, even in part, must block it.
                double[] span = span(x0, z0, partSize, camX, camZ);
                int from = (int) Math.floor(span[0] / SECTOR);
                int to = (int) Math.floor(span[1] / SECTOR);
                for (int s = from; s <= to; s++) {
                    if (!(slope < horizon[s & (SECTORS - 1)])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void addOccluders(TileKey key, TileOcclusion summary, double camX, double camY, double camZ,
                              double occluderDistance) {
        double partSize = key.sizeBlocks() / (double) TileOcclusion.PARTS;
        for (int pz = 0; pz < TileOcclusion.PARTS; pz++) {
            for (int px = 0; px < TileOcclusion.PARTS; px++) {
                short floor = summary.floor(px, pz);
                if (floor == TileOcclusion.NONE) {
                    continue;
                }
                double x0 = key.minBlockX() + px * partSize;
                double z0 = key.minBlockZ() + pz * partSize;
                double near = near(x0, z0, partSize, camX, camZ);
                if (near < occluderDistance || near <= 0) {
                    continue;
                }
                double far = far(x0, z0, partSize, camX, camZ);
                // Each ray of a sector wholly inside the part's span crosses it somewhere between near
                // and far, below which it meets the floor; the gentlest slope over that range is safe.
                double rise = floor - camY;
                double slope = rise / (rise > 0 ? far : near);
                double[] span = span(x0, z0, partSize, camX, camZ);
                pending.add(new Occluder(far, span[0] / SECTOR, span[1] / SECTOR, slope));
            }
        }
    }

    /// Adds one part, its span given in sectors, to the horizon.
    private void commit(Occluder o) {
        int first = (int) Math.floor(o.low);
        int last = (int) Math.floor(o.high);
        for (int s = first; s <= last; s++) {
            int i = s & (SECTORS - 1);
            // The part's span within sector s, as fractions of the sector.
            double from = Math.max(0, o.low - s);
            double to = Math.min(1, o.high - s);
            if (to <= from) {
                continue;
            }
            if (from == 0 && to == 1) {
                horizon[i] = Math.max(horizon[i], o.slope);
            } else if (from == 0) {
                if (to >= highStart[i]) {
                    horizon[i] = Math.max(horizon[i], Math.min(o.slope, highSlope[i]));
                }
                if (to > lowReach[i] || to == lowReach[i] && o.slope > lowSlope[i]) {
                    lowReach[i] = to;
                    lowSlope[i] = o.slope;
                }
            } else if (to == 1) {
                if (from <= lowReach[i] && lowReach[i] > 0) {
                    horizon[i] = Math.max(horizon[i], Math.min(o.slope, lowSlope[i]));
                }
                if (from < highStart[i] || from == highStart[i] && o.slope > highSlope[i]) {
                    highStart[i] = from;
                    highSlope[i] = o.slope;
                }
            }
        }
    }

    /// Horizontal distance from the camera to the nearest point of the square.
    private static double near(double x0, double z0, double size, double camX, double camZ) {
        double dx = Math.max(Math.max(x0 - camX, camX - (x0 + size)), 0);
        double dz = Math.max(Math.max(z0 - camZ, camZ - (z0 + size)), 0);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /// Horizontal distance from the camera to the farthest corner of the square.
    private static double far(double x0, double z0, double size, double camX, double camZ) {
        double dx = Math.max(Math.abs(x0 - camX), Math.abs(x0 + size - camX));
        double dz = Math.max(Math.abs(z0 - camZ), Math.abs(z0 + size - camZ));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /// The azimuth range `[low, high]` of a square the camera is outside of, with `high - low < pi`;
    /// `low` may be negative, and sector indices wrap.
    private static double[] span(double x0, double z0, double size, double camX, double camZ) {
        double first = Math.atan2(z0 - camZ, x0 - camX);
        double low = 0;
        double high = 0;
        for (int c = 1; c < 4; c++) {
            double a = Math.atan2(z0 + (c >> 1) * size - camZ, x0 + (c & 1) * size - camX) - first;
            // Relative to the first corner every corner lies within half a turn.
            a = a > Math.PI ? a - 2 * Math.PI : a < -Math.PI ? a + 2 * Math.PI : a;
            low = Math.min(low, a);
            high = Math.max(high, a);
        }
        return new double[] {first + low, first + high};
    }

    /// The cull's outcome: the tiles still drawn, front to back, and what was hidden. `active()` is
    /// false when the cull did not take part because no tile stood in front of another.
    public record Result(List<TileKey> visible, int hidden, long hiddenTriangles, long visibleTriangles,
                         boolean active) {
    }
}
