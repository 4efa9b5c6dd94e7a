package dev.quanovan.render.vitrail;

import dev.quanovan.lod.MeshLayout;
import dev.quanovan.lod.TileMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A tile's opaque triangles laid out over an 8x8 grid of blocks, so that the triangles of the
 * blocks a walk saw can be kept and the rest left out. Bit {@code bz * 8 + bx} of a block mask
 * stands for block (bx, bz); a triangle belongs to every block its footprint touches.
 */
final class BlockLayout {
    static final int SIDE = 8;
    static final int BLOCKS = SIDE * SIDE;

    /** Per block, the highest absolute Y of its triangles; Integer.MIN_VALUE for an empty block. */
    final int[] maxTop;
    /**
     * Per block, the lowest absolute Y of the tops that cover the whole block, so the terrain is
     * solid up to there; Integer.MIN_VALUE where tops leave a gap.
     */
    final int[] minSolid;
    /** Per block, the lowest absolute Y of its triangles; Integer.MAX_VALUE for an empty block. */
    final int[] minY;
    /** Per block, how many triangles touch it. */
    final int[] triangles;

    /** The triangles, nearest block to the layout camera first: indices, group, signed plane, blocks. */
    private final int[] indices;
    private final int[] group;
    private final double[] signedPlane;
    private final long[] blocks;

    /**
     * What a compaction kept: per group the index list (null when empty) and its triangle count,
     * the block mask it covers, and the camera box within which the facings it left out stay
     * turned away.
     */
    record Compaction(ByteBuffer[] indices, int[] triangles, long mask,
                      double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        /** Whether this compaction still draws everything the camera can see of the given blocks. */
        boolean covers(long visibleBlocks, double camX, double camY, double camZ) {
            return (visibleBlocks & ~mask) == 0
                && camX >= minX && camX <= maxX && camY >= minY && camY <= maxY && camZ >= minZ && camZ <= maxZ;
        }
    }

    private BlockLayout(int[] maxTop, int[] minSolid, int[] minY, int[] triangles,
                        int[] indices, int[] group, double[] signedPlane, long[] blocks) {
        this.maxTop = maxTop;
        this.minSolid = minSolid;
        this.minY = minY;
        this.triangles = triangles;
        this.indices = indices;
        this.group = group;
        this.signedPlane = signedPlane;
        this.blocks = blocks;
    }

    /** Lays out the mesh's opaque triangles, ordered by their block's distance from the camera. */
    static BlockLayout of(TileMesh mesh, double cameraX, double cameraZ) {
        ByteBuffer v = FaceGroups.little(mesh.opaqueVertices());
        ByteBuffer in = FaceGroups.little(mesh.opaqueIndices());
        int count = mesh.opaqueIndexCount() / 3;
        double blockSize = mesh.key().sizeBlocks() / (double) SIDE;
        int[] maxTop = new int[BLOCKS];
        int[] minSolid = new int[BLOCKS];
        int[] minY = new int[BLOCKS];
        int[] perBlock = new int[BLOCKS];
        double[] covered = new double[BLOCKS];
        Arrays.fill(maxTop, Integer.MIN_VALUE);
        Arrays.fill(minSolid, Integer.MAX_VALUE);
        Arrays.fill(minY, Integer.MAX_VALUE);
        int[] group = new int[count];
        double[] plane = new double[count];
        long[] blocks = new long[count];
        for (int t = 0; t < count; t++) {
            int normal = FaceGroups.normal(v, in, t);
            int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
            int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
            for (int k = 0; k < 3; k++) {
                int vertex = in.getInt(t * 12 + k * 4);
                int x = FaceGroups.coordinate(v, vertex, 0), y = FaceGroups.coordinate(v, vertex, 2);
                int z = FaceGroups.coordinate(v, vertex, 4);
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                z0 = Math.min(z0, z);
                z1 = Math.max(z1, z);
            }
            group[t] = FaceGroups.group(normal);
            plane[t] = FaceGroups.signedPlane(v, in, t, normal, mesh.originX(), mesh.originY(), mesh.originZ());
            // A wall lying on a block edge touches the blocks on both sides of it.
            int bx0 = first(x0, x1, blockSize), bx1 = last(x0, x1, blockSize);
            int bz0 = first(z0, z1, blockSize), bz1 = last(z0, z1, blockSize);
            for (int bz = bz0; bz <= bz1; bz++) {
                for (int bx = bx0; bx <= bx1; bx++) {
                    int b = bz * SIDE + bx;
                    blocks[t] |= 1L << b;
                    perBlock[b]++;
                    maxTop[b] = Math.max(maxTop[b], mesh.originY() + y1);
                    minY[b] = Math.min(minY[b], mesh.originY() + y0);
                    if (normal == MeshLayout.NORMAL_UP) {
                        // A top triangle is half of its axis-aligned quad, so half the overlap of
                        // its footprint with the block is the area it covers there.
                        double ox = Math.min(x1, (bx + 1) * blockSize) - Math.max(x0, bx * blockSize);
                        double oz = Math.min(z1, (bz + 1) * blockSize) - Math.max(z0, bz * blockSize);
                        if (ox > 0 && oz > 0) {
                            covered[b] += ox * oz / 2;
                            minSolid[b] = Math.min(minSolid[b], mesh.originY() + y0);
                        }
                    }
                }
            }
        }
        for (int b = 0; b < BLOCKS; b++) {
            if (covered[b] < blockSize * blockSize - 1e-6) minSolid[b] = Integer.MIN_VALUE;
        }
        // Nearest block first, so a compacted list draws front to back from where the camera was.
        double[] distance = new double[count];
        for (int t = 0; t < count; t++) {
            int b = Long.numberOfTrailingZeros(blocks[t]);
            double dx = mesh.originX() + (b % SIDE + 0.5) * blockSize - cameraX;
            double dz = mesh.originZ() + (b / SIDE + 0.5) * blockSize - cameraZ;
            distance[t] = dx * dx + dz * dz;
        }
        Integer[] order = new Integer[count];
        for (int t = 0; t < count; t++) order[t] = t;
        Arrays.sort(order, (a, b) -> Double.compare(distance[a], distance[b]));
        int[] indices = new int[count * 3];
        int[] sortedGroup = new int[count];
        double[] sortedPlane = new double[count];
        long[] sortedBlocks = new long[count];
        for (int k = 0; k < count; k++) {
            int t = order[k];
            for (int c = 0; c < 3; c++) indices[k * 3 + c] = in.getInt(t * 12 + c * 4);
            sortedGroup[k] = group[t];
            sortedPlane[k] = plane[t];
            sortedBlocks[k] = blocks[t];
        }
        return new BlockLayout(maxTop, minSolid, minY, perBlock, indices, sortedGroup, sortedPlane, sortedBlocks);
    }

