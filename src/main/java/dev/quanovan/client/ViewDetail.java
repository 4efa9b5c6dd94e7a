package dev.quanovan.client;

import dev.quanovan.lod.TileKey;
import dev.quanovan.render.metal.QueueTimings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * How complete the view is: the first times no visible tile, and no visible level-0 tile, was missing,
 * and how long visible missing tiles waited until they were resident. Samples are kept with their time,
 * so a recent window can be summarised.
 */
final class ViewDetail {
    /** Milestones first reached by one {@link #frame} call; each is true on that call only. */
    record Milestones(boolean level0Complete, boolean viewComplete) {
    }

    private static final Milestones NONE = new Milestones(false, false);
    /** Samples kept, the oldest overwritten: frames come at most ten a second, so this covers minutes. */
    private static final int CAPACITY = 4096;

    private final long openedNanos;
    private long level0CompleteNanos, viewCompleteNanos;
    /** When each visible missing tile was first seen missing. */
    private final Map<TileKey, Long> waitingSince = new HashMap<>();
    private final Samples frames = new Samples(2);
    private final Samples waits = new Samples(1);

    ViewDetail(long openedNanos) {
        this.openedNanos = openedNanos;
    }

    Milestones frame(long nowNanos, int visibleMissing, int visibleLevel0Missing) {
        frames.add(nowNanos, visibleMissing, visibleLevel0Missing);
        boolean level0 = level0CompleteNanos == 0 && visibleLevel0Missing == 0;
        boolean view = viewCompleteNanos == 0 && visibleMissing == 0;
        if (level0) level0CompleteNanos = nowNanos;
        if (view) viewCompleteNanos = nowNanos;
        return level0 || view ? new Milestones(level0, view) : NONE;
    }

    /**
     * Starts the clock of newly missing tiles and records the wait of those that became resident; a tile
     * that left the view before it arrived is forgotten without a sample.
     */
    void trackWaits(long nowNanos, List<TileKey> visibleMissingKeys, Predicate<TileKey> isResident) {
        Set<TileKey> missing = new HashSet<>(visibleMissingKeys);
        for (Iterator<Map.Entry<TileKey, Long>> it = waitingSince.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<TileKey, Long> entry = it.next();
            if (isResident.test(entry.getKey())) {
                waits.add(nowNanos, nowNanos - entry.getValue());
                it.remove();
            } else if (!missing.contains(entry.getKey())) {
                it.remove();
            }
        }
        for (TileKey key : missing) waitingSince.putIfAbsent(key, nowNanos);
    }

    Long level0CompleteMs() {
        return level0CompleteNanos == 0 ? null : (level0CompleteNanos - openedNanos) / 1_000_000;
    }

    Long viewCompleteMs() {
        return viewCompleteNanos == 0 ? null : (viewCompleteNanos - openedNanos) / 1_000_000;
    }

    /** The samples of the last {@code windowNanos}: missing visible tiles per sampled frame and the waits. */
    Map<String, Object> window(long nowNanos, long windowNanos) {
        long since = nowNanos - windowNanos;
        Map<String, Object> out = new LinkedHashMap<>();
        long[][] frame = frames.since(since);
        int n = frame[0].length;
        out.put("sampledFrames", n);
        out.put("visibleMissingMean", n == 0 ? null : QueueTimings.round(Arrays.stream(frame[0]).average().orElse(0)));
        out.put("visibleMissingMax", n == 0 ? null : Arrays.stream(frame[0]).max().orElse(0));
        out.put("visibleLevel0MissingMean", n == 0 ? null : QueueTimings.round(Arrays.stream(frame[1]).average().orElse(0)));
        out.put("completeFrameShare",
            n == 0 ? null : QueueTimings.round(Arrays.stream(frame[0]).filter(v -> v == 0).count() / (double) n));
        long[] wait = waits.since(since)[0];
        Arrays.sort(wait);
        out.put("waits", wait.length);
        if (wait.length > 0) {
            out.put("waitMsMean", QueueTimings.round(Arrays.stream(wait).average().orElse(0) / 1_000_000.0));
            out.put("waitMsP50", QueueTimings.round(wait[QueueTimings.rank(wait.length, 50)] / 1_000_000.0));
            out.put("waitMsP95", QueueTimings.round(wait[QueueTimings.rank(wait.length, 95)] / 1_000_000.0));
            out.put("waitMsMax", QueueTimings.round(wait[wait.length - 1] / 1_000_000.0));
        }
        out.put("stillWaiting", waitingSince.size());
        return out;
    }

    /** A ring of timestamped rows of values. */
    private static final class Samples {
        private final long[] at = new long[CAPACITY];
        private final long[][] values;
        private long count;

        Samples(int width) {
            values = new long[width][CAPACITY];
        }

        void add(long nowNanos, long... row) {
            int slot = (int) (count++ % CAPACITY);
            at[slot] = nowNanos;
            for (int i = 0; i < row.length; i++) values[i][slot] = row[i];
        }

        /** The rows stamped at or after {@code since}, one array per value. */
        long[][] since(long since) {
            int available = (int) Math.min(count, CAPACITY);
            int n = 0;
            for (int i = 0; i < available; i++) if (at[i] - since >= 0) n++;
            long[][] out = new long[values.length][n];
            int k = 0;
            for (int i = 0; i < available; i++) {
                if (at[i] - since < 0) continue;
                for (int v = 0; v < values.length; v++) out[v][k] = values[v][i];
                k++;
            }
            return out;
        }
    }
}
