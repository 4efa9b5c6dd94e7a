package dev.quanovan.lod.source;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;
import dev.quanovan.lod.color.ColorSpace;

import java.util.Arrays;
import java.util.Collection;

/**
 * Assembles one level-0 exact tile from no more than a 4x4 neighborhood of {@link ChunkColumns} snapshots.
 *
 * <p>Slots not supplied are inherited from the base tile; a supplied slot is copied from its snapshot entirely. When
 * several snapshots target the same slot, the one with the highest generation wins.
 */
public final class TileAssembler {
    /** Chunks per side of one level-0 tile. */
    public static final int CHUNKS_PER_SIDE = 4;
    /** The coverage mask of a complete tile. */
    public static final int FULL_COVERAGE = (1 << CHUNKS_PER_SIDE * CHUNKS_PER_SIDE) - 1;

    private TileAssembler() {}

    /** The level-0 tile containing chunk coordinate {@code (chunkX, chunkZ)}. */
    public static TileKey tileOf(final int chunkX, final int chunkZ) {
        // floorDiv rounds toward negative infinity, so chunk -1 belongs to tile -1 rather than
        // tile 0, and chunk -5 belongs to tile -2.
        return new TileKey(0, Math.floorDiv(chunkX, CHUNKS_PER_SIDE), Math.floorDiv(chunkZ, CHUNKS_PER_SIDE));
    }
    
    /**
     * The coverage bit ({@code 0..15}) occupied by a chunk inside a level-0 tile, or {@code -1} when the chunk is not
     * that tile's to own. Ownership uses the same rule as {@link #tileOf}.
     */
    public static int slot(final TileKey key, final int chunkX, final int chunkZ) {
        // Local coordinates within the tile: key (0, 1, -1) with chunk (5, -3) gives localX 1 and
        // localZ 1.
        final int localX = chunkX - key.x() * CHUNKS_PER_SIDE;
        final int localZ = chunkZ - key.z() * CHUNKS_PER_SIDE;
        if (key.level() != 0 || localX < 0 || localZ < 0 || localX >= CHUNKS_PER_SIDE || localZ >= CHUNKS_PER_SIDE) {
            return -1;
        }
        // Row-major bit with x varying fastest: local (1, 1) is slot 5 and local (3, 3) is slot
        // 15.
        return localZ * CHUNKS_PER_SIDE + localX;
    }
    
    /**
     * The mask of coverage bits present in {@code chunks} for one tile. Chunks outside the tile are ignored, so a
     * full neighborhood snapshot can be screened without first filtering it.
     */
    public static int coverage(final TileKey key, final Collection<ChunkColumns> chunks) {
        int mask = 0;
        for (final ChunkColumns chunk : chunks) {
            final int slot = slot(key, chunk.chunkX(), chunk.chunkZ());
            if (slot >= 0) {
                // A duplicate chunk sets the same bit again, so the mask counts slots rather than
                // snapshots.
                mask |= 1 << slot;
            }
        }
        return mask;
    }
    
    /**
     * Assembles {@code key} from the best available snapshot for each slot. A slot present in {@code chunks} replaces
     * its whole 16x16 quadrant, including runs, walls, tops and vines. Slots absent from {@code chunks} are copied
     * unchanged from {@code base}; with neither source the tile cannot be assembled.
     *
     * <p>Enclosed gaps are dropped and a runs structure with no split cell left is not published. Walls without any
     * sub depth are not published either.
     *
     * <p>Returned arrays are independent of every input array when at least one chunk is supplied. The tile is exact
     * when every slot is supplied or when chunks are supplied over an exact base; otherwise supplied chunks make it
     * mixed, and a tile with nothing supplied keeps the base source.</p>
     */
    public static ColumnTile assemble(final TileKey key, final int minY, final Collection<ChunkColumns> chunks,
            final ColumnTile base, final long generation) {
        return assemble(key, minY, chunks, base, generation, ColorSpace.ARGB);
    }

