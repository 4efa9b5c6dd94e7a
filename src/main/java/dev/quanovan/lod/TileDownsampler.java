/*
 * Builds a coarser level-of-detail tile from up to four child tiles by folding each 2x2 block of
 * child cells into one parent cell. downsample checks that the children match the parent's
 * quadrants and share one minY, and derives the parent's source and which optional layers (runs,
 * walls, tops) it needs. It then sends every parent cell through Cells.reduce. reduce classifies
 * each child column's run structure and, based on how many columns are split, picks one of three
 * folds (surfaces, floors or twoParts). Those folds share the Cells working arrays, which reduce
 * must fill before calling them. The scratch output arrays are finally wrapped in a ColumnTile,
 * and run and top layers that ended up empty are dropped.
 */
package dev.quanovan.lod;

import dev.quanovan.lod.color.Argb;
import dev.quanovan.lod.color.ColorSpace;

import java.util.Arrays;

/**
 * Builds a parent tile from its four children, folding each 2x2 block of child
 * cells into one parent cell.
 */
public final class TileDownsampler {
    /** Levels at or below this keep trunks that reach the top run. */
    public static final int TRUNK_LEVELS = 1;

    public static final int CLOSE_CELLS = 1;

    /** Brightness factor for ground shaded by a run above it. */
    public static final float SHADE = 0.6f;

    /**
     * Each child fills one 32x32 quadrant of the parent, because its 64 cells per side fold
     * pairwise into 32.
     */
    private static final int HALF = 32;

    private TileDownsampler() {
    }

    /**
     * @param children the four children, indexed by {@code qx + 2*qz} where qx
     *                 and qz are 0 for the low half on each axis; null = absent
     */
    public static ColumnTile downsample(TileKey parent, ColumnTile[] children, long generation) {
        // Uses ColorSpace.ARGB for all colour averaging and shading.
        return downsample(parent, children, generation, ColorSpace.ARGB);
    }

    /**
     * Child q must be parent.child(q), or null when that quadrant is absent; at least one child
     * must be present.
     */
    public static ColumnTile downsample(TileKey parent, ColumnTile[] children, long generation,
                                        ColorSpace space) {
        if (parent.level() == 0) {
            throw new IllegalArgumentException("Level 0 tiles have no children: " + parent);
        }
        if (children.length != 4) {
            throw new IllegalArgumentException("Expected 4 children, got " + children.length);
        }
        // Integer.MIN_VALUE stands for "no child seen yet" and survives the loop only when all
        // four entries are null.
        int minY = Integer.MIN_VALUE;
        boolean anyExact = false;
        boolean anyNoise = false;
        boolean anyMixed = false;
        boolean anyRuns = false;
        boolean anyWalls = false;
        boolean anyTops = false;
        for (int q = 0; q < 4; q++) {
            ColumnTile c = children[q];
            if (c == null) {
                continue;
            }
            if (!c.key().equals(parent.child(q))) {
                throw new IllegalArgumentException("Child " + q + " of " + parent
                    + " is " + c.key());
            }
            // The parent stores one minY, so every present child must agree on it.
            if (minY != Integer.MIN_VALUE && c.minY() != minY) {
                throw new IllegalArgumentException("Children of " + parent + " disagree on minY");
            }
            minY = c.minY();
            // A layer is allocated in the parent if any child has it; cells from children without
            // it keep the layer's initial values.
            anyRuns |= c.runs() != null;
            anyWalls |= c.walls() != null;
            anyTops |= c.tops() != null;
            switch (c.source()) {
                case EXACT -> anyExact = true;
                case NOISE -> anyNoise = true;
                case MIXED -> anyMixed = true;
            }
        }
        if (minY == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("No children present for " + parent);
        }
        // Absent children do not vote: EXACT plus NOISE gives MIXED, EXACT alone gives EXACT, and
        // anything else gives NOISE.
        TileSource source = anyMixed || (anyExact && anyNoise) ? TileSource.MIXED
            : anyExact ? TileSource.EXACT : TileSource.NOISE;

        // Tops are only kept alongside runs.
        boolean carryTops = anyTops && anyRuns;

        Cells out = new Cells(anyRuns, anyWalls, carryTops, parent.level(), space);
        for (int q = 0; q < 4; q++) {
            // Bit 0 of q picks the x half and bit 1 the z half, so q=3 writes parent cells
            // starting at (32, 32).
            int pbx = (q & 1) * HALF;
            int pbz = ((q >> 1) & 1) * HALF;
            ColumnTile c = children[q];
            for (int pz = 0; pz < HALF; pz++) {
                for (int px = 0; px < HALF; px++) {
                    int pi = ColumnTile.index(pbx + px, pbz + pz);
                    if (c == null) {
                        // Cells of an absent quadrant are marked empty in surface and water; their
                        // colour, material and light stay zero.
                        out.surface[pi] = Short.MIN_VALUE;
                        out.water[pi] = Short.MIN_VALUE;
                    } else {
                        // Parent cell (px, pz) of a quadrant reads the child block whose low
                        // corner is child cell (2px, 2pz), so px=5 reads child x 10 and 11.
                        out.reduce(c, ColumnTile.index(px * 2, pz * 2), pi);
                    }
                }
            }
        }

        // A tile whose every cell is one run sheds its arrays.
        ColumnTile.Runs runs = out.runs;
        if (runs != null && runs.splitCells() == 0) {
            runs = null;
        }
        // Tops are kept only when a run layer survives and at least one top was written.
        ColumnTile.Tops tops = out.tops == null || runs == null || out.tops.count() == 0
            ? null : out.tops;
        return new ColumnTile(parent, minY, out.surface, out.water, out.surfaceColor,
            out.waterColor, out.material, out.light, runs, out.walls, tops, source, generation);
    }

