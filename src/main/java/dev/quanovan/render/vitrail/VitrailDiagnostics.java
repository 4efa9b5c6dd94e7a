package dev.quanovan.render.vitrail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Diagnostic switches for Vitrail drawing, read from system properties; off unless set. */
public final class VitrailDiagnostics {
    private VitrailDiagnostics() {}

    /** The comma-separated switches of {@code quanoVan.vitrailDiag}. */
    static final Set<String> DIAG = Set.copyOf(Arrays.asList(System.getProperty("quanoVan.vitrailDiag", "").split(",")));
    static final String ALTERNATE = System.getProperty("quanoVan.vitrailAlternate", "").trim();
    /** {@code noWater}: skip water. */
    static final boolean SKIP_WATER = DIAG.contains("noWater");
    /** {@code noLodDiscard}: disable LOD discarding. */
    public static final boolean NO_LOD_DISCARD = DIAG.contains("noLodDiscard");
    /** {@code sectionPerTile}: singleton Vitrail sections instead of one shared section. */
    static final boolean SECTION_PER_TILE = DIAG.contains("sectionPerTile");

    /** {@code empty}: push empty draws. */
    static final boolean EMPTY_DRAWS = DIAG.contains("empty");

    /** On by default, turned off with {@code noFaceCull}; when off, the face orders (prefix among
     * them) and block culling are off too. */
    static final boolean FACE_CULL = !DIAG.contains("noFaceCull");

    /** {@code census}: the mesh tally. */
    static final boolean CENSUS = DIAG.contains("census");

    /** {@code splitDraws}: split the draws. */
    static final boolean SPLIT_DRAWS = DIAG.contains("splitDraws");

    /** {@code blockCensus}: the block tally. */
    static final boolean BLOCK_CENSUS = DIAG.contains("blockCensus");

    /**
     * Static finals initialize in textual order. options() reads FACE_CULL and ALTERNATE_ORDER, so
     * STEADY and ALTERNATED must stay declared after them, or they would see false and null.
     */
    static final FaceGroups.Order ORDER = FACE_CULL ? order(DIAG) : FaceGroups.Order.MESHER;
    /**
     * The alternate is a single trimmed switch name. An unmatched name, or a disabled face cull,
     * leaves this null.
     */
    static final FaceGroups.Order ALTERNATE_ORDER = FACE_CULL ? orderOrNull(Set.of(ALTERNATE)) : null;

    /** Whether prefix ordering is asked for by either the steady or the alternate switches. */
    static final boolean ANY_PREFIX = FACE_CULL
        && (DIAG.contains("prefix") || ALTERNATE.equals("prefix"));
    /** Whether block culling is asked for by either the steady or the alternate switches. */
    static final boolean ANY_BLOCK_CULL = FACE_CULL
        && (blockCull(DIAG) || blockCull(union(DIAG, ALTERNATE)));

    /** The responses for this process. A frame alternates between these only when an alternate
     * switch was supplied. */
    private static final Options STEADY = options(DIAG, false);
    /**
     * Without an alternate, both fields are the same instance, so forcing with true still yields
     * an Options whose alternated flag is false.
     */
    private static final Options ALTERNATED = ALTERNATE.isEmpty()
        ? STEADY : options(union(DIAG, ALTERNATE), true);
    /** 0 follows the clock, 1 requests STEADY, 2 requests ALTERNATED. */
    private static volatile int forced;

    record Options(boolean doubleDraws, boolean backToFront, boolean noTops, boolean noWalls,
                   boolean prefix, boolean blockCull, boolean facingOnly, boolean alternateOrder,
                   boolean alternated) {}

    /**
     * The responses for this frame: an explicit force takes precedence, otherwise odd seconds of
     * the clock use the alternate set when there is one.
     */
    static Options options(long nowNanos) {
        int force = forced;
        if (force != 0) return force == 2 ? ALTERNATED : STEADY;
        // For example, 3.5e9 ns is second 3, which is odd, so ALTERNATED is used. nanoTime may be
        // negative, and -1 % 2 is -1, so odd negative seconds still count as odd.
        return !ALTERNATE.isEmpty() && nowNanos / 1_000_000_000L % 2L != 0L ? ALTERNATED : STEADY;
    }

    public static void force(Boolean alternated) {
        // null follows the clock, true forces ALTERNATED, and false forces STEADY.
        forced = alternated == null ? 0 : alternated ? 2 : 1;
    }

    public static boolean alternating() {
        return !ALTERNATE.isEmpty();
    }

    private static Options options(Set<String> set, boolean alternated) {
        // When both facingCull and blockCull are set, blockCull wins and facingOnly stays false.
        return new Options(set.contains("double"), set.contains("reverse"),
            set.contains("noTops"), set.contains("noWalls"),
            FACE_CULL && set.contains("prefix"),
            FACE_CULL && blockCull(set), set.contains("facingCull") && !set.contains("blockCull"),
            alternated && ALTERNATE_ORDER != null, alternated);
    }

    private static boolean blockCull(Set<String> set) {
        return set.contains("blockCull") || set.contains("facingCull");
    }

    private static FaceGroups.Order order(Set<String> set) {
        FaceGroups.Order order = orderOrNull(set);
        return order == null ? FaceGroups.Order.MESHER : order;
    }

    private static FaceGroups.Order orderOrNull(Set<String> set) {
        // The first match wins: prefix, then sortCamera, sortFront and sortBack.
        if (set.contains("prefix") || set.contains("prefixOrder")) return FaceGroups.Order.PREFIX;
        if (set.contains("sortCamera")) return FaceGroups.Order.CAMERA;
        if (set.contains("sortFront")) return FaceGroups.Order.FRONT;
        if (set.contains("sortBack")) return FaceGroups.Order.BACK;
        return null;
    }

    private static Set<String> union(Set<String> set, String extra) {
        // The union is built in a copy, so DIAG itself is never modified.
        var all = new HashSet<>(set);
        all.add(extra);
        return Set.copyOf(all);
    }

    public static String describe() {
        // Set.copyOf has no defined iteration order, so the switches may not be listed in the
        // order they were given.
        return String.join(",", DIAG) + (ALTERNATE.isEmpty() ? "" : " alternate " + ALTERNATE);
    }
}
