/*
 * Builds a level-0 tile from the chunks saved on disk. RegionIndex is checked first, so tiles and
 * chunks with no saved data are skipped. The remaining chunks are read asynchronously on the
 * parser executor and layered over a given tile or over the base producer's output. buildOver does
 * the work; produce and build pass no under-tile, and produce drops the per-slot content hashes.
 */
package dev.quanovan.server;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.ColorSpace;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.SavedChunkSource;
import dev.quanovan.lod.source.TileAssembler;
import dev.quanovan.lod.stream.TileProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Builds saved-world tiles for the server. A tile with no saved chunk anywhere inside is
 * answered with null instead of being built.
 */
final class SavedTiles implements TileProducer {
    private final SavedChunkSource saved;
    private final RegionIndex index;
    private final TileProducer base;
    private final int minY;
    private final ColorSpace space;
    private final Executor parsers;
    private final boolean exposedWallsOnly;

    record WithParts(ColumnTile tile, long[] parts) {
    }

    /**
     * The limit applies to each get in turn, so a tile whose reads all stall can wait this long
     * once per read.
     */
    static final long TIMEOUT_SECONDS = 20;

    SavedTiles(SavedChunkSource saved, RegionIndex index, TileProducer base,
               int minY, ColorSpace space, Executor parsers, boolean exposedWallsOnly) {
        this.exposedWallsOnly = exposedWallsOnly;
        this.saved = saved;
        this.index = index;
        this.base = base;
        this.minY = minY;
        this.space = space;
        this.parsers = parsers;
    }

    @Override
    public ColumnTile produce(TileKey key, long generation) {
        WithParts built = build(key, generation);
        return built == null ? null : built.tile();
    }

    WithParts build(TileKey key, long generation) {
        return buildOver(key, generation, null);
    }

    /**
     * Assembles a level-0 tile from its saved chunks. {@code under}, when given, is the fill
     * beneath the chunks; otherwise the base producer's tile is used. The parts hold each
     * read chunk's content hash by slot.
     */
    WithParts buildOver(TileKey key, long generation, ColumnTile under) {
        // Other levels are never built here, and the index check needs only header reads before
        // any chunk is parsed.
        if (key.level() != 0 || !index.anySaved(key)) return null;
        List<CompletableFuture<Optional<ChunkColumns>>> reads = new ArrayList<>(16);
        int side = TileAssembler.CHUNKS_PER_SIDE;
        for (int cz = 0; cz < side; cz++)
            for (int cx = 0; cx < side; cx++) {
                int chunkX = key.x() * side + cx, chunkZ = key.z() * side + cz;
                // Every read is started before any is awaited, so they can run side by side on the
                // parsers executor.
                if (index.saved(chunkX, chunkZ)) reads.add(saved.read(chunkX, chunkZ, generation, parsers));
            }
        List<ChunkColumns> chunks = new ArrayList<>(reads.size());
        // Slots whose chunk was not read keep the value 0.
        long[] parts = new long[side * side];
        for (CompletableFuture<Optional<ChunkColumns>> read : reads) {
            Optional<ChunkColumns> columns;
            try {
                columns = read.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the whole tile is abandoned rather than built
                // from part of its chunks.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ignored) {
                continue; // A failed or timed-out read leaves that chunk out.
            }
            if (columns.isEmpty()) continue;
            chunks.add(columns.get());
            parts[TileAssembler.slot(key, columns.get().chunkX(), columns.get().chunkZ())] = columns.get().contentHash();
        }
        // When no chunk came back, the base producer is not asked for anything.
        if (chunks.isEmpty()) return null;
        // under takes priority over the base producer; with neither, assembly gets a null fill.
        ColumnTile below = under != null ? under : base == null ? null : base.produce(key, generation);
        ColumnTile tile = TileAssembler.assemble(key, minY, chunks, below, generation, space);
        // The filter changes only the tile; parts still hold the hashes of the chunks as read.
        return new WithParts(exposedWallsOnly ? PrivacyFilter.exposedWallsOnly(tile) : tile, parts);
    }
}