    /** Classifies the run structure of one child column. */
    private static int structure(ColumnTile c, int i) {
        // A missing bottom, or one at or above the surface, means the column has no split. Ground
        // equal to bottom is a trunk, ground above bottom is one run, and ground below bottom is a
        // gap. Example: surface 80, bottom 70, ground 64 is GAP; with no ground it is FLOATING.
        short bottom = c.bottom(i);
        if (bottom == Short.MIN_VALUE || bottom >= c.surface(i)) {
            return ONE_RUN;
        }
        short ground = c.ground(i);
        if (ground == bottom) {
            return TRUNK;     // wall face without a floor, e.g. a tree
        }
        if (ground > bottom) {
            return ONE_RUN;
        }
        return ground == Short.MIN_VALUE ? FLOATING : GAP;
    }

    static int shade(int argb, float factor) {
        return Argb.shade(argb, factor);
    }

    /**
     * Only ONE_RUN is treated as unsplit; the other three kinds all count as split when reduce
     * chooses a fold.
     */
    private static final int ONE_RUN = 0;
    private static final int GAP = 1;
    private static final int TRUNK = 2;
    private static final int FLOATING = 3;

    /**
     * Marks an unknown value. Any short widened to int is at least -32768, so NONE can never equal
     * a real height.
     */
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Depths are read as unsigned bytes, and 255 means no depth; deepen leaves such entries alone
     * and caps its results at 254.
     */
    private static final int NO_DEPTH = 255;

    /** Scratch buffers and output writer for one parent assembly. */
    private static final class Cells {
        /**
         * Output arrays for the whole parent, filled cell by cell through reduce.
         */
        final short[] surface = new short[ColumnTile.CELLS];
        final short[] water = new short[ColumnTile.CELLS];
        final int[] surfaceColor = new int[ColumnTile.CELLS];
        final int[] waterColor = new int[ColumnTile.CELLS];
        final byte[] material = new byte[ColumnTile.CELLS];
        final byte[] light = new byte[ColumnTile.CELLS];
        final ColumnTile.Runs runs;
        final ColumnTile.Walls walls;
        final ColumnTile.Tops tops;
        final boolean keepTrunks;   // level <= TRUNK_LEVELS
        /**
         * Blocks per parent cell along one axis; a level 3 parent gives 8.
         */
        final int cellBlocks;
        final ColorSpace space;

