package dev.quanovan.lod;

import java.nio.ByteBuffer;

/**
 * One tile's CPU-side geometry, split into an opaque and a water segment.
 * Vertices are 16 bytes each.
 *
 * @param key tile identity
 * @param generation generation the mesh was built from
 * @param originX x of the mesh origin
 * @param originY y of the mesh origin
 * @param originZ z of the mesh origin
 * @param opaqueVertices opaque vertices
 * @param opaqueIndices opaque indices
 * @param opaqueIndexCount index count of the opaque segment
 * @param waterVertices water vertices
 * @param waterIndices water indices
 * @param waterIndexCount index count of the water segment
 */
public record TileMesh(
    TileKey key,
    long generation,
    int originX,
    int originY,
    int originZ,
    ByteBuffer opaqueVertices,
    ByteBuffer opaqueIndices,
    int opaqueIndexCount,
    ByteBuffer waterVertices,
    ByteBuffer waterIndices,
    int waterIndexCount
) {
    public int opaqueVertexCount() {
        // Counts come from limit(), so the limit must mark the end of the vertex data.
        return opaqueVertices.limit() / MeshLayout.STRIDE;
    }

    public int waterVertexCount() {
        return waterVertices.limit() / MeshLayout.STRIDE;
    }

    /** Total bytes held in this mesh's buffers. */
    public long byteSize() {
        // Widened to long before summing so the total cannot overflow int.
        return (long) opaqueVertices.limit() + opaqueIndices.limit()
            + waterVertices.limit() + waterIndices.limit();
    }
}