    /**
     * {@link #assemble(TileKey, int, Collection, ColumnTile, long)} in an explicit {@link ColorSpace}, used when
     * tinting vines into the tile's color slabs.
     */
    public static ColumnTile assemble(final TileKey key, final int minY, final Collection<ChunkColumns> chunks,
            final ColumnTile base, final long generation, final ColorSpace space) {
        if (key.level() != 0) {
            throw new IllegalArgumentException("Exact tiles are assembled at level 0, not " + key);
        }
        if (base != null && !base.key().equals(key)) {
            throw new IllegalArgumentException("Base tile " + base.key() + " does not match " + key);
        }

        // One entry per slot in the order of slot(); a null entry means the quadrant is taken from
        // base.
        final ChunkColumns[] slots = new ChunkColumns[CHUNKS_PER_SIDE * CHUNKS_PER_SIDE];
        for (final ChunkColumns chunk : chunks) {
            final int slot = slot(key, chunk.chunkX(), chunk.chunkZ());
            // Unlike coverage(), a chunk outside the tile is rejected here rather than ignored.
            if (slot < 0) {
                throw new IllegalArgumentException("Chunk " + chunk.chunkX() + ", " + chunk.chunkZ()
                        + " is outside " + key);
            }
            // The comparison is strict, so on equal generations the first snapshot met in
            // iteration order keeps the slot.
            if (slots[slot] == null || chunk.generation() > slots[slot].generation()) {
                slots[slot] = chunk;
            }
        }
        int present = 0;
        for (final ChunkColumns slot : slots) {
            if (slot != null) {
                present++;
            }
        }
        // When present is 0 past this point, base is non-null.
        if (present == 0 && base == null) {
            throw new IllegalArgumentException("Nothing to assemble for " + key);
        }

        ColumnTile.Runs runs = null;
        if (present > 0) {
            // The base runs are cloned so the quadrant copies below never write into the base
            // tile's arrays.
            final ColumnTile.Runs baseRuns = base == null ? null : base.runs();
            if (baseRuns != null) {
                runs = new ColumnTile.Runs(baseRuns.bottom().clone(), baseRuns.ground().clone(),
                        baseRuns.groundColor().clone(), baseRuns.groundMaterial().clone(), baseRuns.groundLight().clone());
            } else if (anySplit(slots)) {
                runs = ColumnTile.Runs.allOneRun();
            }
        } else if (base != null) {
            // With nothing supplied, the base arrays are passed through unshared copies are not
            // made.
            runs = base.runs();
        }
        ColumnTile.Walls walls = base == null ? null : base.walls();
        if (present > 0) {
            // Walls are always non-null whenever a chunk is supplied, because every quadrant copy
            // below writes into them.
            walls = walls == null ? ColumnTile.Walls.empty() : walls.copy();
        }
        ColumnTile.Tops tops = base == null ? null : base.tops();
        // Tops are created only when the base has them or a supplied chunk brings some.
        if (present > 0 && (tops != null || anyTops(slots))) {
            tops = tops == null ? ColumnTile.Tops.empty()
                    : new ColumnTile.Tops(tops.color().clone(), tops.material().clone());
        }

        final short[] surface;
        final short[] water;
        final int[] surfaceColor;
        final int[] waterColor;
        final byte[] material;
        final byte[] light;
        // Cloning keeps the base tile unchanged even though the later passes modify these arrays
        // in place.
        if (base != null) {
            surface = base.surfaceArray().clone();
            water = base.waterArray().clone();
            surfaceColor = base.surfaceColorArray().clone();
            waterColor = base.waterColorArray().clone();
            material = base.materialArray().clone();
            light = base.lightArray().clone();
        } else {
            // Columns no chunk has supplied start out absent.
            surface = new short[ColumnTile.CELLS];
            water = new short[ColumnTile.CELLS];
            surfaceColor = new int[ColumnTile.CELLS];
            waterColor = new int[ColumnTile.CELLS];
            material = new byte[ColumnTile.CELLS];
            light = new byte[ColumnTile.CELLS];
            Arrays.fill(surface, Short.MIN_VALUE);
            Arrays.fill(water, Short.MIN_VALUE);
            Arrays.fill(material, (byte) 14);
        }

        for (int slot = 0; slot < slots.length; slot++) {
            final ChunkColumns chunk = slots[slot];
            if (chunk == null) {
                continue;
            }
            // Slot origin in cells: slot 5 is (16, 16) and slot 15 is (48, 48).
            final int cellX = (slot % CHUNKS_PER_SIDE) * 16;
            final int cellZ = (slot / CHUNKS_PER_SIDE) * 16;
            for (int z = 0; z < 16; z++) {
                // Each call copies one 16-cell row of the chunk, which relies on a row being
                // contiguous in both index layouts.
                final int from = ChunkColumns.index(0, z);
                final int to = ColumnTile.index(cellX, cellZ + z);
                System.arraycopy(chunk.surfaceArray(), from, surface, to, 16);
                System.arraycopy(chunk.waterArray(), from, water, to, 16);
                System.arraycopy(chunk.surfaceColorArray(), from, surfaceColor, to, 16);
                System.arraycopy(chunk.waterColorArray(), from, waterColor, to, 16);
                System.arraycopy(chunk.materialArray(), from, material, to, 16);
                System.arraycopy(chunk.lightArray(), from, light, to, 16);
                // Without runs, the chunk's bottom and ground data are not kept.
                if (runs != null) {
                    System.arraycopy(chunk.bottomArray(), from, runs.bottom(), to, 16);
                    System.arraycopy(chunk.groundArray(), from, runs.ground(), to, 16);
                    System.arraycopy(chunk.groundColorArray(), from, runs.groundColor(), to, 16);
                    System.arraycopy(chunk.groundMaterialArray(), from, runs.groundMaterial(), to, 16);
                    System.arraycopy(chunk.groundLightArray(), from, runs.groundLight(), to, 16);
                }
                final ChunkColumns.Walls cw = chunk.walls();
                System.arraycopy(cw.sideColor(), from, walls.sideColor(), to, 16);
                System.arraycopy(cw.subColor(), from, walls.subColor(), to, 16);
                System.arraycopy(cw.subMaterial(), from, walls.subMaterial(), to, 16);
                System.arraycopy(cw.subDepth(), from, walls.subDepth(), to, 16);
                System.arraycopy(cw.rockColor(), from, walls.rockColor(), to, 16);
                System.arraycopy(cw.rockMaterial(), from, walls.rockMaterial(), to, 16);
                System.arraycopy(cw.rockDepth(), from, walls.rockDepth(), to, 16);
                if (tops != null) {
                    final ChunkColumns.Tops ct = chunk.tops();
                    if (ct != null) {
                        System.arraycopy(ct.color(), from, tops.color(), to, 16);
                        System.arraycopy(ct.material(), from, tops.material(), to, 16);
                    } else {
                        Arrays.fill(tops.color(), to, to + 16, 0);
                        Arrays.fill(tops.material(), to, to + 16, (byte) 0);
                    }
                }
            }
        }
        // This step runs only after every quadrant is in place, because the flood fill reads
        // neighbours across chunk borders.
        if (present > 0 && runs != null) {
            dropEnclosedGaps(surface, material, runs.bottom(), runs.ground());
            if (runs.splitCells() == 0) {
                // Dropping enclosed gaps can unsplit the last cell; a structure without splits is not published.
                runs = null;
            }
        }
        // A top with no retained trunk under it becomes the ordinary surface; a cell that still has a trunk keeps
        // its top as a separate overlay.
        if (present > 0 && tops != null) {
            // Folding must follow dropEnclosedGaps: a bottom it cleared means the top here now
            // folds into the surface.
            tops = foldOneRunTops(tops, runs, surfaceColor, material);
        }

        if (present > 0) {
            // Vines are blended last, so they read the final runs and walls.
            blendVines(slots, surface, runs, walls, space);
        }

        final TileSource source;
        // A complete tile is exact whatever the base was; a partial update over an exact base
        // stays exact.
        if (present == slots.length || (present > 0 && base != null && base.source() == TileSource.EXACT)) {
            source = TileSource.EXACT;
        } else if (present > 0) {
            source = TileSource.MIXED;
        } else {
            source = base.source();
        }
        // This check runs after blending, so walls with no sub depth anywhere are dropped even
        // when vines tinted them.
        if (walls != null && !anyWalls(walls)) {
            walls = null;
        }
        return new ColumnTile(key, minY, surface, water, surfaceColor, waterColor, material, light, runs, walls, tops,
                source, generation);
    }