        /**
         * Water uses its own accumulator because the folds clear and reuse mean while reduce still
         * needs the water average afterwards.
         */
        private final ColorSpace.Mean waterMean;
        private final ColorSpace.Mean mean;

        // Per-parent-cell working set (at most 4 child cells).
        private final int[] cells = new int[4];     // child index within the child tile
        /**
         * Quadrant of each collected entry within the 2x2 block, so gentle can find neighbours
         * even when empty cells were skipped.
         */
        private final int[] slots = new int[4];     // 0..3 = (qx, qz) within the parent
        private final int[] kinds = new int[4];
        /**
         * Per-entry heights whose meaning depends on the last writer: surfaces, floors from
         * fillFloors, or split-cell surfaces and bottoms in twoParts.
         */
        private final int[] values = new int[4];

        Cells(boolean wantRuns, boolean wantWalls, boolean wantTops, int parentLevel,
              ColorSpace space) {
            this.space = space;
            this.waterMean = space.mean();
            this.mean = space.mean();
            // The run layer starts as one run everywhere; only twoParts writes a bottom and ground
            // for a cell.
            runs = wantRuns ? ColumnTile.Runs.allOneRun() : null;
            walls = wantWalls ? ColumnTile.Walls.empty() : null;
            tops = wantTops ? ColumnTile.Tops.empty() : null;
            keepTrunks = parentLevel <= TRUNK_LEVELS;
            // The parent level is always at least 1 here, because downsample rejects level 0.
            cellBlocks = 1 << parentLevel;
        }

        /** Folds the 2x2 child block at {@code first} into parent cell {@code target}. */
        void reduce(ColumnTile c, int first, int target) {
            short[] childSurface = c.surfaceArray();
            short[] childWater = c.waterArray();
            int[] childWaterColor = c.waterColorArray();

            // topWater ends as the highest water level that passes the support test.
            int topWater = NONE;
            waterMean.clear();
            int count = 0;
            int nonOneRun = 0;
            for (int k = 0; k < 4; k++) {
                // Bit 0 of k steps one cell in x and bit 1 one row of CELLS_PER_SIDE cells, so k=3
                // reads first+1+64.
                int ci = first + (k & 1) + ((k >> 1) * TileKey.CELLS_PER_SIDE);
                short h = childSurface[ci];
                // Child cells with no surface are skipped, so count can be below 4 while slots
                // still record each kept cell's quadrant.
                if (h == Short.MIN_VALUE) {
                    continue;
                }
                // Without a run layer every cell counts as ONE_RUN, so only surfaces() can be
                // chosen.
                int kind = runs == null ? ONE_RUN : structure(c, ci);
                cells[count] = ci;
                slots[count] = k;
                kinds[count] = kind;
                count++;
                if (kind != ONE_RUN) {
                    nonOneRun++;
                }

                // Water counts above the ground of a gap cell, otherwise above the surface.
                short w = childWater[ci];
                // Example: a gap cell with ground 60, surface 90 and water 62 contributes water; a
                // one-run cell with surface 90 and the same water does not.
                int support = kind == GAP ? c.ground(ci) : h;
                if (w != Short.MIN_VALUE && w > support) {
                    if (w > topWater) {
                        topWater = w;
                    }
                    waterMean.add(childWaterColor[ci]);
                }
            }
            // All four child cells empty: the parent cell is empty too, and no colour or material
            // is written.
            if (count == 0) {
                surface[target] = Short.MIN_VALUE;
                water[target] = Short.MIN_VALUE;
                return;
            }
            // Split cells decide the fold. With count 4, one split cell gives floors (2 < 4), two
            // give twoParts, so a tie goes to twoParts.
            if (nonOneRun == 0) {
                surfaces(c, target, count);
            } else if (2 * nonOneRun < count) {
                floors(c, target, count);
            } else {
                twoParts(c, target, count);
            }
            // waterColor is written only when some cell qualified; otherwise it keeps its previous
            // value.
            if (waterMean.count() == 0) {
                water[target] = Short.MIN_VALUE;
            } else {
                water[target] = (short) topWater;
                waterColor[target] = waterMean.mean();
            }
        }

