// Stand-in for the Vitrail mod's far-terrain records: a section at an origin holding pieces, each a
// vertex buffer and an index buffer of the DH-format LOD mesh.
package dev.vitrail.dh;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.List;

public final class DhLods {
    private DhLods() {
    }

    public record Piece(GpuBuffer vertices, GpuBuffer indices, int indexCount) {
    }

    public record Section(int x, int y, int z, List<Piece> pieces) {
        public Section {
            pieces = List.copyOf(pieces);
        }
    }
}
