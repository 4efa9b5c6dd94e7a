/*
 * Meshes a single 64 by 64 tile of flat ground at 64 with a ridge at 150 over z 8..16. The tests
 * then check three stages against it: FaceGroups splitting its opaque triangles by facing,
 * BlockLayout compacting masked blocks for a camera, and BlockCuller walking occlusion from that
 * camera. The camera sits at x 36, z -40, which is north of the tile and inside its x range.
 * Triangle counts throughout are a byte limit divided by 12, that is three 4-byte indices per
 * triangle.
 */
package dev.quanovan.render.vitrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.MeshLayout;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.lod.TileMesher;
import dev.quanovan.lod.TileSource;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Face groups, block layouts and the block walk on a meshed tile: flat ground at 64 with a ridge at 150 over z 8..16. */
class FaceCullingTest {
    private static final double CAM_X = 36, CAM_Z = -40;

    /**
     * Every water cell is filled with Short.MIN_VALUE, and the surface is 150 only for rows z 8 to
     * 15.
     */
    private static TileMesh ridgeTile() {
        TileKey key = new TileKey(0, 0, 0);
        short[] surface = new short[ColumnTile.CELLS];
        short[] water = new short[ColumnTile.CELLS];
        Arrays.fill(water, Short.MIN_VALUE);
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                surface[ColumnTile.index(x, z)] = (short) (z >= 8 && z < 16 ? 150 : 64);
            }
        }
        return new TileMesher().mesh(new ColumnTile(key, 0, surface, water, new int[ColumnTile.CELLS],
            new int[ColumnTile.CELLS], new byte[ColumnTile.CELLS], new byte[ColumnTile.CELLS], TileSource.EXACT, 1));
    }

    /** Whether a triangle of an index list faces the camera, within the margin, by its normal and plane. */
    private static boolean faces(ByteBuffer vertices, ByteBuffer list, int t, double x, double y, double z, double margin) {
        // A reference test that is independent of prefix ordering. The normal chooses which camera
        // axis to compare: normals up to NORMAL_UP use y, those up to NORMAL_SOUTH use z, and the
        // rest use x. A triangle counts as facing when its signed distance from the camera is
        // below the margin.
        int normal = FaceGroups.normal(vertices, list, t);
        int plane = FaceGroups.plane(vertices, list, t, normal);
        double camera = normal <= MeshLayout.NORMAL_UP ? y : normal <= MeshLayout.NORMAL_SOUTH ? z : x;
        return FaceGroups.sign(normal) * (plane - camera) < margin;
    }

    @Test
    void groupsHoldOneFacingEachAndPrefixesCutAtTheCamera() {
        TileMesh mesh = ridgeTile();
        ByteBuffer v = FaceGroups.little(mesh.opaqueVertices());
        ByteBuffer[] groups = FaceGroups.split(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
            FaceGroups.Order.MESHER, CAM_X, 80, CAM_Z);
        int total = 0;
        for (int g = 0; g < 6; g++) {
            ByteBuffer list = groups[g] == null ? null : FaceGroups.little(groups[g]);
            for (int t = 0; list != null && t < list.limit() / 12; t++) {
                // Each triangle's normal must map back to the group it was put in, and the
                // triangles across all groups must add up to the whole mesh.
                assertEquals(g, FaceGroups.group(FaceGroups.normal(v, list, t)));
                total++;
            }
        }
        assertEquals(mesh.opaqueIndexCount() / 3, total);
        assertNull(groups[5], "a tile without runs has no bottoms");

        double camY = 100;
        // With PREFIX order, each group is sorted so that prefixTriangles returns how many leading
        // triangles face the camera. The loop checks that exactly the triangles before that count
        // pass faces().
        ByteBuffer[] prefix = FaceGroups.split(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
            FaceGroups.Order.PREFIX, 0, 0, 0);
        FacingCensus.Planes planes = FacingCensus.planes(mesh.opaqueVertices(), mesh.opaqueIndices(),
            mesh.opaqueIndexCount(), mesh.originX(), mesh.originY(), mesh.originZ());
        for (int g = 0; g < 5; g++) {
            ByteBuffer list = FaceGroups.little(prefix[g]);
            int triangles = list.limit() / 12;
            int front = FaceGroups.prefixTriangles(g, planes, triangles, CAM_X, camY, CAM_Z, 1.0);
            for (int t = 0; t < triangles; t++) {
                assertEquals(t < front, faces(v, list, t, CAM_X, camY, CAM_Z, 1.0), "group " + g + " triangle " + t);
            }
        }
        // Facings 4 and 5 are judged on Z: seen from the north, every south wall faces away and no north wall does.
        assertEquals(prefix[2].limit() / 12, FacingCensus.backFacing(planes, 5, CAM_Z, 1.0));
        assertEquals(0, FacingCensus.backFacing(planes, 4, CAM_Z, 1.0));
        assertTrue(FaceGroups.hidden(2, CAM_X, CAM_Z, 0, 64, 0, 64));
        assertFalse(FaceGroups.hidden(1, CAM_X, CAM_Z, 0, 64, 0, 64));
        assertFalse(FaceGroups.hidden(0, CAM_X, CAM_Z, 0, 64, 0, 64));
        // bottomsHidden is true with Integer.MIN_VALUE and false with 120 for the same camera
        // height of 100.
        assertTrue(FaceGroups.bottomsHidden(camY, Integer.MIN_VALUE));
        assertFalse(FaceGroups.bottomsHidden(camY, 120));
    }

    @Test
    void compactionKeepsTheMaskedBlocksFacingTheCameraAndSaysWhereThatHolds() {
        TileMesh mesh = ridgeTile();
        // The layout indexes 8 by 8 blocks as row * 8 + column, where the row is z / 8. Index 1 *
        // 8 + 4 is therefore the ridge row at z 8..16, column x 32..40, which contains CAM_X.
        BlockLayout layout = BlockLayout.of(mesh, CAM_X, CAM_Z);
        assertEquals(150, layout.maxTop[1 * 8 + 4]);
        assertEquals(150, layout.minSolid[1 * 8 + 4]);
        assertEquals(150, layout.maxTop[2 * 8 + 4], "the ridge's south wall lies on the edge of the next row");
        assertEquals(64, layout.maxTop[3 * 8 + 4]);

        // Bit i of the mask selects block i. A mask of 0 keeps nothing and -1 keeps all 64 blocks.
        BlockLayout.Compaction none = layout.compact(0L, CAM_X, 300, CAM_Z, 1.0);
        assertEquals(0, Arrays.stream(none.triangles()).sum());

        BlockLayout.Compaction all = layout.compact(-1L, CAM_X, 300, CAM_Z, 1.0);
        ByteBuffer[] groups = FaceGroups.split(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
            FaceGroups.Order.MESHER, 0, 0, 0);
        assertEquals(groups[0].limit() / 12, all.triangles()[0], "every top faces a camera above the tile");
        assertEquals(0, all.triangles()[2], "no south wall faces a camera north of the tile");
        assertEquals(groups[1].limit() / 12, all.triangles()[1]);
        // South walls, which face away from the camera, are left out. The nearest of them is the
        // ridge's wall at z 16, so coverage holds for z 15 and fails for z 17.
        assertEquals(16.0, all.maxZ(), "the nearest south wall left out stands at z 16");
        assertTrue(all.covers(-1L, CAM_X, 300, 15));
        assertFalse(all.covers(-1L, CAM_X, 300, 17));
        assertFalse(none.covers(1L, CAM_X, 300, CAM_Z), "a block outside the mask is not covered");

        // Bit 28 is row 3, column 4: flat ground at 64, which gives one top quad of 2 triangles.
        BlockLayout.Compaction one = layout.compact(1L << (3 * 8 + 4), CAM_X, 300, CAM_Z, 1.0);
        assertEquals(1, one.triangles()[0] / 2, "one block of flat ground is one top quad");
    }

    @Test
    void theWalkHidesWhatTheRidgeCoversFromALowCameraOnly() {
        TileMesh mesh = ridgeTile();
        BlockLayout layout = BlockLayout.of(mesh, CAM_X, CAM_Z);
        List<BlockCuller.Input> inputs = List.of(new BlockCuller.Input(mesh.key(), layout.maxTop, layout.minSolid));
        // An eye at 70 sits just above the ground, with the ridge rising to 150 between the camera
        // and row 3.
        long low = BlockCuller.walk(inputs, CAM_X, 70, CAM_Z, 1000).masks().get(mesh.key());
        assertTrue((low & 1L << 4) != 0, "the ground in front of the ridge is seen");
        assertTrue((low & 1L << (8 + 4)) != 0, "the ridge is seen");
        assertTrue((low & 1L << (2 * 8 + 4)) != 0, "the ridge's back wall rises above the eye");
        assertEquals(0, low & 1L << (3 * 8 + 4), "the ground behind the ridge is hidden");

        long high = BlockCuller.walk(inputs, CAM_X, 400, CAM_Z, 1000).masks().get(mesh.key());
        assertEquals(-1L, high, "from high above nothing is hidden");
        // A max distance of 10 is passed, and the test says the ridge lies beyond it, so the walk
        // hides nothing.
        long near = BlockCuller.walk(inputs, CAM_X, 70, CAM_Z, 10).masks().get(mesh.key());
        assertEquals(-1L, near, "the ridge lies beyond the occluder distance");
    }
}