        /** Only single-run cells: fold the visible surfaces. */
        private void surfaces(ColumnTile c, int target, int count) {
            oneRun(c, target, count, false);
        }

        /** Mostly single-run cells: fold the floors where they are known. */
        private void floors(ColumnTile c, int target, int count) {
            oneRun(c, target, count, true);
        }

        /** Folds the cells into one run at the upper median height with the majority material. */
        private void oneRun(ColumnTile c, int target, int count, boolean floors) {
            // fillFloors leaves NONE for trunk and floating cells. If no floor at all is known,
            // every entry falls back to its surface.
            int knownCount = floors ? fillFloors(c, count) : 0;
            if (knownCount == 0) {
                floors = false;
                for (int k = 0; k < count; k++) {
                    values[k] = c.surface(cells[k]);
                }
                knownCount = count;
            }
            // Example: floors 64, NONE, 70, 66 compact to [64, 70, 66], giving the upper median
            // 66. firstWith then finds the first entry with that exact height.
            int h = upperMedian(compact(count), knownCount);
            int median = firstWith(values, count, h);

            // Majority material; ties go to the median cell's material.
            byte mat = topMaterial(c, median, floors);
            // Each candidate's votes are counted over all known entries. On equal votes, a later
            // candidate replaces the leader only if it is the median cell's material. Example: A,
            // B, A, B with median B picks B.
            int bestVotes = 0;
            for (int k = 0; k < count; k++) {
                if (values[k] == NONE) {
                    continue;
                }
                byte cand = topMaterial(c, k, floors);
                int votes = 0;
                for (int j = 0; j < count; j++) {
                    if (values[j] != NONE && topMaterial(c, j, floors) == cand) {
                        votes++;
                    }
                }
                // The median cell's material always has a known value, so the chosen mat belongs
                // to at least one counted entry.
                if (votes > bestVotes || (votes == bestVotes && cand == topMaterial(c, median, floors))) {
                    bestVotes = votes;
                    mat = cand;
                }
            }

            // Colour averaged over that material; light from its cell closest to the height.
            int rep = -1;
            // rep is the earliest entry of the chosen material whose value is closest to h. It
            // always exists, since mat came from a known entry.
            mean.clear();
            for (int k = 0; k < count; k++) {
                if (values[k] == NONE || topMaterial(c, k, floors) != mat) {
                    continue;
                }
                mean.add(topColor(c, k, floors));
                if (rep < 0 || Math.abs(values[k] - h) < Math.abs(values[rep] - h)) {
                    rep = k;
                }
            }
            int i = cells[rep];
            surface[target] = (short) h;
            // Only entries of the winning material feed the colour, so mixed materials do not
            // blend.
            surfaceColor[target] = mean.opaqueMean();
            material[target] = mat;
            light[target] = c.light(i);
            // Light and walls come from the representative cell, not from the median cell.
            wallsFrom(c, i, target);

            // Wall depths are raised only when the block is gentle and the target has walls; any
            // entry left at NONE is skipped in gentle.
            if (walls != null && walls.has(target) && gentle(count)) {
                deepen(target);
            }
        }

