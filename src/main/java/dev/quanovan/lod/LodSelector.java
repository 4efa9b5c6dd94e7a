package dev.quanovan.lod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

/// Chooses which distant tiles to draw and which to request for one frame, walking a quadtree from the
/// root tiles around the camera. Ground inside the vanilla radius or beyond the LOD radius is skipped,
/// and missing ground is covered by its nearest resident ancestor where one exists.
public final class LodSelector {
    /// Default split factor: a tile splits while the camera is closer than `splitFactor * tile size`.
    public static final double DEFAULT_SPLIT_FACTOR = 2.0;

    /// Upload priority (see [Request]): coarser levels first, then nearer tiles, then position so the
    /// order is stable frame to frame.
    public static final Comparator<Request> PRIORITY = (a, b) -> {
        // A higher level is a coarser tile, so sorting by descending level lets coarse tiles cover
        // the ground before finer detail arrives.
        TileKey ka = a.key(), kb = b.key();
        if (ka.level() != kb.level()) {
            return Integer.compare(kb.level(), ka.level()); // coarser first
        }
        int byDistance = Double.compare(a.distance(), b.distance());
        if (byDistance != 0) {
            return byDistance;
        }
        if (ka.x() != kb.x()) {
            return Integer.compare(ka.x(), kb.x());
        }
        return Integer.compare(ka.z(), kb.z());
    };

    /**
     * Draw order: nearer tiles first, then finer levels, then position, so equal distances still
     * sort the same way every frame.
     */
    private static final Comparator<Draw> FRONT_TO_BACK = (a, b) -> {
        int byDistance = Double.compare(a.distance(), b.distance());
        if (byDistance != 0) {
            return byDistance;
        }
        TileKey ka = a.key(), kb = b.key();
        if (ka.level() != kb.level()) {
            return Integer.compare(ka.level(), kb.level());
        }
        if (ka.x() != kb.x()) {
            return Integer.compare(ka.x(), kb.x());
        }
        return Integer.compare(ka.z(), kb.z());
    };

    /// The four side planes of the view frustum; the near and far planes are not tested.
    private static final int SIDE_PLANES = 0b001111;

    private double splitFactor;

    /// Optional far-detail reduction from the `quanoVan.lodFarDetail` property, given as
    /// `factor@distance`: tiles at least `distance` blocks away split at `splitFactor / factor`.
    private static final double FAR_DETAIL_FACTOR;
    private static final double FAR_DETAIL_DISTANCE;

    private double turnMargin;
    private final int minY;
    private final int maxY;
    private final FrustumIntersection frustum = new FrustumIntersection();
    private final ArrayList<Draw> draws = new ArrayList<>();
    private final ArrayList<Request> requests = new ArrayList<>();
    private double cx, cy, cz;
    private double vanillaRadiusSquared, lodRadius;
    private Predicate<TileKey> resident;
    private int visited, culled;
    private int rootLevel = TileKey.MAX_LEVEL;

    static {
        // An unset property yields "", which has no '@' and leaves factor 1 and distance 0. The
        // reduction then stays off.
        String spec = System.getProperty("quanoVan.lodFarDetail", "");
        double factor = 1;
        double distance = 0;
        int at = spec.indexOf('@');
        // The '@' must have at least one character before it. A malformed factor or distance
        // resets the factor to 1.
        if (at > 0) {
            try {
                factor = Double.parseDouble(spec.substring(0, at));
                distance = Double.parseDouble(spec.substring(at + 1));
            } catch (NumberFormatException e) {
                factor = 1;
            }
        }
        // Factors below 1, or NaN, clamp to 1, so the reduction can only coarsen. For example,
        // "2@4096" makes tiles 4096 or more blocks away split at half the split factor.
        FAR_DETAIL_FACTOR = factor >= 1 ? factor : 1;
        FAR_DETAIL_DISTANCE = distance;
    }

    public LodSelector(double splitFactor, int minY, int maxY) {
        // The negated test also rejects NaN, which fails every comparison.
        if (!(splitFactor > 0) || Double.isInfinite(splitFactor)) {
            throw new IllegalArgumentException("Split factor must be positive and finite: " + splitFactor);
        }
        if (minY >= maxY) {
            throw new IllegalArgumentException("Empty Y range " + minY + ".." + maxY);
        }
        this.splitFactor = splitFactor;
        this.minY = minY;
        this.maxY = maxY;
    }

    public double splitFactor() {
        return splitFactor;
    }

