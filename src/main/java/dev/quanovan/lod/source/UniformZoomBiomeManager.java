package dev.quanovan.lod.source;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;

/**
 * A {@link BiomeManager} for one chunk that answers samples from a per-cell memo when all eight corners of the
 * sample's cell resolve to the same biome, and falls back to the regular zoom otherwise or outside the covered range.
 */
final class UniformZoomBiomeManager extends BiomeManager {
    /** Memo sentinel: a cell whose eight corners disagree. */
    private static final Object MIXED = new Object();

    private final BiomeResolver source;
    private final int minCellX, minCellY, minCellZ;
    private final int sizeX, sizeY, sizeZ;
    /** Per-cell memo: the uniform {@code Holder<Biome>}, {@link #MIXED}, or null while unsampled. */
    private final Object[] cells;
    /** Diagnostics: how many samples resolved by the shortcut vs the regular zoom. */
    long shortcuts;
    long zooms;

    /**
     * @param source   the biome source to sample
     * @param zoomSeed the seed passed to the regular zoom
     * @param chunkX   x of the chunk covered by the memo
     * @param chunkZ   z of the chunk covered by the memo
     * @param minY     lowest block y covered by the memo
     * @param maxY     highest block y covered by the memo
     */
    UniformZoomBiomeManager(final BiomeResolver source, final long zoomSeed, final int chunkX, final int chunkZ,
                            final int minY, final int maxY) {
        // The superclass keeps the source and seed for the fallback zoom.
        super(source, zoomSeed);
        this.source = source;
        // The arithmetic shift floors on negative coordinates: chunk -1 gives (-18) >> 2 = -5.
        this.minCellX = (chunkX * 16 - 2) >> 2; // the (x - 2) >> 2 mapping used in getBiome
        this.minCellZ = (chunkZ * 16 - 2) >> 2;
        this.minCellY = (minY - 2) >> 2;
        // The chunk's last block is chunkX * 16 + 15, and 15 - 2 = 13; chunk 0 spans cells -1
        // through 3, so sizeX is 5.
        this.sizeX = ((chunkX * 16 + 13) >> 2) - minCellX + 1; // through the chunk's last block, inclusive
        this.sizeZ = ((chunkZ * 16 + 13) >> 2) - minCellZ + 1;
        this.sizeY = ((maxY - 2) >> 2) - minCellY + 1;
        this.cells = new Object[sizeX * sizeY * sizeZ];
    }

    @Override
    public Holder<Biome> getBiome(final int blockX, final int blockY, final int blockZ) {
        // These are the cell coordinates the regular zoom takes its eight corner samples from.
        final int cx = (blockX - 2) >> 2, cy = (blockY - 2) >> 2, cz = (blockZ - 2) >> 2;
        final int ix = cx - minCellX, iy = cy - minCellY, iz = cz - minCellZ;
        if (ix < 0 || iy < 0 || iz < 0 || ix >= sizeX || iy >= sizeY || iz >= sizeZ) {
            zooms++;
            return super.getBiome(blockX, blockY, blockZ);
        }
        // Layout is y-major, then z, then x.
        final int index = (iy * sizeZ + iz) * sizeX + ix;
        Object known = cells[index];
        if (known == null) {
            // The memo is filled lazily; MIXED is stored as well, so each cell's corners are
            // sampled once.
            known = uniformOrMixed(cx, cy, cz);
            cells[index] = known;
        }
        if (known == MIXED) {
            zooms++;
            return super.getBiome(blockX, blockY, blockZ);
        }
        shortcuts++;
        // Only biome holders or MIXED are ever stored, and MIXED has already returned above.
        return (Holder<Biome>) known;
    }

    /**
     * Samples the eight corners of the cell: the shared biome when all agree, otherwise {@link #MIXED}.
     */
    private Object uniformOrMixed(final int cx, final int cy, final int cz) {
        // Corner bits: bit 2 steps x, bit 1 steps y, bit 0 steps z.
        final Holder<Biome> first = source.getNoiseBiome(cx, cy, cz);
        for (int corner = 1; corner < 8; corner++) {
            final Holder<Biome> other = source.getNoiseBiome(
                    cx + (corner >> 2 & 1), cy + (corner >> 1 & 1), cz + (corner & 1));
            // Holders are compared by identity, so distinct but equal holders count as disagreeing
            // and fall back to the zoom.
            if (other != first) {
                return MIXED;
            }
        }
        return first;
    }
}