        /**
         * The material and colour a candidate shows on top: the ground's for a
         * gap cell when folding floors, otherwise the surface's.
         */
        private byte topMaterial(ColumnTile c, int k, boolean floors) {
            int i = cells[k];
            return floors && kinds[k] == GAP ? c.groundMaterial(i) : c.material(i);
        }

        private int topColor(ColumnTile c, int k, boolean floors) {
            int i = cells[k];
            return floors && kinds[k] == GAP ? c.groundColor(i) : c.surfaceColor(i);
        }

        /**
         * True if no two adjacent child cells differ in height by more than
         * half a parent cell.
         */
        private boolean gentle(int count) {
            // Relies on values as left by oneRun. Pairs (0,1) and (2,3) are x neighbours, (0,2)
            // and (1,3) are z neighbours. Example: at level 4 the slack is 8, so heights 64 and 73
            // are not gentle.
            int[] bySlot = {NONE, NONE, NONE, NONE};
            for (int k = 0; k < count; k++) {
                bySlot[slots[k]] = values[k];
            }
            int slack = cellBlocks / 2;
            int[] pairs = {0, 1, 2, 3, 0, 2, 1, 3};
            for (int p = 0; p < pairs.length; p += 2) {
                int a = bySlot[pairs[p]];
                int b = bySlot[pairs[p + 1]];
                if (a != NONE && b != NONE && Math.abs(a - b) > slack) {
                    return false;
                }
            }
            return true;
        }

        private void deepen(int target) {
            int sub = walls.subDepth()[target] & 0xff;
            int rock = walls.rockDepth()[target] & 0xff;
            if (sub < NO_DEPTH) {
                // Raises the sub depth to at least half a cell and the rock depth to at least a
                // full cell. At level 3, sub 2 becomes 4 and rock 5 becomes 8.
                walls.subDepth()[target] = (byte) Math.min(254, Math.max(sub, cellBlocks / 2));
            }
            if (rock < NO_DEPTH) {
                walls.rockDepth()[target] = (byte) Math.min(254, Math.max(rock, cellBlocks));
            }
        }

        private void wallsFrom(ColumnTile c, int i, int target) {
            // Copies the child's wall data for cell i only when both the parent and that child
            // carry walls.
            if (walls != null && c.walls() != null) {
                walls.copy(c.walls(), i, target);
            }
        }

