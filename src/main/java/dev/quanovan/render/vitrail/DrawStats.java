package dev.quanovan.render.vitrail;

import dev.quanovan.client.SecondBuckets;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-second sums of what the Vitrail renderer drew, kept apart for frames drawn with the steady
 * and with the alternate diagnostic switches, and summarised over the bench window.
 */
final class DrawStats {
    /** Column names; columns ending in "Nanos" are reported in milliseconds. */
    private static final String[] COLUMNS = {
        "frames", "opaqueTriangles", "opaquePieces", "waterPieces", "tiles",
        "rebuilds", "rebuildNanos", "opaqueDrawNanos", "waterDrawNanos",
        "backFacingDown", "backFacingUp", "backFacingWalls",
        "waterTriangles", "blockHiddenTiles", "blockSavedTriangles",
        "compactions", "compactNanos",
        "level0Triangles", "level1Triangles", "level2Triangles", "level3Triangles", "level4Triangles",
        "level5Triangles", "level6Triangles", "level7Triangles", "level8Triangles", "level9Triangles"};
    /** Rebuilds and compactions are reported as totals with a mean duration, not per frame. */
    private static final int REBUILDS = 5;
    private static final int COMPACTIONS = 15;
    private static final int CENSUS_FIRST = 9;
    private static final int CENSUS_LAST = 11;

    /** The bench window of QueueTimings, within the 64 seconds the buckets hold. */
    private static final int WINDOW_SECONDS =
        Math.clamp(Integer.getInteger("quanoVan.benchSeconds", 10), 1, SecondBuckets.SECONDS);

    private final SecondBuckets steady = new SecondBuckets(COLUMNS.length);
    private final SecondBuckets alternated = new SecondBuckets(COLUMNS.length);

    void add(long nowNanos, boolean alternated, int column, double value) {
        (alternated ? this.alternated : steady).add(nowNanos, column, value);
    }

    Map<String, Object> report(boolean includeCensus) {
        long now = System.nanoTime();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("windowSeconds", WINDOW_SECONDS);
        out.put("steady", half(steady, now, includeCensus));
        if (alternated.sum(now, 0, WINDOW_SECONDS) > 0) {
            out.put("alternated", half(alternated, now, includeCensus));
        }
        return out;
    }

    private static Map<String, Object> half(SecondBuckets buckets, long now, boolean includeCensus) {
        Map<String, Object> out = new LinkedHashMap<>();
        double frames = buckets.sum(now, 0, WINDOW_SECONDS);
        int seconds = buckets.seconds(now, 0, WINDOW_SECONDS);
        out.put("frames", (long) frames);
        out.put("fps", round(seconds == 0 ? 0 : frames / seconds));
        for (int c = 1; c < COLUMNS.length; c++) {
            if (!includeCensus && c >= CENSUS_FIRST && c <= CENSUS_LAST) continue;
            double sum = buckets.sum(now, c, WINDOW_SECONDS);
            boolean nanos = COLUMNS[c].endsWith("Nanos");
            String name = nanos ? COLUMNS[c].replace("Nanos", "Ms") : COLUMNS[c];
            if (c == REBUILDS || c == COMPACTIONS) {
                out.put(name, (long) sum);
            } else if (c == REBUILDS + 1 || c == COMPACTIONS + 1) {
                // The mean duration of one rebuild or compaction.
                double count = buckets.sum(now, c - 1, WINDOW_SECONDS);
                out.put("mean" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    round(count == 0 ? 0 : sum / count / 1e6));
            } else {
                double perFrame = frames == 0 ? 0 : sum / frames;
                out.put(name + "PerFrame", round(nanos ? perFrame / 1e6 : perFrame));
            }
        }
        return out;
    }

    private static double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }
}