    /**
     * The first block a footprint [low, high] along one axis touches. A span touches the blocks
     * its inside overlaps; a flat footprint (a wall seen along its plane) touches the blocks on
     * both sides of a block edge it lies on.
     */
    private static int first(int low, int high, double blockSize) {
        double cell = low == high ? Math.ceil(low / blockSize) - 1 : Math.floor(low / blockSize);
        return Math.clamp((long) cell, 0, SIDE - 1);
    }

    private static int last(int low, int high, double blockSize) {
        double cell = low == high ? Math.floor(high / blockSize) : Math.ceil(high / blockSize) - 1;
        return Math.clamp((long) cell, 0, SIDE - 1);
    }

    /**
     * Keeps the triangles that touch a masked block and face the camera, or lie within
     * {@code margin} of facing it. The returned box is where the camera may go before a left-out
     * triangle could turn toward it.
     */
    Compaction compact(long mask, double camX, double camY, double camZ, double margin) {
        int[] kept = new int[FaceGroups.GROUPS];
        boolean[] keep = new boolean[group.length];
        double[] box = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        for (int t = 0; t < group.length; t++) {
            if ((blocks[t] & mask) == 0) continue;
            int g = group[t];
            // Groups 0 and 5 are judged on Y, 1 and 2 on Z, 3 and 4 on X.
            int axis = g == 0 || g == 5 ? 1 : g <= 2 ? 2 : 0;
            boolean positive = g == 0 || g == 2 || g == 4;
            double camera = axis == 0 ? camX : axis == 1 ? camY : camZ;
            double signedCamera = positive ? camera : -camera;
            if (signedPlane[t] < signedCamera + margin) {
                keep[t] = true;
                kept[g]++;
            } else {
                // Left out: it stays turned away while the camera stays on its back side of the plane.
                double plane = positive ? signedPlane[t] : -signedPlane[t];
                if (positive) box[axis * 2 + 1] = Math.min(box[axis * 2 + 1], plane);
                else box[axis * 2] = Math.max(box[axis * 2], plane);
            }
        }
        ByteBuffer[] lists = new ByteBuffer[FaceGroups.GROUPS];
        for (int g = 0; g < FaceGroups.GROUPS; g++) {
            if (kept[g] > 0) lists[g] = ByteBuffer.allocate(kept[g] * 12).order(ByteOrder.LITTLE_ENDIAN);
        }
        for (int t = 0; t < group.length; t++) {
            if (!keep[t]) continue;
            for (int c = 0; c < 3; c++) lists[group[t]].putInt(indices[t * 3 + c]);
        }
        for (ByteBuffer list : lists) if (list != null) list.flip();
        return new Compaction(lists, kept, mask, box[0], box[1], box[2], box[3], box[4], box[5]);
    }
}
