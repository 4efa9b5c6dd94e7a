/*
 * Builds two indexed quad meshes for one column tile: opaque terrain and water surfaces. mesh
 * binds the tile's arrays into fields, greedy-merges top, water and, when the tile has runs,
 * ground and bottom faces, then emits walls between neighbouring cells and along the four tile
 * edges. Every face is first stored as an eight-int record; build then turns each record into four
 * vertices and six indices in little-endian direct buffers. Walls pass through a small table of
 * open strips that grow along the line and are emitted by advance or flushAll, with lineW as their
 * shared plane. All this state lives in instance fields and is reset by bind, so one instance must
 * mesh one tile at a time and must not be shared across threads.
 */
package dev.quanovan.lod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Turns a {@link ColumnTile} into a greedy-meshed terrain mesh in block space.
 *
 * <p>Top, water, ground and bottom faces are greedy meshed per pass; walls are emitted between
 * neighbouring cells and along the tile border, where a known neighbour height bounds them and an
 * unknown one leaves a skirt. Vertices carry the light byte of their surface.
 *
 * <p>The face accumulators, the merge mask and the open wall strips are reusable scratch, so a
 * single mesher serves one tile at a time.
 */
public final class TileMesher {

    /**
     * Cells per tile side. The greedy and wall loops rely on ColumnTile.index stepping by 1 per x
     * and by SIZE per z.
     */
    private static final int SIZE = TileKey.CELLS_PER_SIDE;
    /**
     * Marks a border cell with no known neighbour height. Real heights are never negative because
     * relative clamps them at 0, so this value cannot collide with one.
     */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    /** {@code [normalId, u0, u1, v0, v1, w, color, materialAndLight]} ints per accumulated face. */
    private static final int FACE_INTS = 8;
    /**
     * Pass ids read by eligible, sameFace and greedy. PASS_BOTTOM is handled by the default branch
     * of each switch.
     */
    private static final int PASS_TOP = 0;
    private static final int PASS_WATER = 1;
    private static final int PASS_GROUND = 2;
    private static final int PASS_BOTTOM = 3;

    /** Cell size from which lower walls fold thin material bands together. */
    static final int FOLD_CELL_BLOCKS = 8;
    /** Most wall strips kept open at once. */
    private static final int MAX_OPEN = 32;

    /** Accumulated opaque faces, {@link #FACE_INTS} ints each. */
    private int[] opaqueFaces = new int[8192];
    /** Scratch bands for {@link #foldedBands}. */
    private final int[] foldLow = new int[3];

    /**
     * Filled top band first, so foldHigh of the first used slot is the group's top and foldLow of
     * the last is its bottom.
     */
    private final int[] foldHigh = new int[3];
    private final int[] foldColor = new int[3];
    private final int[] foldMaterial = new int[3];
    /**
     * Number of records in opaqueFaces; reset by bind while the array keeps its grown capacity.
     */
    private int opaqueCount;

    /**
     * Water faces are kept apart from opaque ones so build can write them to their own buffers.
     */
    private int[] waterFaces = new int[2048];
    private int waterCount;

    /**
     * Marks cells already covered by a quad in the current greedy pass; cleared at the start of
     * every pass.
     */
    private final boolean[] merged = new boolean[SIZE * SIZE];

    /** Neighbour height per border cell, or {@link #UNKNOWN}. */
    private final int[] border = new int[SIZE];

    // Bound for the duration of one mesh() call.
    private short[] surface;
    /**
     * Short.MIN_VALUE in any of these height arrays means the cell has no such value.
     */
    private short[] water;
    private int[] surfaceColor;
    private int[] waterColor;
    private byte[] material;
    private byte[] light;
    /**
     * Null unless the tile has runs; a null bottom makes split false everywhere and skips the
     * ground and bottom passes.
     */
    private short[] bottom;
    private short[] ground;
    private int[] groundColor;
    private byte[] groundMaterial;
    private byte[] groundLight;
    /** Wall material layers of the tile; may be {@code null}. */
    private ColumnTile.Walls walls;

    /**
     * Optional per-cell overrides for the colour and material of top faces only.
     */
    private ColumnTile.Tops tops;
    /**
     * World height subtracted by relative, so every emitted y is measured from the tile's base.
     */
    private int minY;
    private int cellBlocks;
    private int skirtDepth;
    /**
     * Plane coordinate along the wall normal for the line being walled; emitOpen reads it, so
     * strips must be flushed before it changes.
     */
    private int lineW;

    // Open wall strips, extended along u until they can no longer grow.
    private int openCount;
    /**
     * Parallel arrays; entries 0..openCount-1 are live strips, one quad each once emitted.
     */
    private final int[] openNormal = new int[MAX_OPEN];
    private final int[] openU0 = new int[MAX_OPEN];
    private final int[] openU1 = new int[MAX_OPEN];
    private final int[] openV0 = new int[MAX_OPEN];
    private final int[] openV1 = new int[MAX_OPEN];
    private final int[] openArgb = new int[MAX_OPEN];
    private final int[] openMaterialLight = new int[MAX_OPEN];

