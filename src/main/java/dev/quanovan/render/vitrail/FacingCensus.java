package dev.quanovan.render.vitrail;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Counts a tile's triangles by facing and plane, for the census diagnostic and for cutting
 * {@link FaceGroups.Order#PREFIX} groups to the triangles that face the camera.
 *
 * <p>Facings pair up by the camera axis they are judged on: 0 and 1 on Y (down, up), 2 and 3 on
 * X (west, east), 4 and 5 on Z (north, south). This is not the mesh's normal code order, which
 * numbers north and south before west and east; {@link #facing} converts.
 */
final class FacingCensus {
    /** The facing of each mesh normal code: down, up, north, south, west, east. */
    private static final int[] FACING_OF_NORMAL = {0, 1, 4, 5, 2, 3};
    /** The face group of each facing. */
    private static final int[] GROUP_OF_FACING = {5, 0, 3, 4, 1, 2};

    private FacingCensus() {}

    /**
     * Per face group, the signed absolute plane of every triangle, ascending: the order
     * {@link FaceGroups.Order#PREFIX} gives the group's triangles, so the k-th plane is the k-th
     * triangle's.
     */
    static final class Planes {
        private final double[][] signedPlanes = new double[FaceGroups.GROUPS][];

        /** How many triangles of the group face the camera, or lie within margin of facing it. */
        int front(int group, double camX, double camY, double camZ, double margin) {
            double[] planes = signedPlanes[group];
            if (planes == null) return 0;
            int facing = facingOfGroup(group);
            double camera = facing < 2 ? camY : facing < 4 ? camX : camZ;
            // Facing the camera means sign * plane < sign * camera.
            double limit = (facing % 2 == 0 ? -camera : camera) + margin;
            int low = 0, high = planes.length;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (planes[mid] < limit) low = mid + 1;
                else high = mid;
            }
            return low;
        }
    }

    /** The facing of a mesh normal code. */
    static int facing(int normal) {
        return FACING_OF_NORMAL[normal];
    }

    /** The face group a facing's triangles are drawn in. */
    static int group(int facing) {
        return GROUP_OF_FACING[facing];
    }

    private static int facingOfGroup(int group) {
        for (int f = 0; f < 6; f++) if (GROUP_OF_FACING[f] == group) return f;
        throw new IllegalArgumentException("No face group " + group);
    }

    static Planes planes(ByteBuffer opaqueVertices, ByteBuffer opaqueIndices, int indexCount,
                         int originX, int originY, int originZ) {
        ByteBuffer v = FaceGroups.little(opaqueVertices);
        ByteBuffer i = FaceGroups.little(opaqueIndices);
        int triangles = indexCount / 3;
        double[][] lists = new double[FaceGroups.GROUPS][triangles];
        int[] counts = new int[FaceGroups.GROUPS];
        for (int t = 0; t < triangles; t++) {
            int normal = FaceGroups.normal(v, i, t);
            int g = group(facing(normal));
            lists[g][counts[g]++] = FaceGroups.signedPlane(v, i, t, normal, originX, originY, originZ);
        }
        Planes planes = new Planes();
        for (int g = 0; g < FaceGroups.GROUPS; g++) {
            if (counts[g] == 0) continue;
            planes.signedPlanes[g] = Arrays.copyOf(lists[g], counts[g]);
            Arrays.sort(planes.signedPlanes[g]);
        }
        return planes;
    }

    /** Triangles of one facing that face away from the camera by more than the margin. */
    static int backFacing(Planes planes, int facing, double cameraCoordinate, double margin) {
        int g = group(facing);
        double[] list = planes.signedPlanes[g];
        if (list == null) return 0;
        // The camera coordinate stands in on every axis; front() reads only the facing's own.
        return list.length - planes.front(g, cameraCoordinate, cameraCoordinate, cameraCoordinate, margin);
    }
}
