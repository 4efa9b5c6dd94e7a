package dev.quanovan.lod.color;

import dev.quanovan.lod.source.BlockColors;

/// Base colours for tests: sources 0..4 from a palette tinted by biome, source 9 changes with the position.
final class TestBases implements BlockColors.Bases {
    static final int POSITIONAL = 9;
    private static final int[] PALETTE = {0xFF7F9F3A, 0xFF6B6B6B, 0xC0305090, 0x80102030, 0xFFE0D0A0};

    @Override
    public int color(int source, int biome, int x, int z) {
        return source == POSITIONAL ? 0xFF000000 | (x & 0xFF) << 8 | z & 0xFF : PALETTE[source] ^ biome * 0x010305;
    }

    @Override
    public boolean positional(int source, int biome) {
        return source == POSITIONAL;
    }
}
