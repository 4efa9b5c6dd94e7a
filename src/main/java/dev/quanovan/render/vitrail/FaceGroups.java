package dev.quanovan.render.vitrail;

import dev.quanovan.lod.MeshLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Splits a tile's opaque triangles into six face groups, so whole groups that face away from the
 * camera can be left out of a draw. Group 0 holds the tops, 1 to 4 the north, south, west and east
 * walls, and 5 the bottoms.
 */
final class FaceGroups {
    /** The orders a group's triangles can be put in. */
    enum Order {
        /** As the mesher wrote them. */
        MESHER,
        /**
         * By plane along the facing, so that the triangles facing any camera come first and
         * {@link #prefixTriangles} can cut the rest off.
         */
        PREFIX,
        /** Nearest to the sort camera first. */
        CAMERA,
        /** Those that face the sort camera first, the rest after. */
        FRONT,
        /** Farthest from the sort camera first. */
        BACK
    }

    static final int GROUPS = 6;

    /**
     * Blocks a wall must lie behind the camera before its group counts as hidden. The cull
     * camera moves in half-block steps, so a block of margin keeps an edge-on wall drawn.
     */
    private static final double HIDDEN_MARGIN = 1.0;

    private FaceGroups() {}

    /** The group of a mesh normal code (MeshLayout.NORMAL_*). */
    static int group(int normal) {
        return normal == MeshLayout.NORMAL_UP ? 0 : normal == MeshLayout.NORMAL_DOWN ? 5 : normal - 1;
    }

    /** +1 for a face looking along its axis (up, south, east), -1 for one looking against it. */
    static int sign(int normal) {
        return normal == MeshLayout.NORMAL_UP || normal == MeshLayout.NORMAL_SOUTH
            || normal == MeshLayout.NORMAL_EAST ? 1 : -1;
    }

    /** The normal byte of a triangle's first vertex. */
    static int normal(ByteBuffer vertices, ByteBuffer indices, int triangle) {
        return vertices.get(indices.getInt(triangle * 12) * MeshLayout.STRIDE + MeshLayout.NORMAL_OFFSET);
    }

    /** The tile-local plane a triangle lies in: Y for tops and bottoms, Z for north/south, X for west/east. */
    static int plane(ByteBuffer vertices, ByteBuffer indices, int triangle, int normal) {
        int axis = normal <= MeshLayout.NORMAL_UP ? 2 : normal <= MeshLayout.NORMAL_SOUTH ? 4 : 0;
        return coordinate(vertices, indices.getInt(triangle * 12), axis);
    }

    /**
     * The absolute plane a triangle lies in, times its {@link #sign}: the face looks at the camera while
     * this is below the camera's coordinate on that axis times the same sign.
     */
    static double signedPlane(ByteBuffer vertices, ByteBuffer indices, int triangle, int normal,
                              int originX, int originY, int originZ) {
        int facing = FacingCensus.facing(normal);
        int origin = facing < 2 ? originY : facing < 4 ? originX : originZ;
        return sign(normal) * (double) (origin + plane(vertices, indices, triangle, normal));
    }

    /** One unsigned 16-bit position word of a vertex: byte offset 0 for X, 2 for Y, 4 for Z. */
    static int coordinate(ByteBuffer vertices, int vertex, int offset) {
        return Short.toUnsignedInt(vertices.getShort(vertex * MeshLayout.STRIDE + offset));
    }

    static ByteBuffer little(ByteBuffer buffer) {
        return buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The triangles of each group as u32 index lists (position 0, limit at their end), null for an
     * empty group. The camera is relative to the mesh origin.
     */
    static ByteBuffer[] split(ByteBuffer vertices, ByteBuffer indices, int indexCount, Order order,
                              double camRelX, double camRelY, double camRelZ) {
        ByteBuffer v = little(vertices);
        ByteBuffer i = little(indices);
        int triangles = indexCount / 3;
        int[] groupOf = new int[triangles];
        double[] key = new double[triangles];
        int[] counts = new int[GROUPS];
        for (int t = 0; t < triangles; t++) {
            int normal = normal(v, i, t);
            groupOf[t] = group(normal);
            counts[groupOf[t]]++;
            key[t] = switch (order) {
                case MESHER -> 0;
                // Front-facing means sign * plane < sign * camera, so ascending sign * plane puts
                // the front faces of every camera position first.
                case PREFIX -> sign(normal) * plane(v, i, t, normal);
                case CAMERA -> distance(v, i, t, camRelX, camRelY, camRelZ);
                case BACK -> -distance(v, i, t, camRelX, camRelY, camRelZ);
                case FRONT -> {
                    double camera = normal <= MeshLayout.NORMAL_UP ? camRelY
                        : normal <= MeshLayout.NORMAL_SOUTH ? camRelZ : camRelX;
                    yield sign(normal) * plane(v, i, t, normal) < sign(normal) * camera ? 0 : 1;
                }
            };
        }
        Integer[] sorted = new Integer[triangles];
        for (int t = 0; t < triangles; t++) sorted[t] = t;
        // A stable sort, so equal keys keep the mesher's order.
        if (order != Order.MESHER) Arrays.sort(sorted, (a, b) -> Double.compare(key[a], key[b]));
        ByteBuffer[] out = new ByteBuffer[GROUPS];
        for (int g = 0; g < GROUPS; g++) {
            if (counts[g] > 0) out[g] = ByteBuffer.allocate(counts[g] * 12).order(ByteOrder.LITTLE_ENDIAN);
        }
        for (int t : sorted) {
            ByteBuffer list = out[groupOf[t]];
            for (int k = 0; k < 3; k++) list.putInt(i.getInt(t * 12 + k * 4));
        }
        for (ByteBuffer list : out) if (list != null) list.flip();
        return out;
    }

    private static double distance(ByteBuffer v, ByteBuffer i, int t, double x, double y, double z) {
        double cx = 0, cy = 0, cz = 0;
        for (int k = 0; k < 3; k++) {
            int vertex = i.getInt(t * 12 + k * 4);
            cx += coordinate(v, vertex, 0);
            cy += coordinate(v, vertex, 2);
            cz += coordinate(v, vertex, 4);
        }
        double dx = cx / 3 - x, dy = cy / 3 - y, dz = cz / 3 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * How many leading triangles of a group in {@link Order#PREFIX} order may face the camera,
     * counting those within {@code margin} of their plane as facing it; 0 when none does.
     */
    static int prefixTriangles(int group, FacingCensus.Planes planes, int triangles,
                               double camX, double camY, double camZ, double margin) {
        return Math.min(triangles, planes.front(group, camX, camY, camZ, margin));
    }

    /** Whether every bottom lies at or below the camera, so none can face it. */
    static boolean bottomsHidden(double cameraY, int maxDownY) {
        return maxDownY == Integer.MIN_VALUE || cameraY >= maxDownY + HIDDEN_MARGIN;
    }

    /**
     * Whether a wall group faces away from the camera over the whole tile, from the tile's
     * absolute block bounds. Tops are never judged here: the bounds hold no heights.
     */
    static boolean hidden(int group, double cameraX, double cameraZ, int minX, int maxX, int minZ, int maxZ) {
        return switch (group) {
            case 1 -> cameraZ >= maxZ + HIDDEN_MARGIN;   // north walls look toward -Z
            case 2 -> cameraZ <= minZ - HIDDEN_MARGIN;   // south walls look toward +Z
            case 3 -> cameraX >= maxX + HIDDEN_MARGIN;   // west walls look toward -X
            case 4 -> cameraX <= minX - HIDDEN_MARGIN;   // east walls look toward +X
            default -> false;
        };
    }
}