    /** Per-level diagnostic tints; production terrain keeps real materials. */
    private static final int[] LEVEL_TINTS = {
        0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1, 0x1E88E5, 0x8E24AA, 0xEC407A, 0xFFFFFF,
        0x757575
    };

    /**
     * When set, build blends opaque vertex colours toward LEVEL_TINTS[key.level()], so the level
     * must index that table.
     */
    private final boolean tintByLevel;

    /**
     * Default mesher keeps real colours.
     */
    public TileMesher() {
        this(false);
    }

    public TileMesher(boolean tintByLevel) {
        this.tintByLevel = tintByLevel;
    }

    /** Depth that walls drop to where no neighbour height is known, for this many blocks per cell. */
    public static int defaultSkirtDepth(int cellBlocks) {
        // Grows with cell size: 1 block per cell gives 20, 8 blocks per cell gives 48.
        return 16 + 4 * cellBlocks;
    }

    /**
     * Passes null edges, which the three-argument form replaces with NeighborEdges.NONE.
     */
    public TileMesh mesh(ColumnTile tile) {
        return mesh(tile, null);
    }

    /** Meshes with neighbour edge heights bounding the border walls. */
    public TileMesh mesh(ColumnTile tile, NeighborEdges edges) {
        return mesh(tile, edges, defaultSkirtDepth(tile.key().cellBlocks()));
    }

    /**
     * Order matters: greedy passes fill the face lists, walls add to the opaque list, and build
     * reads both before unbind drops the tile arrays.
     */
    public TileMesh mesh(ColumnTile tile, NeighborEdges edges, int skirtDepth) {
        if (skirtDepth < 0) {
            throw new IllegalArgumentException("Negative skirt depth: " + skirtDepth);
        }
        bind(tile, skirtDepth);
        try {
            greedy(PASS_TOP);
            greedy(PASS_WATER);
            // Ground and bottom faces exist only under an upper slab, which needs run data.
            if (bottom != null) {
                greedy(PASS_GROUND);
                greedy(PASS_BOTTOM);
            }
            interiorWalls();

            NeighborEdges sides = edges == null ? NeighborEdges.NONE : edges;
            // Block coordinate of the south and east edge planes: n cells of c blocks put them at
            // n*c.
            int far = SIZE * cellBlocks;
            // First cell of the last row; the south edge walks from here by 1 along x, as the
            // north edge does from the first row.
            int last = ColumnTile.index(0, SIZE - 1);
            // Border walls use neighbour heights where known, a skirt otherwise.
            borderWalls(sides.north(), MeshLayout.NORMAL_NORTH, 0, ColumnTile.index(0, 0), 1);
            borderWalls(sides.south(), MeshLayout.NORMAL_SOUTH, far, last, 1);
            // West and east edges step by SIZE to walk down a column of cells along z.
            borderWalls(sides.west(), MeshLayout.NORMAL_WEST, 0, ColumnTile.index(0, 0), SIZE);
            borderWalls(sides.east(), MeshLayout.NORMAL_EAST, far, ColumnTile.index(SIZE - 1, 0), SIZE);

            return build(tile);
        } finally {
            // Runs even when meshing throws, so no tile arrays stay referenced by the mesher.
            unbind();
        }
    }

    private void bind(ColumnTile tile, int depth) {
        surface = tile.surfaceArray();
        water = tile.waterArray();
        surfaceColor = tile.surfaceColorArray();
        waterColor = tile.waterColorArray();
        material = tile.materialArray();
        light = tile.lightArray();
        ColumnTile.Runs runs = tile.runs();
        // Without runs the run fields stay null, as left by unbind or construction, so no data
        // from an earlier tile leaks in.
        if (runs != null) {
            bottom = runs.bottom();
            ground = runs.ground();
            groundColor = runs.groundColor();
            groundMaterial = runs.groundMaterial();
            groundLight = runs.groundLight();
        }
        walls = tile.walls();
        tops = tile.tops();
        minY = tile.minY();
        cellBlocks = tile.key().cellBlocks();
        skirtDepth = depth;
        // Starting counts at zero discards the previous tile's faces and strips while reusing
        // their arrays.
        opaqueCount = 0;
        waterCount = 0;
        openCount = 0;
    }

    private void unbind() {
        surface = null;
        water = null;
        surfaceColor = null;
        waterColor = null;
        material = null;
        light = null;
        bottom = null;
        ground = null;
        groundColor = null;
        groundMaterial = null;
        groundLight = null;
        walls = null;
        tops = null;
    }

    /**
     * World y to tile-relative y, clamped at 0: with minY -64, world 10 gives 74 and world -70
     * gives 0.
     */
    private int relative(int worldY) {
        int y = worldY - minY;
        return y < 0 ? 0 : y;
    }

