package dev.quanovan.lod;

/** Where a tile's columns came from: real chunks, the generator's noise, or both among its children. */
public enum TileSource {
    EXACT,
    NOISE,
    MIXED
}
