/*
 * Adapts a render radius in blocks to memory pressure. Each update call gets the current time and
 * load figures. When tiles are evicted inside the view while others are still missing, it shrinks
 * the limit by about a tenth. After a calm spell it regrows the limit step by step. A shrink
 * records the radius and camera spot where pressure hit as a ceiling, which caps regrowth until
 * the camera travels away or the configured radius changes; radius applies the limit, and a
 * negative limit means none.
 */
package dev.quanovan.client;

final class RadiusGovernor
{
    static final double SHRINK_FACTOR = 0.9;
    static final double GROW_FACTOR = 1.1;
    static final double CEILING_FACTOR = 0.95;
    static final long SHRINK_COOLDOWN_NANOS = 2_000_000_000L;
    static final long DWELL_NANOS = 10_000_000_000L;
    static final double CEILING_TRAVEL = 0.25;
    static final double GROW_BELOW = 0.85;

    private int limit = -1;
    private int ceiling = -1;
    private int configured = -1;
    /**
     * Half of Long.MIN_VALUE, so now minus this cannot overflow and reads as long ago; the first
     * shrink is then not held by the cooldown.
     */
    private long lastChange = Long.MIN_VALUE / 2;
    private double overflowX;
    private double overflowZ;
    /**
     * Long.MIN_VALUE marks that no calm spell is running.
     */
    private long calmSince = Long.MIN_VALUE;

    int radius(int configuredBlocks)
    {
        return this.limit < 0 ? configuredBlocks : Math.min(this.limit, configuredBlocks);
    }

    boolean limited()
    {
        return this.limit >= 0;
    }

    boolean update(long now, double cameraX, double cameraZ, int configuredBlocks, int minimumBlocks,
                   int evictedInside, int missing, long residentBytes, long budgetBytes)
    {
        if (configuredBlocks != this.configured)
        {
            this.configured = configuredBlocks;
            this.ceiling = -1;
        }
        int current = radius(configuredBlocks);
        if (evictedInside > 0 && missing > 0)
        {
            this.calmSince = Long.MIN_VALUE;
            if (now - this.lastChange < SHRINK_COOLDOWN_NANOS)
            {
                return false;
            }
            int floor = Math.min(minimumBlocks, configuredBlocks);
            // Example: current 512 gives 460.8, rounded to the chunk multiple 464; the result
            // never drops below the floor.
            int shrunk = Math.max(floor, roundToChunk(current * SHRINK_FACTOR));
            if (shrunk >= current)
            {
                return false;
            }
            this.ceiling = current;
            this.overflowX = cameraX;
            this.overflowZ = cameraZ;
            this.limit = shrunk;
            this.lastChange = now;
            return true;
        }
        // Example: a ceiling of 512 is forgotten once the camera is more than 128 blocks from
        // where it was set.
        if (this.ceiling >= 0
            && Math.hypot(cameraX - this.overflowX, cameraZ - this.overflowZ) > CEILING_TRAVEL * this.ceiling)
        {
            this.ceiling = -1;
        }
        if (this.limit < 0)
        {
            return false;
        }
        if (missing > 0 || residentBytes >= GROW_BELOW * budgetBytes)
        {
            this.calmSince = Long.MIN_VALUE;
            return false;
        }
        if (this.calmSince == Long.MIN_VALUE)
        {
            this.calmSince = now;
        }
        // Growth needs 10 s of calm and also 10 s since the last change of either kind.
        if (now - this.calmSince < DWELL_NANOS || now - this.lastChange < DWELL_NANOS)
        {
            return false;
        }

        // Example: current 464 under ceiling 512 gives top 480 (95% of 512 is 486.4, rounded); the
        // step max(512, 480) is then capped to 480.
        int top = this.ceiling < 0
            ? configuredBlocks
            : Math.min(configuredBlocks, roundToChunk(this.ceiling * CEILING_FACTOR));
        int grown = Math.min(top, Math.max(roundToChunk(current * GROW_FACTOR), current + 16));
        if (grown <= current)
        {
            return false;
        }
        // Reaching the configured radius removes the limit altogether, and radius follows the
        // configured value again.
        this.limit = grown >= configuredBlocks ? -1 : grown;
        this.lastChange = now;
        this.calmSince = Long.MIN_VALUE;
        return true;
    }

    private static int roundToChunk(double blocks)
    {
        // Rounds to the nearest multiple of 16, with halves going up: 24 blocks is 1.5 chunks,
        // which becomes 32.
        return (int)Math.round(blocks / 16.0) * 16;
    }
}