    /**
     * True when the cell holds an upper slab from bottom up to surface over a lower surface at
     * ground. ground may be Short.MIN_VALUE here, which callers check through lowerTop.
     */
    private boolean split(int i) {
        return bottom != null //
                && surface[i] != Short.MIN_VALUE //
                && bottom[i] != Short.MIN_VALUE //
                && bottom[i] < surface[i] //
                && ground[i] <= bottom[i];
    }

    /**
     * A gap needs open space: when ground equals bottom the slab rests on the ground and no ground
     * or underside faces are made.
     */
    private boolean gap(int i) {
        return split(i) && ground[i] < bottom[i];
    }

    /**
     * The lowest top face of the column, ground under a slab and surface otherwise; may be
     * Short.MIN_VALUE.
     */
    private int lowerTop(int i) {
        return split(i) ? ground[i] : surface[i];
    }

    private int lowerColor(int i) {
        return split(i) ? groundColor[i] : surfaceColor[i];
    }

    private int topArgb(int i) {
        return tops != null && tops.has(i) ? tops.color()[i] : surfaceColor[i];
    }

    private byte topMaterial(int i) {
        return tops != null && tops.has(i) ? tops.material()[i] : material[i];
    }

    private int lowerMaterialLight(int i) {
        return split(i)
                ? materialLight(groundMaterial[i], groundLight[i])
                : materialLight(material[i], light[i]);
    }

    /**
     * Water in a gap lies under the slab, so it takes the gap's light rather than the column's top
     * light.
     */
    private byte floorLight(int i) {
        return gap(i) ? groundLight[i] : light[i];
    }

    /**
     * In a gap water must sit above ground and no higher than the slab bottom; with ground 60,
     * bottom 64 and surface 70, level 63 shows and level 66 does not. Otherwise it must sit above
     * the surface.
     */
    private boolean hasWaterTop(int i) {
        int level = water[i];
        if (surface[i] == Short.MIN_VALUE || level == Short.MIN_VALUE) {
            return false;
        }
        return gap(i) ? level > ground[i] && level <= bottom[i] : level > surface[i];
    }

    /** Whether a cell emits a face in this pass. */
    private boolean eligible(int i, int pass) {
        return switch (pass) {
            case PASS_TOP -> surface[i] != Short.MIN_VALUE;
            case PASS_WATER -> hasWaterTop(i);
            case PASS_GROUND -> gap(i) && ground[i] != Short.MIN_VALUE;
            default -> gap(i);
        };
    }

    /** Whether a cell can join the run that starts at {@code seed}. */
    private boolean sameFace(int seed, int i, int pass) {
        // Checked first so no cell is covered by two quads in one pass.
        if (merged[i]) {
            return false;
        }
        return switch (pass) {
            // Cells merge only when every value that ends up in the quad matches; the last test
            // rejects empty cells.
            case PASS_TOP -> light[seed] == light[i]
                    && surface[seed] == surface[i]
                    && topArgb(seed) == topArgb(i)
                    && topMaterial(seed) == topMaterial(i)
                    && surface[i] != Short.MIN_VALUE;
            case PASS_WATER -> hasWaterTop(i)
                    && water[seed] == water[i]
                    && waterColor[seed] == waterColor[i]
                    && floorLight(seed) == floorLight(i);
            case PASS_GROUND -> eligible(i, PASS_GROUND)
                    && ground[seed] == ground[i]
                    && groundColor[seed] == groundColor[i]
                    && groundMaterial[seed] == groundMaterial[i]
                    && groundLight[seed] == groundLight[i];
            // The underside takes the slab's colour and material but the gap's light, matching the
            // record greedy writes for this pass.
            default -> gap(i)
                    && bottom[seed] == bottom[i]
                    && surfaceColor[seed] == surfaceColor[i]
                    && material[seed] == material[i]
                    && groundLight[seed] == groundLight[i];
        };
    }

