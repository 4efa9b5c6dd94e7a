package dev.quanovan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The memory governor: the radius shrinks while evictions leave holes inside it, and grows back in calm. */
class RadiusGovernorTest {
    private static final long SECOND = 1_000_000_000L;
    private static final int CONFIGURED = 2048, MINIMUM = 1024;
    private static final long BUDGET = 1L << 30;

    private final RadiusGovernor governor = new RadiusGovernor();

    /** One upload pass at {@code seconds}, the camera at x {@code x}. */
    private boolean pass(double seconds, double x, int evictedInside, int missing, long resident) {
        return governor.update((long) (seconds * SECOND), x, 0, CONFIGURED, MINIMUM, evictedInside, missing, resident,
                BUDGET);
    }

    @Test
    void evictionsInsideTheRadiusShrinkItOnlyWhileTilesAreMissingAndNotBelowTheMinimum() {
        assertFalse(pass(0, 0, 5, 0, BUDGET));
        assertFalse(pass(0, 0, 0, 5, BUDGET));
        assertEquals(CONFIGURED, governor.radius(CONFIGURED));

        assertTrue(pass(0, 0, 5, 5, BUDGET));
        assertTrue(governor.limited());
        assertEquals(1840, governor.radius(CONFIGURED));
        // Two seconds between steps.
        assertFalse(pass(1.9, 0, 5, 5, BUDGET));
        assertTrue(pass(2, 0, 5, 5, BUDGET));
        assertEquals(1664, governor.radius(CONFIGURED));
        for (int step = 2; step < 20; step++) {
            pass(2 * step, 0, 5, 5, BUDGET);
        }
        assertEquals(MINIMUM, governor.radius(CONFIGURED));
        assertFalse(pass(100, 0, 5, 5, BUDGET));
        // A smaller configured radius is never raised to the minimum.
        assertEquals(512, governor.radius(512));
    }

    @Test
    void theRadiusGrowsBackAfterTenCalmSecondsUpToBelowTheRadiusThatOverflowed() {
        assertTrue(pass(0, 0, 5, 5, BUDGET));
        assertEquals(1840, governor.radius(CONFIGURED));
        // Calm is no missing tile and resident memory under 85 % of the budget, for ten seconds.
        assertFalse(pass(5, 0, 0, 0, BUDGET / 2));
        assertFalse(pass(14, 0, 0, 1, BUDGET / 2));
        assertFalse(pass(15, 0, 0, 0, (long) (BUDGET * 0.9)));
        assertFalse(pass(16, 0, 0, 0, BUDGET / 2));
        assertFalse(pass(25.9, 0, 0, 0, BUDGET / 2));
        // By a tenth, but to no more than 95 % of the radius that overflowed.
        assertTrue(pass(26, 0, 0, 0, BUDGET / 2));
        assertEquals(1952, governor.radius(CONFIGURED));
        assertFalse(pass(35, 0, 0, 0, BUDGET / 2));
        assertFalse(pass(45, 0, 0, 0, BUDGET / 2));
        assertEquals(1952, governor.radius(CONFIGURED));

        // A quarter of that radius away from where it overflowed, the ceiling goes, and so does the cap.
        assertTrue(pass(46, 600, 0, 0, BUDGET / 2));
        assertFalse(governor.limited());
        assertEquals(CONFIGURED, governor.radius(CONFIGURED));
    }
}