    /// The angular margin, in radians, by which each tile's box is widened before the frustum test.
    public void setTurnMargin(double turnMargin) {
        // The negated test also rejects NaN.
        if (!(turnMargin >= 0) || turnMargin > 0.5) {
            throw new IllegalArgumentException("Turn margin outside 0..0.5: " + turnMargin);
        }
        this.turnMargin = turnMargin;
    }

    /// The root level of the most recent selection.
    public int rootLevel() {
        return rootLevel;
    }

    public void setSplitFactor(double splitFactor) {
        if (!(splitFactor > 0) || Double.isInfinite(splitFactor)) {
            throw new IllegalArgumentException("Split factor must be positive and finite: " + splitFactor);
        }
        this.splitFactor = splitFactor;
    }

    /// Selects for one frame. `viewProjection`, when present, must be camera-relative (centred on
    /// `(cx, cy, cz)`). Pass null to disable culling entirely.
    public Selection select(double cx, double cy, double cz, Matrix4fc viewProjection, int vanillaRadiusBlocks,
                            int lodRadiusBlocks, Predicate<TileKey> isResident) {
        if (vanillaRadiusBlocks < 0 || lodRadiusBlocks < 0) {
            throw new IllegalArgumentException("Negative radius: " + vanillaRadiusBlocks + ", " + lodRadiusBlocks);
        }
        // Updated before the early return, so rootLevel() follows the latest radius even when
        // nothing is selected.
        this.rootLevel = TileKey.rootLevel(lodRadiusBlocks);
        // An LOD radius no larger than the vanilla radius leaves no ring to fill.
        if (lodRadiusBlocks <= vanillaRadiusBlocks) {
            return new Selection(List.of(), List.of(), 0, 0);
        }
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // Widened before squaring, so large radii cannot overflow int.
        this.vanillaRadiusSquared = (double) vanillaRadiusBlocks * vanillaRadiusBlocks;
        this.lodRadius = lodRadiusBlocks;
        this.resident = isResident;
        visited = 0;
        culled = 0;
        draws.clear();
        requests.clear();
        try {
            if (viewProjection != null) {
                frustum.set(viewProjection, false);
            }
            // Without a view there is nothing to cull, so every tile starts inside.
            int rootState = viewProjection == null ? FRUSTUM_INSIDE : FRUSTUM_TEST;
            // With root level 9, the root side is 32768 blocks. Math.floor keeps negative
            // coordinates on the correct root: -10 / 32768 gives -1, not 0.
            int rootSide = TileKey.CELLS_PER_SIDE << rootLevel;
            int minRootX = (int) Math.floor((cx - lodRadiusBlocks) / rootSide);
            int maxRootX = (int) Math.floor((cx + lodRadiusBlocks) / rootSide);
            int minRootZ = (int) Math.floor((cz - lodRadiusBlocks) / rootSide);
            int maxRootZ = (int) Math.floor((cz + lodRadiusBlocks) / rootSide);
            for (int rz = minRootZ; rz <= maxRootZ; rz++) {
                for (int rx = minRootX; rx <= maxRootX; rx++) {
                    visit(new TileKey(rootLevel, rx, rz), rootState);
                }
            }
            draws.sort(FRONT_TO_BACK);
            requests.sort(PRIORITY);
            // Copies, so the returned lists stay valid after the next selection.
            List<TileKey> drawKeys = new ArrayList<>(draws.size());
            for (Draw draw : draws) {
                drawKeys.add(draw.key());
            }
            return new Selection(Collections.unmodifiableList(drawKeys),
                    Collections.unmodifiableList(new ArrayList<>(requests)), visited, culled);
        } finally {
            // Cleared even on an exception, so the predicate is not kept between frames.
            this.resident = null;
        }
    }

    /**
     * A parent ANDs its children's masks, so a bit survives only when all four children report it.
     */
    private static final int COVERS_VISIBLE = 1, COVERS_ALL = 2, COVERS_BOTH = COVERS_VISIBLE | COVERS_ALL;

    // Frustum states handed down the tree: not yet decided (test this tile), wholly inside (children
    // skip the test), and outside (culled).
    private static final int FRUSTUM_TEST = 0;
    private static final int FRUSTUM_INSIDE = 1;
    private static final int FRUSTUM_OUTSIDE = 2;

