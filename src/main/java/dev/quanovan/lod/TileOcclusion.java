package dev.quanovan.lod;

import java.nio.ByteBuffer;
import java.util.Arrays;

/// What the horizon culler knows of one drawn tile, per part of a 4x4 grid over it (16x16 cells each):
/// the lowest height up to which every column of the part is solid, and the highest point anything of
/// the part is drawn at. A part with an absent, floating or overhung-open column has no floor and
/// occludes nothing. Also carries the mesh's triangle count, which the culler adds up.
public final class TileOcclusion {
    /// Parts per tile side.
    public static final int PARTS = 4;
    /// Part floor or top meaning none.
    public static final short NONE = Short.MIN_VALUE;

    private static final int PART_CELLS = TileKey.CELLS_PER_SIDE / PARTS;

    private final short[] floors;
    private final short[] tops;
    private final long triangles;

    private TileOcclusion(short[] floors, short[] tops, long triangles) {
        this.floors = floors;
        this.tops = tops;
        this.triangles = triangles;
    }

    /// The summary of a tile's columns; the triangle count is 0 until [#withTriangles].
    public static TileOcclusion of(ColumnTile tile) {
        short[] floors = new short[PARTS * PARTS];
        short[] tops = new short[PARTS * PARTS];
        Arrays.fill(floors, Short.MAX_VALUE);
        Arrays.fill(tops, NONE);
        for (int z = 0; z < TileKey.CELLS_PER_SIDE; z++) {
            for (int x = 0; x < TileKey.CELLS_PER_SIDE; x++) {
                int i = ColumnTile.index(x, z);
                int part = x / PART_CELLS + PARTS * (z / PART_CELLS);
                short surface = tile.surface(i);
                short top = (short) Math.max(surface, tile.water(i));
                tops[part] = (short) Math.max(tops[part], top);
                // A split column is solid only up to the floor under its slab; open space can lie
                // between them, and a floating slab has no floor at all.
                short bottom = tile.bottom(i);
                short floor = surface != NONE && bottom != NONE && bottom < surface ? tile.ground(i) : surface;
                floors[part] = (short) Math.min(floors[part], floor);
            }
        }
        return new TileOcclusion(floors, tops, 0);
    }

    /// Measured from the mesh alone: the highest vertex of each part, and no floors.
    public static TileOcclusion ofMesh(TileMesh mesh) {
        short[] floors = new short[PARTS * PARTS];
        short[] tops = new short[PARTS * PARTS];
        Arrays.fill(floors, NONE);
        Arrays.fill(tops, NONE);
        int size = mesh.key().sizeBlocks();
        for (ByteBuffer vertices : new ByteBuffer[] {mesh.opaqueVertices(), mesh.waterVertices()}) {
            for (int at = 0; at + MeshLayout.STRIDE <= vertices.limit(); at += MeshLayout.STRIDE) {
                // Positions are unsigned 16-bit block offsets from the mesh origin.
                int x = vertices.getShort(at + MeshLayout.POSITION_OFFSET) & 0xffff;
                int y = vertices.getShort(at + MeshLayout.POSITION_OFFSET + 2) & 0xffff;
                int z = vertices.getShort(at + MeshLayout.POSITION_OFFSET + 4) & 0xffff;
                int part = Math.min(PARTS - 1, x * PARTS / size) + PARTS * Math.min(PARTS - 1, z * PARTS / size);
                tops[part] = (short) Math.max(tops[part], Math.min(Short.MAX_VALUE, mesh.originY() + y));
            }
        }
        return new TileOcclusion(floors, tops, triangles(mesh));
    }

    /// This summary with the triangle count of `mesh`.
    public TileOcclusion withTriangles(TileMesh mesh) {
        return new TileOcclusion(floors, tops, triangles(mesh));
    }

    private static long triangles(TileMesh mesh) {
        return (mesh.opaqueIndexCount() + (long) mesh.waterIndexCount()) / 3;
    }

    public long triangles() {
        return triangles;
    }

    /// Height up to which every column of part `(px, pz)` is solid, or [#NONE].
    public short floor(int px, int pz) {
        return floors[px + PARTS * pz];
    }

    /// Highest drawn point of part `(px, pz)`, or [#NONE] when the part draws nothing.
    public short top(int px, int pz) {
        return tops[px + PARTS * pz];
    }
}