    private static boolean anyTops(final ChunkColumns[] slots) {
        for (final ChunkColumns chunk : slots) {
            if (chunk != null && chunk.tops() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds every top overlay with no retained trunk into the surface color and material, clearing that overlay
     * cell. Cells that still have a trunk keep their overlay. Returns {@code tops}, or {@code null} when no overlay
     * cell is left.
     */
    static ColumnTile.Tops foldOneRunTops(final ColumnTile.Tops tops, final ColumnTile.Runs runs,
            final int[] surfaceColor, final byte[] material) {
        // Mutates tops, surfaceColor and material in place; only cells with an overlay are
        // visited.
        int kept = 0;
        for (int i = 0; i < ColumnTile.CELLS; i++) {
            if (!tops.has(i)) {
                continue;
            }
            // A non-absent bottom means the cell is still split, so its overlay stays separate.
            if (runs != null && runs.bottom()[i] != Short.MIN_VALUE) {
                kept++;
                continue;
            }
            surfaceColor[i] = tops.color()[i];
            material[i] = tops.material()[i];
            tops.color()[i] = 0;
            tops.material()[i] = 0;
        }
        return kept == 0 ? null : tops;
    }

    /** Horizontal neighbours paired with the vine bit facing that direction. */
    private static final int[] VINE_DX = {0, 0, 1, -1};
    /**
     * Entry d pairs the offset of direction d with the vine bit for that side; blendVines relies
     * on the same index in all three arrays.
     */
    private static final int[] VINE_DZ = {1, -1, 0, 0};
    private static final int[] VINE_SIDE = {1, 4, 8, 2};
    /** Below any column depth, so a span lowered to it covers the whole wall. */
    private static final int FAR_BELOW = -1048576;

    /**
     * Tints wall faces next to chunk vines. Each target cell splits into the side, sub and rock wall parts, or the
     * trunk wall on a split cell, and each part is tinted by the vine coverage its neighbours supply over that part's
     * depth range. Returns the number of face parts tinted.
     */
    static int blendVines(final ChunkColumns[] slots, final short[] surface, final ColumnTile.Runs runs,
            final ColumnTile.Walls walls) {
        return blendVines(slots, surface, runs, walls, ColorSpace.ARGB);
    }

    /** {@link #blendVines(ChunkColumns[], short[], ColumnTile.Runs, ColumnTile.Walls)} tinting in {@code space}. */
    static int blendVines(final ChunkColumns[] slots, final short[] surface, final ColumnTile.Runs runs,
            final ColumnTile.Walls walls, final ColorSpace space) {
        boolean any = false;
        for (final ChunkColumns chunk : slots) {
            any |= chunk != null && chunk.vines() != null;
        }
        if (!any) {
            return 0;
        }
        // 64 cells per tile side, from four chunks of 16.
        final int size = TileKey.CELLS_PER_SIDE;
        // Marking targets ensures a cell is listed once even when several vines face it; 4096
        // entries bound the list.
        final boolean[] target = new boolean[size * size];
        final int[] targets = new int[size * size];
        int count = 0;
        for (int slot = 0; slot < slots.length; slot++) {
            final ChunkColumns chunk = slots[slot];
            if (chunk == null || chunk.vines() == null) {
                continue;
            }
            final ChunkColumns.Vines vines = chunk.vines();
            final int cellX = (slot % CHUNKS_PER_SIDE) * 16;
            final int cellZ = (slot / CHUNKS_PER_SIDE) * 16;
            for (int local = 0; local < ChunkColumns.CELLS; local++) {
                final int sides = vines.sides()[local];
                if (sides == 0 || !vines.has(local)) {
                    continue;
                }
                final int x = cellX + local % 16;
                final int z = cellZ + local / 16;
                for (int d = 0; d < 4; d++) {
                    if ((sides & VINE_SIDE[d]) == 0) {
                        continue;
                    }
                    // The target is the cell on the side the vine faces; the second pass steps
                    // back by +VINE_DX/+VINE_DZ to find this vine again.
                    final int tx = x - VINE_DX[d];
                    final int tz = z - VINE_DZ[d];
                    // Targets outside this tile are skipped, so an edge vine never tints a
                    // neighbouring tile.
                    if (tx < 0 || tz < 0 || tx >= size || tz >= size) {
                        continue;
                    }
                    final int t = ColumnTile.index(tx, tz);
                    if (!target[t]) {
                        target[t] = true;
                        targets[count++] = t;
                    }
                }
            }
        }
        // Four parts each take at most one entry per direction, so four slots per part are enough.
        final int[][] vineColors = new int[4][4];
        final float[][] vineCoverages = new float[4][4];
        final int[] vineCount = new int[4];
        int tinted = 0;
        for (int k = 0; k < count; k++) {
            final int t = targets[k];
            // Cells with an absent surface have no wall to tint.
            if (surface[t] == Short.MIN_VALUE) {
                continue;
            }
            final int tx = t % size;
            final int tz = t / size;
            // Split cells draw their trunk wall between the two decks; unsplit cells have one continuous shell.
            final boolean trunk = runs != null && runs.bottom()[t] != Short.MIN_VALUE && runs.ground()[t] == runs.bottom()[t];
            final boolean gap = runs != null && runs.bottom()[t] != Short.MIN_VALUE && runs.ground()[t] < runs.bottom()[t];
            // When the cell is not a trunk, wall requires walls.has(t), so walls is non-null below
            // for parts 0 to 2.
            final boolean wall = trunk || walls != null && walls.has(t) && (!gap || runs.ground()[t] != Short.MIN_VALUE);
            if (!wall) {
                continue;
            }
            final int top = trunk ? runs.bottom()[t] : gap ? runs.ground()[t] : surface[t];
            // Depths are unsigned bytes: a stored byte of -1 means 255 blocks.
            final int subTop = top - (walls == null ? 0 : (walls.subDepth()[t] & 0xFF));
            final int rockTop = top - (walls == null ? 0 : (walls.rockDepth()[t] & 0xFF));
            Arrays.fill(vineCount, 0);
            for (int d = 0; d < 4; d++) {
                final int cx = tx + VINE_DX[d];
                final int cz = tz + VINE_DZ[d];
                if (cx < 0 || cz < 0 || cx >= size || cz >= size) {
                    continue;
                }
                // A neighbour's slot comes from its chunk: cell (37, 20) lies in chunk column 2,
                // row 1, which is slot 6.
                final ChunkColumns chunk = slots[(cz / 16) * CHUNKS_PER_SIDE + cx / 16];
                if (chunk == null || chunk.vines() == null) {
                    continue;
                }
                final ChunkColumns.Vines vines = chunk.vines();
                // cx and cz are non-negative here, so % 16 gives the local column.
                final int local = ChunkColumns.index(cx % 16, cz % 16);
                if ((vines.sides()[local] & VINE_SIDE[d]) != 0 && vines.has(local)) {
                    // The vine span is clipped to the part of this wall that rises above the neighbour's floor.
                    final int floor = floor(ColumnTile.index(cx, cz), surface, runs);
                    final int low = vines.low()[local];
                    // high is inclusive, so it becomes exclusive: low 10 and high 12 span 3
                    // blocks.
                    final int high = vines.high()[local] + 1;
                    final int color = vines.color()[local];
                    if (trunk) {
                        add(3, coverage(low, high, floor, top), color, vineColors, vineCoverages, vineCount);
                    } else {
                        add(0, coverage(low, high, Math.max(floor, subTop), top), color,
                                vineColors, vineCoverages, vineCount);
                        add(1, coverage(low, high, Math.max(floor, rockTop), Math.min(top, subTop)), color,
                                vineColors, vineCoverages, vineCount);
                        // Entries are additive per part, so several neighbours all contribute.
                        add(2, coverage(low, high, floor, Math.min(top, rockTop)), color,
                                vineColors, vineCoverages, vineCount);
                    }
                }
            }
            for (int part = 0; part < 4; part++) {
                if (vineCount[part] == 0) {
                    continue;
                }
                // Part spans: 0 side [subTop, top], 1 sub [rockTop, min(top, subTop)], 2 rock up
                // to min(top, rockTop), 3 trunk up to top.
                final int partLow = part == 0 ? subTop : part == 1 ? rockTop : FAR_BELOW;
                final int partHigh = part == 1 ? Math.min(top, subTop)
                        : part == 2 ? Math.min(top, rockTop) : top;
                final int open = openSides(tx, tz, partLow, partHigh, surface, runs);
                final int[] colors = vineColors[part];
                final float[] coverages = vineCoverages[part];
                final int vineColumns = vineCount[part];
                switch (part) {
                    case 0 -> walls.sideColor()[t] = space.vineTint(walls.sideColor()[t],
                            colors, coverages, vineColumns, open);
                    case 1 -> walls.subColor()[t] = space.vineTint(walls.subColor()[t],
                            colors, coverages, vineColumns, open);
                    case 2 -> walls.rockColor()[t] = space.vineTint(walls.rockColor()[t],
                            colors, coverages, vineColumns, open);
                    // Part 3 is only filled when trunk holds, so runs is non-null on this branch.
                    default -> runs.groundColor()[t] = space.vineTint(runs.groundColor()[t],
                            colors, coverages, vineColumns, open);
                }
                tinted++;
            }
        }
        return tinted;
    }

    private static void add(final int part, final float coverage, final int color, final int[][] colors,
            final float[][] coverages, final int[] counts) {
        // Contributions with zero coverage are not stored, so counts[part] is the number of
        // neighbours that actually reach the part.
        if (coverage <= 0.0F) {
            return;
        }
        final int n = counts[part]++;
        colors[part][n] = color;
        coverages[part][n] = coverage;
    }

    /** Intersection length of two vertical spans divided by the receiver's span. */
    static float coverage(final int vineLow, final int vineHigh, final int low, final int high) {
        // An empty or inverted receiver span returns 0 rather than dividing by zero.
        if (high <= low) {
            return 0.0F;
        }
        // Vine [10, 14) on wall [12, 20) overlaps by 2, giving 2 / 8 = 0.25.
        final int overlap = Math.min(high, vineHigh) - Math.max(low, vineLow);
        return overlap <= 0 ? 0.0F : (float) overlap / (high - low);
    }

    /** Lowest ground in one cell, taking the ground below a gap on split cells. */
    private static int floor(final int i, final short[] surface, final ColumnTile.Runs runs) {
        // An absent column or a gap with absent ground counts as no floor at all.
        if (surface[i] == Short.MIN_VALUE) {
            return FAR_BELOW;
        }
        return runs != null && runs.bottom()[i] != Short.MIN_VALUE && runs.ground()[i] < runs.bottom()[i]
                ? runs.ground()[i] == Short.MIN_VALUE ? FAR_BELOW : runs.ground()[i] : surface[i];
    }

    /**
     * Counts horizontal neighbors that leave part of a span open, counting the tile edge as open.
     */
    private static int openSides(final int x, final int z, final int low, final int high,
            final short[] surface, final ColumnTile.Runs runs) {
        final int size = TileKey.CELLS_PER_SIDE;
        int open = 0;
        for (int d = 0; d < 4; d++) {
            final int nx = x + DX[d];
            final int nz = z + DZ[d];
            // A neighbour beyond the tile edge always counts as open.
            if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                open++;
                continue;
            }
            final int floor = floor(ColumnTile.index(nx, nz), surface, runs);
            // The span stays open on this side when the neighbour's floor lies below its top.
            if (Math.max(low, floor) < high) {
                open++;
            }
        }
        return open;
    }
    
    static boolean anySplit(final ChunkColumns[] slots) {
        for (final ChunkColumns chunk : slots) {
            if (chunk == null) {
                continue;
            }
            for (final short b : chunk.bottomArray()) {
                if (b != Short.MIN_VALUE) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private static boolean anyWalls(final ColumnTile.Walls walls) {
        // Only sub depth decides whether walls exist; side and rock data alone do not keep them.
        for (final byte b : walls.subDepth()) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Clears, in place, the split of every gap cell that is not connected through overlapping gap neighbours to an
     * open gap cell: one with material 1 or with a neighbour whose surface is unknown or lies below the cell's bottom.
     * Only this tile is considered. Returns the number of cells cleared.
     */
    static int dropEnclosedGaps(final short[] surface, final byte[] material, final short[] bottom, final short[] ground) {
        final int size = TileKey.CELLS_PER_SIDE;
        final boolean[] open = new boolean[size * size];
        // Each cell is queued at most once because open is set before queuing, so 4096 entries
        // suffice.
        final int[] queue = new int[size * size];
        int head = 0;
        int tail = 0;
        for (int i = 0; i < size * size; i++) {
            if (!gap(bottom, ground, i)) {
                continue;
            }
            // The check stops early at the first reason found to treat the cell as open.
            boolean openCell = material[i] == 1;
            final int x = i % size;
            final int z = i / size;
            for (int d = 0; d < 4 && !openCell; d++) {
                final int nx = x + DX[d];
                final int nz = z + DZ[d];
                // Cells outside this tile are not examined, so the tile edge does not make a gap
                // open.
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                final short top = surface[ColumnTile.index(nx, nz)];
                // An unknown neighbour counts as open.
                openCell = top == Short.MIN_VALUE || top < bottom[i];
            }
            if (openCell) {
                open[i] = true;
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            final int i = queue[head++];
            final int x = i % size;
            final int z = i / size;
            for (int d = 0; d < 4; d++) {
                final int nx = x + DX[d];
                final int nz = z + DZ[d];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                final int n = ColumnTile.index(nx, nz);
                // Open spreads to a neighbouring gap whose vertical span overlaps this one.
                if (!open[n] && gap(bottom, ground, n) && ground[i] < bottom[n] && ground[n] < bottom[i]) {
                    open[n] = true;
                    queue[tail++] = n;
                }
            }
        }
        int dropped = 0;
        // Clearing waits until the fill finishes, so no gap loses its split while it could still
        // be reached.
        for (int i = 0; i < size * size; i++) {
            if (gap(bottom, ground, i) && !open[i]) {
                // Clearing bottom alone is enough to make gap() false and unsplit the cell.
                bottom[i] = Short.MIN_VALUE;
                dropped++;
            }
        }
        return dropped;
    }
    
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};
    
    /** A split cell whose ground lies below its bottom, leaving a gap between the two. */
    private static boolean gap(final short[] bottom, final short[] ground, final int i) {
        return bottom[i] != Short.MIN_VALUE && ground[i] < bottom[i];
    }
}