    /** Greedy meshing: maximal same-valued rectangles become one quad each. */
    private void greedy(int pass) {
        // Scans rows in order; each unmerged eligible seed grows first along x, then row by row
        // along z while every cell under its width still matches. A 3 by 2 patch of equal cells at
        // the origin becomes one quad from (0,0) to (3c,2c) in blocks for c blocks per cell.
        Arrays.fill(merged, false);
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int i = ColumnTile.index(x, z);
                if (merged[i] || !eligible(i, pass)) {
                    continue;
                }
                int width = 1;
                while (x + width < SIZE && sameFace(i, i + width, pass)) {
                    width++;
                }
                int depth = 1;
                grow:
                while (z + depth < SIZE) {
                    // Index of cell (x, z + depth).
                    int row = i + depth * SIZE;
                    for (int k = 0; k < width; k++) {
                        if (!sameFace(i, row + k, pass)) {
                            break grow;
                        }
                    }
                    depth++;
                }
                for (int dz = 0; dz < depth; dz++) {
                    Arrays.fill(merged, i + dz * SIZE, i + dz * SIZE + width, true);
                }
                // Cell edges become block coordinates: u runs along x, v along z, and the height
                // becomes w.
                int x0 = x * cellBlocks;
                int x1 = (x + width) * cellBlocks;
                int z0 = z * cellBlocks;
                int z1 = (z + depth) * cellBlocks;
                switch (pass) {
                    case PASS_TOP -> addFace(
                            false,
                            MeshLayout.NORMAL_UP,
                            x0,
                            x1,
                            z0,
                            z1,
                            relative(surface[i]),
                            topArgb(i),
                            materialLight(topMaterial(i), light[i]));
                    // Water tops go to the water list and are lit by the floor beneath them.
                    case PASS_WATER -> addFace(
                            true,
                            MeshLayout.NORMAL_UP,
                            x0,
                            x1,
                            z0,
                            z1,
                            relative(water[i]),
                            waterColor[i],
                            materialLight((byte) 12, floorLight(i)));
                    case PASS_GROUND -> addFace(
                            false,
                            MeshLayout.NORMAL_UP,
                            x0,
                            x1,
                            z0,
                            z1,
                            relative(ground[i]),
                            groundColor[i],
                            materialLight(groundMaterial[i], groundLight[i]));
                    // The slab underside faces down at bottom height and goes to the opaque list.
                    default -> addFace(
                            false,
                            MeshLayout.NORMAL_DOWN,
                            x0,
                            x1,
                            z0,
                            z1,
                            relative(bottom[i]),
                            surfaceColor[i],
                            materialLight(material[i], groundLight[i]));
                }
            }
        }
    }

    /** One wall strip per cell, coalesced across u and capped at {@link #MAX_OPEN} open strips. */
    private void interiorWalls() {
        // First loop walls each x boundary, where u runs along z; the second walls each z
        // boundary, where u runs along x. Each line is flushed before lineW moves on, since strips
        // on different planes must not merge.
        for (int x = 0; x < SIZE - 1; x++) {
            lineW = (x + 1) * cellBlocks;
            for (int z = 0; z < SIZE; z++) {
                int u0 = z * cellBlocks;
                // Emits strips the previous cell did not extend; strips ending exactly at u0 stay
                // open for this cell.
                advance(u0);
                int a = ColumnTile.index(x, z);
                between(a, a + 1, MeshLayout.NORMAL_EAST, MeshLayout.NORMAL_WEST, u0);
            }
            flushAll();
        }
        for (int z = 0; z < SIZE - 1; z++) {
            lineW = (z + 1) * cellBlocks;
            for (int x = 0; x < SIZE; x++) {
                int u0 = x * cellBlocks;
                advance(u0);
                int a = ColumnTile.index(x, z);
                between(a, a + SIZE, MeshLayout.NORMAL_SOUTH, MeshLayout.NORMAL_NORTH, u0);
            }
            flushAll();
        }
    }

    /**
     * Each non-empty side shows the wall facing the other. An empty neighbour counts as unknown
     * and gets a skirt; an empty cell itself gets no walls.
     */
    private void between(int a, int b, int towardB, int towardA, int u0) {
        boolean hasA = surface[a] != Short.MIN_VALUE;
        boolean hasB = surface[b] != Short.MIN_VALUE;
        if (hasA) {
            if (hasB) {
                facing(a, b, towardB, u0);
            } else {
                facingUnknown(a, towardB, u0);
            }
        }
        if (hasB) {
            if (hasA) {
                facing(b, a, towardA, u0);
            } else {
                facingUnknown(b, towardA, u0);
            }
        }
    }

    /**
     * Walls of a seen from b. A split b's slab occludes part of a's wall and leaves a hole; below
     * it, a's wall lies in b's gap and takes b's gap light. With a flat at 10 and b with ground 4,
     * bottom 6 and surface 9, a's lower wall spans [4,10) and emits [4,6) with b's gap light and
     * [9,10) with a's own light.
     */
    private void facing(int a, int b, int normal, int u0) {
        int bUpperLow = Integer.MIN_VALUE;
        int bUpperHigh = Integer.MIN_VALUE;
        int gapLight = -1;
        if (split(b)) {
            // b's upper slab bounds a hole in a's walls; below it, the gap's light is used.
            bUpperLow = relative(bottom[b]);
            bUpperHigh = relative(surface[b]);
            // Masked to 0..255, so -1 remains the marker for keeping each piece's own light.
            gapLight = groundLight[b] & 0xff;
        }
        int bLower = lowerTop(b);
        // a's lower surface, walled down to b's lower surface or by a skirt.
        int aLower = lowerTop(a);
        if (aLower != Short.MIN_VALUE) {
            int top = relative(aLower);
            // With nothing known under b, the wall drops skirtDepth below a's top, clamped at 0:
            // top 30 with depth 20 gives 10.
            int low = bLower == Short.MIN_VALUE
                    ? Math.max(0, top - skirtDepth)
                    : relative(bLower);
            // A wall only where a stands above b.
            if (low < top) {
                lowerWall(a, normal, u0, low, top, bUpperLow, bUpperHigh, gapLight);
            }
        }
        if (split(a)) {
            // The side of a's upper slab, from its bottom (or b's lower surface, if higher) to its top.
            int low = relative(bottom[a]);
            if (bLower != Short.MIN_VALUE) {
                // Slab side below b's lower surface is buried in b, so it starts no lower than b's
                // top.
                low = Math.max(low, relative(bLower));
            }
            int ml = materialLight(material[a], light[a]);
            // Inside the hole b's slab hides the side; below it the side gets b's gap light via
            // relit.
            piecesOutside(normal, u0, low, relative(surface[a]), bUpperLow, bUpperHigh, surfaceColor[a], ml, relit(ml, gapLight));
        }
    }

    /**
     * A lower wall across {@code [low, high)}. Where wall layers are known, it follows the column's
     * own material layers (side, subsoil, rock); each band is split around the hole range.
     */
    private void lowerWall(int a, int normal, int u0, int low, int high,
            int holeLow, int holeHigh, int gapLight) {
        // The layered path runs only when the column has wall layers and is either unsplit or has
        // a real gap; otherwise the whole range is one piece in the lower surface colour.
        int ml = lowerMaterialLight(a);
        if (walls != null && walls.has(a) && (!split(a) || gap(a))) {
            int top = relative(lowerTop(a));
            // Depths are unsigned bytes below the lower top: top 50 with sub depth 3 and rock
            // depth 10 gives side [47,50), subsoil [40,47) and rock below 40, each clipped to
            // [low, high).
            int subTop = top - (walls.subDepth()[a] & 0xff);
            int rockTop = top - (walls.rockDepth()[a] & 0xff);
            // Light byte of the lower surface.
            int lightByte = ml >>> 8;
            if (cellBlocks >= FOLD_CELL_BLOCKS) {
                foldedBands(normal, u0, low, high, subTop, rockTop, a, ml & 0xff, lightByte, holeLow, holeHigh, gapLight);
            } else {
                // Three bands top down; band drops any that are empty after clipping.
                band(normal, u0, Math.max(low, subTop), high, holeLow, holeHigh, walls.sideColor()[a], ml & 0xff, lightByte, gapLight);
                band(normal, u0, Math.max(low, rockTop), Math.min(high, subTop), holeLow, holeHigh, walls.subColor()[a], walls.subMaterial()[a] & 0xff, lightByte, gapLight);
                band(normal, u0, low, Math.min(high, rockTop), holeLow, holeHigh, walls.rockColor()[a], walls.rockMaterial()[a] & 0xff, lightByte, gapLight);
            }
            return;
        }
        piecesOutside(normal, u0, low, high, holeLow, holeHigh, lowerColor(a), ml, relit(ml, gapLight));
    }

    /**
     * For coarse cells: groups the non-empty material bands so that thin bands fold into one quad
     * with their neighbours.
     */
    private void foldedBands(int normal, int u0, int low, int high, int subTop, int rockTop, int a,
            int sideMaterial, int lightByte, int holeLow, int holeHigh, int gapLight) {
        // Aliases the reused scratch arrays, which hold only the bands that are non-empty after
        // clipping.
        int[] bandLow = foldLow;
        int[] bandHigh = foldHigh;
        int[] bandColor = foldColor;
        int[] bandMaterial = foldMaterial;
        int n = 0;
        int[][] spans = {
            {Math.max(low, subTop), high},
            {Math.max(low, rockTop), Math.min(high, subTop)},
            {low, Math.min(high, rockTop)}
        };
        int[] colors = {walls.sideColor()[a], walls.subColor()[a], walls.rockColor()[a]};
        int[] materials = {
            sideMaterial, walls.subMaterial()[a] & 0xff, walls.rockMaterial()[a] & 0xff
        };
        for (int k = 0; k < 3; k++) {
            if (spans[k][0] < spans[k][1]) {
                bandLow[n] = spans[k][0];
                bandHigh[n] = spans[k][1];
                bandColor[n] = colors[k];
                bandMaterial[n] = materials[k];
                n++;
            }
        }
        // A group ends at the last band, or once it spans at least a cell and the bands after it
        // are not all thinner than a cell together.
        int groupStart = 0;
        for (int k = 0; k < n; k++) {
            boolean last = k == n - 1;
            boolean thick = bandHigh[groupStart] - bandLow[k] >= cellBlocks;
            boolean restThin = !last && bandHigh[k + 1] - bandLow[n - 1] < cellBlocks;
            if (last || (thick && !restThin)) {
                foldedPiece(normal, u0, groupStart, k, holeLow, holeHigh, lightByte, gapLight);
                groupStart = k + 1;
            }
        }
    }

    /** One folded quad: thickness-weighted color, material of the thickest band. */
    private void foldedPiece(int normal, int u0, int first, int last, int holeLow, int holeHigh,
            int lightByte, int gapLight) {
        // Thickness-weighted mean per channel, rounded by adding half the total: thicknesses 3 and
        // 7 with red 200 and 100 give (600 + 700 + 5) / 10 = 130. Bands are non-empty, so total is
        // positive.
        long r = 0;
        long g = 0;
        long b = 0;
        long alpha = 0;
        long total = 0;
        int material = foldMaterial[first];
        int thickest = -1;
        for (int k = first; k <= last; k++) {
            int t = foldHigh[k] - foldLow[k];
            int c = foldColor[k];
            alpha += (long) t * (c >>> 24);
            r += (long) t * ((c >>> 16) & 0xff);
            g += (long) t * ((c >>> 8) & 0xff);
            b += (long) t * (c & 0xff);
            total += t;
            // Strict comparison lets the upper band win ties.
            if (t > thickest) {
                thickest = t;
                material = foldMaterial[k];
            }
        }
        // A single band keeps its exact colour without rounding.
        int argb = first == last ? foldColor[first]
                : (((int) ((alpha + total / 2) / total)) << 24)
                        | (((int) ((r + total / 2) / total)) << 16)
                        | (((int) ((g + total / 2) / total)) << 8)
                        | ((int) ((b + total / 2) / total));
        band(normal, u0, foldLow[last], foldHigh[first], holeLow, holeHigh, argb, material, lightByte, gapLight);
    }

    /** One lower-wall quad across {@code [low, high)}, split around the hole; empty bands emit nothing. */
    private void band(int normal, int u0, int low, int high, int holeLow, int holeHigh,
            int argb, int materialId, int lightByte, int gapLight) {
        // Clipping against low, high or the other band tops can leave nothing.
        if (low >= high) {
            return;
        }
        int ml = (materialId & 0xff) | ((lightByte & 0xff) << 8);
        piecesOutside(normal, u0, low, high, holeLow, holeHigh, argb, ml, relit(ml, gapLight));
    }

    /** Replaces the light byte with {@code light}, unless it is negative. */
    private static int relit(int materialLight, int light) {
        // Swaps only the high byte: 0x0305 relit with 7 gives 0x0705, while -1 leaves it
        // unchanged.
        return light < 0 ? materialLight : (materialLight & 0xff) | (light << 8);
    }

    /** An unknown neighbour: approximate the far side of the boundary from this column alone. */
    private void facingUnknown(int a, int normal, int u0) {
        // With no neighbour data the lower wall drops a skirt with no hole, and the slab side runs
        // its full height in its own light.
        int aLower = lowerTop(a);
        if (aLower != Short.MIN_VALUE) {
            int top = relative(aLower);
            lowerWall(a, normal, u0, Math.max(0, top - skirtDepth), top, Integer.MIN_VALUE, Integer.MIN_VALUE, -1);
        }
        if (split(a)) {
            wallPiece(normal, u0, relative(bottom[a]), relative(surface[a]), surfaceColor[a], materialLight(material[a], light[a]));
        }
    }

    /** A neighbour of known height: walls run from that height up to this column's surfaces. */
    private void facingHeight(int a, int normal, int u0, int height) {
        // height is already tile-relative from resolveBorder; the lower wall appears only where
        // the neighbour sits lower.
        int aLower = lowerTop(a);
        if (aLower != Short.MIN_VALUE && height < relative(aLower)) {
            lowerWall(a, normal, u0, height, relative(aLower), Integer.MIN_VALUE, Integer.MIN_VALUE, -1);
        }
        // The part of the slab side below the neighbour height counts as buried.
        if (split(a)) {
            wallPiece(normal, u0, Math.max(height, relative(bottom[a])), relative(surface[a]), surfaceColor[a], materialLight(material[a], light[a]));
        }
    }

    /**
     * Emits a wall across {@code [low, high)} outside the hole {@code [holeLow, holeHigh)}; the part
     * below the hole takes {@code belowMaterialLight}. No hole when {@code holeLow} is
     * {@link Integer#MIN_VALUE}.
     */
    private void piecesOutside(int normal, int u0, int low, int high, int holeLow, int holeHigh,
            int argb, int materialLight, int belowMaterialLight) {
        // Either piece may come out empty and be dropped by wallPiece. A hole wholly above the
        // wall puts the whole wall in the below-hole light, and a hole covering it emits nothing.
        if (holeLow == Integer.MIN_VALUE) {
            wallPiece(normal, u0, low, high, argb, materialLight);
            return;
        }
        wallPiece(normal, u0, low, Math.min(high, holeLow), argb, belowMaterialLight);
        wallPiece(normal, u0, Math.max(low, holeHigh), high, argb, materialLight);
    }

    /**
     * Resolves this edge's neighbour heights, sets the edge plane, then walls each non-empty edge
     * cell in order and flushes at the end so no strip outlives this plane.
     */
    private void borderWalls(short[] samples, int normal, int w, int firstCell, int step) {
        resolveBorder(samples);
        lineW = w;
        for (int k = 0; k < SIZE; k++) {
            int cell = firstCell + k * step;
            int u0 = k * cellBlocks;
            advance(u0);
            if (surface[cell] != Short.MIN_VALUE) {
                if (border[k] == UNKNOWN) {
                    facingUnknown(cell, normal, u0);
                } else {
                    facingHeight(cell, normal, u0, border[k]);
                }
            }
        }
        flushAll();
    }

    /**
     * One neighbour height per border cell: fewer samples are spread over the cells, more are
     * reduced to their lowest; an unknown sample makes the cell unknown.
     */
    private void resolveBorder(short[] samples) {
        // With fewer samples, each covers SIZE / length cells, so half as many samples as cells
        // makes cells 0 and 1 read sample 0. With more, each cell takes the lowest of its samples,
        // so the wall reaches the deepest point beside it, and one unknown sample makes the whole
        // cell unknown.
        if (samples == null) {
            Arrays.fill(border, UNKNOWN);
        } else if (samples.length <= SIZE) {
            int cellsPerSample = SIZE / samples.length;
            for (int k = 0; k < SIZE; k++) {
                border[k] = neighbourHeight(samples[k / cellsPerSample]);
            }
        } else {
            int samplesPerCell = samples.length / SIZE;
            for (int k = 0; k < SIZE; k++) {
                int lowest = Integer.MAX_VALUE;
                int s = k * samplesPerCell;
                for (int end = s + samplesPerCell; s < end; s++) {
                    int h = neighbourHeight(samples[s]);
                    if (h == UNKNOWN) {
                        lowest = UNKNOWN;
                        break;
                    }
                    lowest = Math.min(lowest, h);
                }
                border[k] = lowest;
            }
        }
    }

    /**
     * Converts neighbour world heights the same way as this tile's own, keeping both on one scale.
     */
    private int neighbourHeight(short worldY) {
        return worldY == Short.MIN_VALUE ? UNKNOWN : relative(worldY);
    }

    /**
     * One cell wide. A strip that ends at u0 and matches every attribute is extended instead of
     * starting a new quad, so an even run of cells along a line becomes one quad.
     */
    private void wallPiece(int normal, int u0, int v0, int v1, int argb, int materialLight) {
        if (v0 >= v1) {
            return;
        }
        int u1 = u0 + cellBlocks;
        for (int k = 0; k < openCount; k++) {
            if (openU1[k] == u0
                    && openNormal[k] == normal
                    && openV0[k] == v0
                    && openV1[k] == v1
                    && openArgb[k] == argb
                    && openMaterialLight[k] == materialLight) {
                openU1[k] = u1;
                return;
            }
        }
        // When the table is full, every open strip is emitted early; the area covered stays the
        // same, only in more quads.
        if (openCount == MAX_OPEN) {
            flushAll();
        }
        int k = openCount++;
        openNormal[k] = normal;
        openU0[k] = u0;
        openU1[k] = u1;
        openV0[k] = v0;
        openV1[k] = v1;
        openArgb[k] = argb;
        openMaterialLight[k] = materialLight;
    }

    /**
     * Compacts the table in place, keeping the order of surviving strips.
     */
    private void advance(int u0) {
        int kept = 0;
        for (int k = 0; k < openCount; k++) {
            if (openU1[k] < u0) {
                emitOpen(k);
            } else {
                if (kept != k) {
                    openNormal[kept] = openNormal[k];
                    openU0[kept] = openU0[k];
                    openU1[kept] = openU1[k];
                    openV0[kept] = openV0[k];
                    openV1[kept] = openV1[k];
                    openArgb[kept] = openArgb[k];
                    openMaterialLight[kept] = openMaterialLight[k];
                }
                kept++;
            }
        }
        openCount = kept;
    }

    private void flushAll() {
        for (int k = 0; k < openCount; k++) {
            emitOpen(k);
        }
        openCount = 0;
    }

    /**
     * Uses the current lineW as the plane, so it must run before lineW moves to another line.
     */
    private void emitOpen(int k) {
        addFace(
                false,
                openNormal[k],
                openU0[k],
                openU1[k],
                openV0[k],
                openV1[k],
                lineW,
                openArgb[k],
                openMaterialLight[k]);
    }

    /** Material byte low, light byte high. */
    private static int materialLight(byte materialId, byte lightByte) {
        // Material 5 with light 0x0F packs to 0x0F05.
        return (materialId & 0xff) | ((lightByte & 0xff) << 8);
    }

    private void addFace(
            boolean toWater,
            int normal,
            int u0,
            int u1,
            int v0,
            int v1,
            int w,
            int argb,
            int materialLight) {
        // Appends one record, doubling the chosen array when full; copyOf keeps the records
        // written so far.
        int[] faces = toWater ? waterFaces : opaqueFaces;
        int count = toWater ? waterCount : opaqueCount;
        int o = count * FACE_INTS;
        if (o + FACE_INTS > faces.length) {
            faces = Arrays.copyOf(faces, faces.length * 2);
            if (toWater) {
                waterFaces = faces;
            } else {
                opaqueFaces = faces;
            }
        }
        faces[o] = normal;
        faces[o + 1] = u0;
        faces[o + 2] = u1;
        faces[o + 3] = v0;
        faces[o + 4] = v1;
        faces[o + 5] = w;
        faces[o + 6] = argb;
        faces[o + 7] = materialLight;
        if (toWater) {
            waterCount++;
        } else {
            opaqueCount++;
        }
    }

    /**
     * Each face takes four vertices of STRIDE bytes and six int indices, so index counts are faces
     * times 6. Only opaque vertices get the diagnostic tint.
     */
    private TileMesh build(ColumnTile tile) {
        TileKey key = tile.key();
        ByteBuffer opaqueVertices = direct(opaqueCount * 4 * MeshLayout.STRIDE);
        ByteBuffer opaqueIndices = direct(opaqueCount * 6 * Integer.BYTES);
        writeFaces(opaqueFaces, opaqueCount, opaqueVertices, opaqueIndices);
        if (tintByLevel) {
            tint(opaqueVertices, LEVEL_TINTS[key.level()]);
        }

        ByteBuffer waterVertices = direct(waterCount * 4 * MeshLayout.STRIDE);
        ByteBuffer waterIndices = direct(waterCount * 6 * Integer.BYTES);
        writeFaces(waterFaces, waterCount, waterVertices, waterIndices);

        return new TileMesh(
                key,
                tile.generation(),
                key.minBlockX(),
                minY,
                key.minBlockZ(),
                opaqueVertices,
                opaqueIndices,
                opaqueCount * 6,
                waterVertices,
                waterIndices,
                waterCount * 6);
    }

    /** Diagnostic mode blends each vertex colour three-fifths toward its level tint. */
    private static void tint(ByteBuffer vertices, int rgb) {
        // Blends three colour bytes from COLOR_OFFSET at 2:3: a value of 100 toward 255 gives (200
        // + 765) / 5 = 193. Any other byte is left as is.
        int[] target = {(rgb >>> 16) & 0xff, (rgb >>> 8) & 0xff, rgb & 0xff};
        // The buffer was flipped by writeFaces, so limit is the number of bytes written.
        for (int base = 0; base < vertices.limit(); base += MeshLayout.STRIDE) {
            for (int channel = 0; channel < 3; channel++) {
                int at = base + MeshLayout.COLOR_OFFSET + channel;
                int value = vertices.get(at) & 0xff;
                vertices.put(at, (byte) ((value * 2 + target[channel] * 3) / 5));
            }
        }
    }

    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes four corners per record and two triangles sharing the first and third corners.
     */
    private static void writeFaces(int[] faces, int count, ByteBuffer vertices, ByteBuffer indices) {
        for (int f = 0; f < count; f++) {
            int o = f * FACE_INTS;
            int normal = faces[o];
            int u0 = faces[o + 1];
            int u1 = faces[o + 2];
            int v0 = faces[o + 3];
            int v1 = faces[o + 4];
            int w = faces[o + 5];
            int argb = faces[o + 6];
            int materialId = faces[o + 7] & 0xff;
            int lightByte = (faces[o + 7] >>> 8) & 0xff;
            // u and v span the face's plane, w is its position along the normal; the corner
            // order sets the winding for each normal.
            switch (normal) {
                // Up and down faces take u as x, w as y and v as z; north and south take v as y
                // and w as z; west and east take w as x, v as y and u as z.
                case MeshLayout.NORMAL_DOWN -> {
                    MeshLayout.put(vertices, u0, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, w, v1, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_UP -> {
                    MeshLayout.put(vertices, u0, w, v0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, w, v0, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_NORTH -> {
                    MeshLayout.put(vertices, u0, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v0, w, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_SOUTH -> {
                    MeshLayout.put(vertices, u0, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v0, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u1, v1, w, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, u0, v1, w, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_WEST -> {
                    MeshLayout.put(vertices, w, v0, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v0, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u0, lightByte, argb, materialId, normal);
                }
                case MeshLayout.NORMAL_EAST -> {
                    MeshLayout.put(vertices, w, v0, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u0, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v1, u1, lightByte, argb, materialId, normal);
                    MeshLayout.put(vertices, w, v0, u1, lightByte, argb, materialId, normal);
                }
                default -> throw new IllegalStateException("Unexpected face normal " + normal);
            }
            // Indices are relative to this face's first vertex: face 2 gives 8, 9, 10, 8, 10, 11.
            int base = f * 4;
            indices.putInt(base).putInt(base + 1).putInt(base + 2)
                    .putInt(base).putInt(base + 2).putInt(base + 3);
        }
        // Flipping sets each limit to the bytes written and rewinds the position for readers.
        vertices.flip();
        indices.flip();
    }
}
