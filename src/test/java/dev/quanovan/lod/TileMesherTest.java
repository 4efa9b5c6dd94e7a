/*
 * Meshes a flat level-2 tile that has one water cell and reads each vertex back at the MeshLayout
 * offsets. It checks coordinates, meta, colour byte order, material and normals, and that the flat
 * top merges into one quad with four skirts. It also checks that indices stay in range and how the
 * water vertex is stored. A second mesher built with true mixes in a colour per level on opaque
 * vertices only.
 */
package dev.quanovan.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class TileMesherTest {
    @Test
    void meshesInTheLayoutAndTintsPerLevel() {
        TileKey key = new TileKey(2, 3, -1);
        ColumnTile tile = Tiles.flat(key, 70, 0xFF336699, 2, TileSource.EXACT);
        tile.waterArray()[ColumnTile.index(5, 7)] = 72;
        tile.waterColorArray()[ColumnTile.index(5, 7)] = 0x80204080;
        TileMesh mesh = new TileMesher().mesh(tile);

        assertEquals(key.minBlockX(), mesh.originX());
        // -64 is the minimum y that Tiles.flat passes to every tile.
        assertEquals(-64, mesh.originY());
        // Each four-vertex quad takes six indices, two triangles.
        assertEquals(mesh.opaqueVertexCount() / 4 * 6, mesh.opaqueIndexCount());
        // A single water cell gives one quad, so six indices.
        assertEquals(6, mesh.waterIndexCount());
        int size = key.sizeBlocks();
        // Vertex y is measured from origin -64, so the top sits at 70 + 64 = 134; skirts end the
        // default skirt depth below that.
        int skirt = 70 + 64 - TileMesher.defaultSkirtDepth(key.cellBlocks());
        int up = 0;
        ByteBuffer v = mesh.opaqueVertices();
        for (int at = 0; at < v.limit(); at += MeshLayout.STRIDE) {
            // The shorts are masked to read as unsigned 0..65535.
            int x = v.getShort(at) & 0xffff, y = v.getShort(at + 2) & 0xffff, z = v.getShort(at + 4) & 0xffff;
            assertTrue(x <= size && z <= size && (y == 134 || y == skirt), "vertex " + x + "," + y + "," + z);
            assertEquals(15, v.getShort(at + MeshLayout.META_OFFSET));
            // R, G, B, A bytes.
            assertEquals(0x336699FF, Integer.reverseBytes(v.getInt(at + MeshLayout.COLOR_OFFSET)));
            assertEquals(2, v.get(at + MeshLayout.MATERIAL_OFFSET));
            if (v.get(at + MeshLayout.NORMAL_OFFSET) == MeshLayout.NORMAL_UP) {
                up++;
            }
        }
        // The flat top merges into one quad; the four borders drop skirts.
        assertEquals(4, up);
        // Five quads of four vertices: the merged top plus one skirt per border.
        assertEquals(5 * 4, mesh.opaqueVertexCount());
        ByteBuffer indices = mesh.opaqueIndices();
        for (int i = 0; i < mesh.opaqueIndexCount(); i++) {
            // Indices are stored INDEX_BYTES apart, and each must point at an existing vertex.
            assertTrue(indices.getInt(i * MeshLayout.INDEX_BYTES) < mesh.opaqueVertexCount());
        }
        ByteBuffer w = mesh.waterVertices();
        // The second short of the first water vertex is its y: 72 + 64 = 136.
        assertEquals(72 + 64, w.getShort(2));
        // The alpha byte is at offset + 3 and keeps the cell's 0x80.
        assertEquals(0x80, w.get(MeshLayout.COLOR_OFFSET + 3) & 0xff);

        // Level 2 tints 0xFDD835; water keeps its colour.
        TileMesh tinted = new TileMesher(true).mesh(tile);
        ByteBuffer t = tinted.opaqueVertices();
        // Each channel weighs the tile colour 2 and the tint 3, with integer division. For red:
        // (51 * 2 + 253 * 3) / 5 = 861 / 5 = 172.
        assertEquals((0x33 * 2 + 0xFD * 3) / 5, t.get(MeshLayout.COLOR_OFFSET) & 0xff);
        assertEquals((0x66 * 2 + 0xD8 * 3) / 5, t.get(MeshLayout.COLOR_OFFSET + 1) & 0xff);
        assertEquals((0x99 * 2 + 0x35 * 3) / 5, t.get(MeshLayout.COLOR_OFFSET + 2) & 0xff);
        // Water red is still 0x20, the red of 0x80204080.
        assertEquals(0x20, tinted.waterVertices().get(MeshLayout.COLOR_OFFSET) & 0xff);
    }
}
