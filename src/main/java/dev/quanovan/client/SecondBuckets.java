/*
 * Keeps per-second totals and peaks for a fixed number of metrics over the last 64 seconds, in a
 * ring indexed by whole second modulo 64. add claims the slot for the current second and clears
 * any values it held for an older second. The queries scan every slot for seconds inside the
 * window that ends at now.
 */
package dev.quanovan.client;

import java.util.Arrays;

public final class SecondBuckets
{
    public static final int SECONDS = 64;

    private final int metrics;
    /**
     * Second held by each slot; Long.MIN_VALUE marks unused slots, so they fall outside every
     * window.
     */
    private final long[] second = new long[SECONDS];
    private final double[][] sums;
    private final double[][] maxima;

    public SecondBuckets(int metrics)
    {
        this.metrics = metrics;
        this.sums = new double[metrics][SECONDS];
        this.maxima = new double[metrics][SECONDS];
        Arrays.fill(this.second, Long.MIN_VALUE);
    }

    public void add(long nowNanos, int metric, double value)
    {
        int slot = this.slot(nowNanos);
        this.sums[metric][slot] += value;
        if (value > this.maxima[metric][slot])
        {
            this.maxima[metric][slot] = value;
        }
    }

    public double sum(long nowNanos, int metric, int seconds)
    {
        long now = nowNanos / 1_000_000_000L;
        double total = 0.0;
        for (int i = 0; i < SECONDS; i++)
        {
            // The window is the last seconds whole seconds up to now: now 130 and seconds 5 take
            // 126 to 130; a window beyond 64 s sees only what the ring keeps.
            if (this.second[i] > now - seconds && this.second[i] <= now)
            {
                total += this.sums[metric][i];
            }
        }
        return total;
    }

    public int seconds(long nowNanos, int metric, int seconds)
    {
        long now = nowNanos / 1_000_000_000L;
        int count = 0;
        for (int i = 0; i < SECONDS; i++)
        {
            // Only seconds with a non-zero sum count, so a second where only zeros were added is
            // not counted.
            if (this.second[i] > now - seconds && this.second[i] <= now && this.sums[metric][i] != 0.0)
            {
                count++;
            }
        }
        return count;
    }

    public double max(long nowNanos, int metric, int seconds)
    {
        long now = nowNanos / 1_000_000_000L;
        // Starting at 0 means an empty window returns 0 and a negative peak reads as 0.
        double max = 0.0;
        for (int i = 0; i < SECONDS; i++)
        {
            if (this.second[i] > now - seconds && this.second[i] <= now)
            {
                max = Math.max(max, this.maxima[metric][i]);
            }
        }
        return max;
    }

    private int slot(long nowNanos)
    {
        long s = nowNanos / 1_000_000_000L;
        // floorMod keeps the slot within 0 to 63 for negative times too.
        int slot = Math.floorMod(s, SECONDS);
        if (this.second[slot] != s)
        {
            this.second[slot] = s;
            for (int m = 0; m < this.metrics; m++)
            {
                this.sums[m][slot] = 0.0;
                this.maxima[m][slot] = 0.0;
            }
        }
        return slot;
    }
}