    /// Walks one subtree, deposits its draws/requests, and returns a bitmask of what the subtree covers:
    /// [#COVERS_VISIBLE] = every visible part of it is drawn; [#COVERS_ALL] = none of its ground is
    /// missing. `frustumState` is the parent's frustum state.
    private int visit(TileKey key, int frustumState) {
        visited++;
        double size = key.sizeBlocks();
        double minX = key.minBlockX(), minZ = key.minBlockZ();
        double maxX = minX + size, maxZ = minZ + size;
        // Horizontal distance from the camera to the nearest point of the tile.
        double gx = Math.max(Math.max(minX - cx, cx - maxX), 0);
        double gz = Math.max(Math.max(minZ - cz, cz - maxZ), 0);
        double distance = Math.sqrt(gx * gx + gz * gz);
        // Ground beyond the LOD radius counts as covered, so the parent is not requested for it.
        if (distance >= lodRadius) {
            return COVERS_BOTH;
        }
        // A tile lying wholly inside the vanilla radius is left to vanilla terrain.
        double farX = Math.max(cx - minX, maxX - cx), farZ = Math.max(cz - minZ, maxZ - cz);
        if (farX * farX + farZ * farZ <= vanillaRadiusSquared) {
            return COVERS_BOTH;
        }
        int state = frustumState;
        if (state == FRUSTUM_TEST) {
            // Widen the box by the turn margin at the tile's farthest reach, so tiles that may come into
            // view while turning are kept.
            double margin = 0;
            if (turnMargin > 0) {
                // The vertical reach spans the full minY..maxY column, whatever the terrain
                // height.
                double gy = Math.max(Math.abs(minY - cy), Math.abs(maxY - cy));
                // The margin grows with reach. A margin of 0.1 at a reach of 1000 blocks widens
                // each side by 100 blocks.
                margin = turnMargin * Math.sqrt(farX * farX + farZ * farZ + gy * gy);
            }
            // Coordinates are camera-relative, so the float casts stay small and precise near the
            // camera.
            int result = frustum.intersectAab((float) (minX - cx - margin), (float) (minY - cy - margin),
                    (float) (minZ - cz - margin), (float) (maxX - cx + margin), (float) (maxY - cy + margin),
                    (float) (maxZ - cz + margin), SIDE_PLANES);
            if (result == FrustumIntersection.INSIDE) {
                state = FRUSTUM_INSIDE;
            } else if (result != FrustumIntersection.INTERSECT) {
                state = FRUSTUM_OUTSIDE;
                culled++;
            }
        }
        // Culled tiles are still walked, so missing ones are requested with visible set to false.
        boolean drawable = state != FRUSTUM_OUTSIDE;
        // Far tiles may split at a reduced factor (see FAR_DETAIL_FACTOR).
        double split = distance >= FAR_DETAIL_DISTANCE && FAR_DETAIL_FACTOR > 1
                ? splitFactor / FAR_DETAIL_FACTOR : splitFactor;
        // Level 0 tiles never split. With split factor 2, a 512-block tile splits while the camera
        // is under 1024 blocks away.
        if (key.level() > 0 && distance < split * size) {
            // Marks where this subtree's draws begin, so a resident parent can replace them.
            int reserved = draws.size();
            int covers = COVERS_BOTH;
            for (int i = 0; i < 4; i++) {
                covers &= visit(key.child(i), state);
            }
            if (covers == COVERS_BOTH) {
                return covers;
            }
            // Where visible children are missing, a resident parent draws in place of the whole subtree.
            boolean residentParent = resident.test(key);
            // A culled subtree always reports COVERS_VISIBLE, so a parent is drawn here only when
            // some visible child is missing.
            if ((covers & COVERS_VISIBLE) == 0 && residentParent) {
                // Removes the children's draws, so the parent and its children never overlap.
                draws.subList(reserved, draws.size()).clear();
                draws.add(new Draw(key, distance));
                covers |= COVERS_VISIBLE;
            }
            // A resident parent covers the missing ground; otherwise the parent is requested too.
            if ((covers & COVERS_ALL) == 0) {
                if (residentParent) {
                    covers |= COVERS_ALL;
                } else {
                    // The missing children's requests stay queued alongside the parent's.
                    requests.add(new Request(key, distance, drawable));
                }
            }
            return covers;
        }
        if (resident.test(key)) {
            if (drawable) {
                draws.add(new Draw(key, distance));
            }
            return COVERS_BOTH;
        }
        requests.add(new Request(key, distance, drawable));
        // A missing tile outside the view leaves nothing visible uncovered.
        return drawable ? 0 : COVERS_VISIBLE;
    }

    /// A missing tile queued for upload. `visible` tells whether the tile is inside the view.
    public record Request(TileKey key, double distance, boolean visible) {}

    private record Draw(TileKey key, double distance) {}

    /// One frame's decisions: the tiles to draw, front to back; the missing tiles in [#PRIORITY] order;
    /// the number of tiles walked; and the number of tiles culled by the frustum.
    public record Selection(List<TileKey> draw, List<Request> missing, int visitedTiles, int culledTiles) {}
}
