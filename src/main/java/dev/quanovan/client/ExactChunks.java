package dev.quanovan.client;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.ChunkColumns;
import dev.quanovan.lod.source.TileAssembler;
import dev.quanovan.lod.stream.TileProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

/**
 * The exact surface columns of chunks the client has seen, grouped by tile.
 *
 * <p>As a {@link TileProducer} it answers level-0 tiles, filling uncovered chunks from
 * {@code base} when one is given.
 */
final class ExactChunks implements TileProducer {

    /**
     * The hash is computed once on arrival, so parts() never rehashes columns.
     */
    private record Entry(ChunkColumns columns, boolean live, long hash) {
    }

    private final ConcurrentHashMap<TileKey, ConcurrentHashMap<Long, Entry>> tiles = new ConcurrentHashMap<>();
    private final Set<TileKey> dirty = ConcurrentHashMap.newKeySet();
    private final AtomicLong liveChunks = new AtomicLong();
    private final AtomicLong savedChunks = new AtomicLong();
    private final int minY;
    private final TileProducer base;

    ExactChunks(int minY, TileProducer base) {
        this.minY = minY;
        this.base = base;
    }

    /**
     * Records a chunk the player has seen. {@code live} chunks outrank saved ones;
     * among chunks of one kind the higher generation wins.
     */
    void offer(ChunkColumns columns, boolean live) {
        TileKey key = TileAssembler.tileOf(columns.chunkX(), columns.chunkZ());
        // Packs X into the high 32 bits and Z into the low 32. The mask stops a negative Z from
        // sign-extending over X; for example x=1, z=-1 gives 0x00000001FFFFFFFF.
        long id = ((long) columns.chunkX() << 32) | (columns.chunkZ() & 0xFFFFFFFFL);
        Entry entry = new Entry(columns, live, contentHash(columns));
        // An array lets the compute lambda hand the replaced entry back out.
        final Entry[] previous = new Entry[1];
        tiles.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).compute(id, (k, old) -> {
            previous[0] = old;
            if (old == null) {
                return entry;
            }
            // A live chunk replaces a saved one whatever their generations; a saved chunk never
            // replaces a live one.
            if (old.live() != live) {
                return live ? entry : old;
            }
            // Equal generations replace, so the latest offer of the same kind wins ties.
            return columns.generation() >= old.columns().generation() ? entry : old;
        });
        // Counted only on the first arrival of a chunk id. Counters never fall, and a saved chunk
        // later replaced by a live one stays in the saved count.
        if (previous[0] == null) {
            (live ? liveChunks : savedChunks).incrementAndGet();
        }
        // The tile is marked even when the old entry was kept, so it may be republished unchanged.
        dirty.add(key);
    }

    /**
     * Republishes every tile that gained a chunk, within {@code budgetNanos}. True when
     * work remains, so the caller spends no more of this frame on it.
     */
    boolean drainDirty(Consumer<TileKey> sink, long budgetNanos) {
        long start = System.nanoTime();
        int n = 0;
        for (var it = dirty.iterator(); it.hasNext(); ) {
            // The clock is read only on every eighth key; the budget can overrun by up to seven
            // sink calls.
            if ((++n & 7) == 0 && System.nanoTime() - start > budgetNanos) {
                return true;
            }
            TileKey key = it.next();
            // Removing before the sink runs means a key re-marked during the sink call stays for
            // the next drain.
            it.remove();
            sink.accept(key);
        }
        return false;
    }

    /**
     * The content key of every chunk covering {@code tile}, by slot. Any arrival changes
     * the key, so the renderer rebuilds what it has.
     */
    long[] parts(TileKey tile) {
        // One slot per chunk of the 4x4 tile. Slots with no recorded chunk stay 0.
        long[] parts = new long[16];
        ConcurrentHashMap<Long, Entry> inside = tiles.get(tile);
        if (inside == null) {
            return parts;
        }
        for (Entry e : inside.values()) {
            int quadrant = TileAssembler.slot(tile, e.columns().chunkX(), e.columns().chunkZ());
            // A negative slot means the chunk lies outside this tile and is skipped.
            if (quadrant >= 0) {
                parts[quadrant] = e.hash();
            }
        }
        return parts;
    }

    /** Computes one chunk's content key. Kept here so the meaning of a match stays local. */
    static long contentHash(ChunkColumns columns) {
        return columns.contentHash();
    }

    /**
     * Whether exact knowledge covers every chunk of {@code tile}.
     */
    boolean fullyCovered(TileKey tile) {
        var inside = tiles.get(tile);
        // A tile with fewer than 16 chunks cannot be covered, so the coverage scan is skipped.
        if (inside == null || inside.size() < 16) {
            return false;
        }
        List<ChunkColumns> columns = new ArrayList<>(inside.size());
        for (Entry e : inside.values()) {
            columns.add(e.columns());
        }
        // 0xFFFF has all 16 slot bits set.
        return TileAssembler.coverage(tile, columns) == TileAssembler.FULL_COVERAGE;
    }

    /** Paints the known chunks of {@code tile} over {@code base}; returns {@code base} when none are known. */
    ColumnTile assembleOver(TileKey tile, ColumnTile base, long anchor) {
        var inside = tiles.get(tile);
        if (inside == null || inside.isEmpty()) {
            return base;
        }
        List<ChunkColumns> columns = new ArrayList<>(inside.size());
        for (Entry e : inside.values()) {
            columns.add(e.columns());
        }
        return TileAssembler.assemble(tile, minY, columns, base, anchor);
    }

    /**
     * Compares the recorded surface with a generated tile and adds the tallies to {@code counts}:
     * compared, equal, within two blocks, leaf canopy columns, canopy columns matched.
     */
    void compareSurface(TileKey tile, ColumnTile generatedTile, LongAdder[] counts) {
        var inside = tiles.get(tile);
        if (inside == null) {
            return;
        }
        long compared = 0L;
        long same = 0L;
        long near = 0L;
        long canopy = 0L;
        long canopyMatched = 0L;
        for (Entry e : inside.values()) {
            ChunkColumns columns = e.columns();
            int quadrant = TileAssembler.slot(tile, columns.chunkX(), columns.chunkZ());
            if (quadrant < 0) {
                continue;
            }
            // Turns the slot into the chunk's cell offset in the tile; for example, slot 6 gives x
            // 32, z 16.
            int cellX = quadrant % TileAssembler.CHUNKS_PER_SIDE * 16;
            int cellZ = quadrant / TileAssembler.CHUNKS_PER_SIDE * 16;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int index = ChunkColumns.index(x, z);
                    int cell = ColumnTile.index(cellX + x, cellZ + z);
                    int real = columns.surface(index);
                    int generated = generatedTile.surface(cell);
                    // -32768 marks a column without a surface
                    if (real == Short.MIN_VALUE || generated == Short.MIN_VALUE) {
                        continue;
                    }
                    // Material 1 is counted as leaf canopy.
                    boolean realLeaves = columns.material(index) == 1;
                    boolean generatedLeaves = generatedTile.material(cell) == 1;
                    // Leaf columns are scored only against leaf columns, within two blocks. Plain
                    // columns count only when the generated column is not leaves either, so mixed
                    // pairs count nowhere.
                    if (realLeaves) {
                        canopy++;
                        if (generatedLeaves && Math.abs(real - generated) <= 2) {
                            canopyMatched++;
                        }
                    } else if (!generatedLeaves) {
                        compared++;
                        if (real == generated) {
                            same++;
                        }
                        if (Math.abs(real - generated) <= 2) {
                            near++;
                        }
                    }
                }
            }
        }
        // counts must hold at least five adders, in the order given above.
        counts[0].add(compared);
        counts[1].add(same);
        counts[2].add(near);
        counts[3].add(canopy);
        counts[4].add(canopyMatched);
    }

    int tileCount() {
        return tiles.size();
    }

    long liveChunks() {
        return liveChunks.get();
    }

    long savedChunks() {
        return savedChunks.get();
    }

    /**
     * Assembles a level-0 tile from the recorded chunks, with {@code base} filling the
     * chunks not yet recorded. Other levels and empty tiles give null.
     */
    @Override
    public ColumnTile produce(TileKey tile, long anchor) {
        // Exact chunks exist only at chunk resolution, so coarser levels are left to other
        // producers.
        if (tile.level() != 0) {
            return null;
        }
        var inside = tiles.get(tile);
        if (inside == null || inside.isEmpty()) {
            return null;
        }
        List<ChunkColumns> columns = new ArrayList<>(inside.size());
        for (Entry e : inside.values()) {
            columns.add(e.columns());
        }
        ColumnTile under = null;
        // The base is asked only when some chunk is missing. A fully covered tile is assembled
        // with no underlay.
        if (base != null && TileAssembler.coverage(tile, columns) != TileAssembler.FULL_COVERAGE) {
            under = base.produce(tile, anchor);
        }
        return TileAssembler.assemble(tile, minY, columns, under, anchor);
    }
}
