package dev.quanovan.config;

import dev.quanovan.client.LodSettings;
import java.util.ArrayList;
import java.util.List;

/**
 * The streaming radius's finite steps: 32 → 512 by 16, then 576 → 1024 by 64, then
 * 1280 → 4096 by 256. The radius slider walks this list: one step per grip notch and arrow key.
 *
 * <p>Locating an arbitrary chunk distance on the list is nearest-step snapping ({@link #nearest}).
 */
public final class RadiusSteps {
    private RadiusSteps() {}

    /** Steps of 16 chunks up to this radius. */
    static final int FINE_UNTIL = 512;

    /** Steps of 64 chunks up to this radius; steps of 256 beyond it. */
    static final int MEDIUM_UNTIL = 1024;

    /**
     * 31 fine, 8 medium and 12 coarse steps: 51 in all, with index 0 at 32 and index 50 at 4096.
     */
    private static final int[] STEPS = build();

    private static int[] build() {
        final List<Integer> values = new ArrayList<>();
        for (int radius = 32; radius <= FINE_UNTIL; radius += 16) values.add(radius);
        for (int radius = FINE_UNTIL + 64; radius <= MEDIUM_UNTIL; radius += 64) values.add(radius);
        for (int radius = MEDIUM_UNTIL + 256; radius <= LodSettings.MAX_RADIUS_CHUNKS; radius += 256) values.add(radius);
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The number of steps. */
    public static int count() {
        return STEPS.length;
    }

    /** The step at {@code index}, clamped into range. */
    public static int at(final int index) {
        return STEPS[Math.clamp(index, 0, STEPS.length - 1)];
    }

    /** The index of the step nearest {@code chunks} (exact match returns it). */
    public static int nearest(final int chunks) {
        int best = 0;
        for (int i = 1; i < STEPS.length; i++) {
            // Strict less-than sends ties to the lower step, so 40 snaps to 32; anything below 32
            // snaps to index 0.
            if (Math.abs(STEPS[i] - chunks) < Math.abs(STEPS[best] - chunks)) {
                best = i;
            }
        }
        return best;
    }

    /** The grip position, [0, 1], of the step nearest {@code chunks}. */
    public static double toFraction(final int chunks) {
        return (double) nearest(chunks) / (STEPS.length - 1);
    }

    /** The step at a grip position, [0, 1]. */
    public static int fromFraction(final double fraction) {
        // A fraction of 0.5 picks index 25, radius 432; out-of-range fractions are clamped first.
        return STEPS[(int) Math.round(Math.clamp(fraction, 0.0, 1.0) * (STEPS.length - 1))];
    }

    /** The step after the one nearest {@code chunks}, or the same value at the top. */
    public static int next(final int chunks) {
        // at clamps the index, so next at 4096 and previous at 32 return the same step.
        return at(nearest(chunks) + 1);
    }

    /** The step before the one nearest {@code chunks}, or the same value at the bottom. */
    public static int previous(final int chunks) {
        return at(nearest(chunks) - 1);
    }
}
