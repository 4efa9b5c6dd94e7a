package dev.quanovan.lod;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/// The occlusion summaries of the currently uploaded tiles. A summary is prepared from the tile's
/// columns when its mesh is registered and completed from the mesh's triangles when that same mesh is
/// uploaded; an upload without a matching pending summary is measured from the mesh alone.
public final class OcclusionRegistry {
    private record Pending(
            WeakReference<ByteBuffer> opaqueVertices,
            WeakReference<ByteBuffer> waterVertices,
            TileOcclusion summary) {
    }

    /// Summaries whose mesh has not been uploaded yet, matched by vertex buffer identity. The buffers are
    /// held weakly so an abandoned mesh can still be collected; [#purge] drops such entries.
    private final ConcurrentHashMap<TileKey, Pending> pending = new ConcurrentHashMap<>();

    /// The summaries of uploaded tiles.
    private final Map<TileKey, TileOcclusion> resident = new ConcurrentHashMap<>();

    private long fallbacks;
    private int uploadsSincePurge;

    /// Prepares a pending summary for `mesh` from `tile` and returns the mesh unchanged. Meshes without
    /// opaque vertices are not registered.
    public TileMesh register(TileMesh mesh, ColumnTile tile) {
        // Mesh with no opaque vertices: any earlier pending entry for the key is left as it is.
        if (mesh.opaqueVertices().capacity() > 0) {
            // Replaces any older pending entry for the key. An upload of the older mesh then takes
            // the fallback path.
            pending.put(mesh.key(), new Pending(new WeakReference<>(mesh.opaqueVertices()),
                    new WeakReference<>(mesh.waterVertices()), TileOcclusion.of(tile)));
        }
        return mesh;
    }

    /// Records the summary of an uploaded mesh: the pending one completed with the mesh's triangles when
    /// it belongs to this very mesh, otherwise one measured from the mesh. Every 4096 uploads, pending
    /// entries whose buffers were collected are purged.
    public void uploaded(TileMesh mesh) {
        TileKey key = mesh.key();
        Pending seeded = pending.get(key);
        TileOcclusion summary;
        // Identity match on both buffers. A collected buffer reads null and cannot match the mesh
        // in hand.
        if (seeded != null && seeded.opaqueVertices().get() == mesh.opaqueVertices()
                && seeded.waterVertices().get() == mesh.waterVertices()) {
            // remove(key, value) leaves a newer entry for the same key in place.
            pending.remove(key, seeded);
            summary = seeded.summary().withTriangles(mesh);
        } else {
            summary = TileOcclusion.ofMesh(mesh);
            fallbacks++;
        }
        resident.put(key, summary);
        // The purge runs on the upload that brings the count to 4096 and then resets the count.
        if (++uploadsSincePurge >= 4096) {
            purge();
        }
    }

    /// Forgets the tile.
    public void removed(TileKey key) {
        resident.remove(key);
    }

    /// Returns the summary of an uploaded tile, or `null` if there is none.
    public TileOcclusion get(TileKey key) {
        return resident.get(key);
    }

    /// Returns how often an upload found no matching pending summary and was measured from the mesh.
    public long fallbacks() {
        return fallbacks;
    }

    /// Returns the number of tiles with a summary.
    public int residentCount() {
        return resident.size();
    }

    int pendingCount() {
        return pending.size();
    }

    /// Drops pending entries whose opaque buffer has been collected.
    void purge() {
        uploadsSincePurge = 0;
        // Only the opaque buffer is checked. An entry whose water buffer alone was collected stays
        // until replaced.
        pending.values().removeIf(entry -> entry.opaqueVertices().get() == null);
    }
}