        /** Mostly split cells: fold them into a top run above a ground run. */
        private void twoParts(ColumnTile c, int target, int count) {
            // top is the upper median of the split cells' surfaces, and bottom is the lower median
            // of their bottoms, clamped below top. Example: surfaces 90, 84, 88 give 88; bottoms
            // 70, 72, 75 give 72. twoParts always has at least one split entry.
            int n = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN) {
                    values[n++] = c.surface(cells[k]);
                }
            }
            int top = upperMedian(values, n);
            n = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN) {
                    values[n++] = c.bottom(cells[k]);
                }
            }
            int bottom = Math.min(lowerMedian(values, n), top - 1);

            // Top material by split-cell count, light from a cell at the top height.
            int rep = -1;
            // A split cell whose surface equals top always exists, because top was taken from
            // those surfaces.
            for (int k = 0; k < count && rep < 0; k++) {
                if (kinds[k] != ONE_RUN && c.surface(cells[k]) == top) {
                    rep = k;
                }
            }
            int ri = cells[rep];
            surface[target] = (short) top;
            byte mat = c.material(ri);
            int bestVotes = 0;
            for (int k = 0; k < count; k++) {
                if (kinds[k] == ONE_RUN) {
                    continue;
                }
                byte cand = c.material(cells[k]);
                int votes = 0;
                for (int j = 0; j < count; j++) {
                    if (kinds[j] != ONE_RUN && c.material(cells[j]) == cand) {
                        votes++;
                    }
                }
                // Votes count only split cells; on equal votes the representative cell's material
                // wins.
                if (votes > bestVotes || (votes == bestVotes && cand == c.material(ri))) {
                    bestVotes = votes;
                    mat = cand;
                }
            }
            mean.clear();
            for (int k = 0; k < count; k++) {
                if (kinds[k] != ONE_RUN && c.material(cells[k]) == mat) {
                    mean.add(c.surfaceColor(cells[k]));
                }
            }
            // cn is the number of split cells of the chosen material, and topFace uses it as its
            // denominator.
            int cn = mean.count();
            surfaceColor[target] = mean.opaqueMean();
            material[target] = mat;
            light[target] = c.light(ri);
            // Tops can exist only together with runs (see carryTops), so this also implies a run
            // layer.
            if (tops != null) {
                topFace(c, target, count, mat, cn);
            }

            // Light for the gap under the top run, preferring a gap cell's.
            int gapLight = NONE;
            int trunks = 0;
            boolean reachesTop = false;
            // Takes the first gap cell's ground light. It also counts trunks and notes whether any
            // trunk reaches the run's bottom.
            for (int k = 0; k < count; k++) {
                int i = cells[k];
                if (kinds[k] == GAP && gapLight == NONE) {
                    gapLight = c.groundLight(i);
                }
                if (kinds[k] == TRUNK) {
                    trunks++;
                    reachesTop |= c.surface(i) >= bottom;
                }
            }
            // With no gap cell, falls back to the first split cell's ground light. A split entry
            // always exists, so gapLight is always set before it is cast.
            if (gapLight == NONE) {
                for (int k = 0; k < count && gapLight == NONE; k++) {
                    if (kinds[k] != ONE_RUN) {
                        gapLight = c.groundLight(cells[k]);
                    }
                }
            }

            // runs is non-null here, because split kinds arise only when runs exists.
            short[] bottoms = runs.bottom();
            short[] grounds = runs.ground();
            bottoms[target] = (short) bottom;
            // This overwrites values: gap cells give their ground, one-run cells their surface,
            // and trunk or floating cells give NONE.
            int floorCount = fillFloors(c, count);
            if (floorCount == 0) {
                // No known floor: close the gap at trunks, otherwise leave no ground.
                if (trunks > 0) {
                    close(c, target, count, bottom, trunks, gapLight);
                } else {
                    grounds[target] = Short.MIN_VALUE;
                    runs.groundLight()[target] = (byte) gapLight;
                }
                return;
            }
            int ground = upperMedian(compact(count), floorCount);
            // The gap is closed when ground reaches bottom, when a trunk reaches bottom at low
            // levels, or when the gap is thinner than one cell. At level 3, bottom 72 with ground
            // 66 closes (6 < 8), while ground 60 keeps the gap.
            boolean bridged = ground >= bottom || (keepTrunks && reachesTop)
                || bottom - ground < cellBlocks;
            if (bridged) {
                close(c, target, count, bottom, trunks, gapLight);
                return;
            }
            // Chooses the first entry at the ground height, so a gap cell supplies its ground and
            // a one-run cell its surface.
            int groundIdx = firstWith(values, count, ground);
            int i = cells[groundIdx];
            grounds[target] = (short) ground;
            if (kinds[groundIdx] == GAP) {
                runs.groundColor()[target] = c.groundColor(i);
                runs.groundMaterial()[target] = c.groundMaterial(i);
            } else {
                // A single-run cell supplies its surface as the ground.
                runs.groundColor()[target] = c.surfaceColor(i);
                runs.groundMaterial()[target] = c.material(i);
            }
            runs.groundLight()[target] = (byte) gapLight;
            wallsFrom(c, i, target);
        }

        /**
         * Sets the top face from the split cells of the surface material, but
         * only when at least half of them carry a top.
         */
        private void topFace(ColumnTile c, int target, int count, byte surfaceMat, int cn) {
            // The colour averages topColor over every split cell of the surface material, with or
            // without a top. n counts only those that have a top, and topMat comes from the first
            // of these.
            int n = 0;
            byte topMat = 0;
            mean.clear();
            for (int k = 0; k < count; k++) {
                int i = cells[k];
                if (kinds[k] == ONE_RUN || c.material(i) != surfaceMat) {
                    continue;
                }
                mean.add(c.topColor(i));
                if (c.tops() == null || !c.tops().has(i)) {
                    continue;
                }
                if (n == 0) {
                    topMat = c.topMaterial(i);
                }
                n++;
            }
            // Example: with cn=3, one top leaves the cell unset (2 < 3), while two tops write it.
            if (2 * n < cn) {
                return;
            }
            tops.color()[target] = mean.opaqueMean();
            tops.material()[target] = topMat;
        }

        private void close(ColumnTile c, int target, int count, int bottom, int trunks, int gapLight) {
            // Setting ground equal to bottom leaves a gap of zero height, which closes it.
            runs.ground()[target] = (short) bottom;
            // Ground colour and material come from trunk cells if there are any, otherwise from
            // gap cells.
            int gapKind = trunks > 0 ? TRUNK : GAP;
            byte gapMat = 0;
            mean.clear();
            for (int k = 0; k < count; k++) {
                if (kinds[k] != gapKind) {
                    continue;
                }
                if (mean.count() == 0) {
                    gapMat = c.groundMaterial(cells[k]);
                }
                mean.add(c.groundColor(cells[k]));
            }
            int color;
            // With no matching cell, the ground reuses the top run's surface colour darkened by
            // SHADE and the top run's material.
            if (mean.count() == 0) {
                color = space.shade(surfaceColor[target], SHADE);
                gapMat = material[target];
            } else {
                color = mean.opaqueMean();
                if (trunks == 0) {
                    // Without trunks the ground lies shaded under the top run.
                    color = space.shade(color, SHADE);
                }
            }
            runs.groundColor()[target] = color;
            runs.groundMaterial()[target] = gapMat;
            runs.groundLight()[target] = (byte) gapLight;
        }

        /** Per-entry floors ({@code NONE} where unknown); returns how many were known. */
        private int fillFloors(ColumnTile c, int count) {
            // Returns how many entries got a known floor; fold callers use 0 to fall back or to
            // leave no ground.
            int known = 0;
            for (int k = 0; k < count; k++) {
                int i = cells[k];
                values[k] = switch (kinds[k]) {
                    case GAP -> c.ground(i);
                    case ONE_RUN -> c.surface(i);
                    default -> NONE;
                };
                if (values[k] != NONE) {
                    known++;
                }
            }
            return known;
        }

        private int[] compact(int count) {
            // Entries past the known count stay zero, so callers pass that count to the median
            // helpers.
            int[] known = new int[4];
            int n = 0;
            for (int k = 0; k < count; k++) {
                if (values[k] != NONE) {
                    known[n++] = values[k];
                }
            }
            return known;
        }

        private static int firstWith(int[] values, int count, int value) {
            for (int k = 0; k < count; k++) {
                if (values[k] == value) {
                    return k;
                }
            }
            // Callers only look up a median of the same values, so the search is expected to
            // succeed.
            throw new IllegalStateException("No cell with value " + value);
        }

        /** For an even count, takes the upper of the two middle values. */
        private static int upperMedian(int[] values, int n) {
            int[] sorted = Arrays.copyOf(values, n);
            Arrays.sort(sorted);
            // Example: [60, 64, 70, 72] gives index 2, which is 70; with three values it gives the
            // middle one.
            return sorted[n / 2];
        }

        private static int lowerMedian(int[] values, int n) {
            int[] sorted = Arrays.copyOf(values, n);
            Arrays.sort(sorted);
            // Example: [60, 64, 70, 72] gives index 1, which is 64; with three values it matches
            // upperMedian.
            return sorted[(n - 1) / 2];
        }
    }
}
