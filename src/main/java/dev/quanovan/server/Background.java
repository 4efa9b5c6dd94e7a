package dev.quanovan.server;

import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.source.TileAssembler;
import dev.quanovan.lod.store.TileStore;
import dev.quanovan.lod.stream.BackgroundProducer;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Feeds the world's background queue from three sources in priority order: tiles touched by chunk
 * saves, then the import backlog, then the exact-generation backlog.
 */
final class Background implements BackgroundProducer {

    private final ImportProducer importer;
    private final GenerationProducer generation;
    private final BooleanSupplier serverBusy;
    private final BooleanSupplier requestsWaiting;
    private final AtomicLong heldByServer = new AtomicLong();
    // Keys handed out from the generation backlog, so produce() knows which producer builds them.
    private final Set<TileKey> fromGeneration = ConcurrentHashMap.newKeySet();
    private final Queue<Long> saves; // save notifications from the server thread (may be null)
    private final Set<TileKey> dirty = ConcurrentHashMap.newKeySet();
    private final Set<TileKey> fromSaves = ConcurrentHashMap.newKeySet();
    private final SavedTiles saved;
    private final TileStore store;
    private final AtomicLong rebuilt = new AtomicLong();

    Background(ImportProducer importer, GenerationProducer generation, BooleanSupplier serverBusy,
               BooleanSupplier requestsWaiting,
               Queue<Long> saves, SavedTiles saved, TileStore store) {
        this.requestsWaiting = requestsWaiting;
        this.importer = importer;
        this.generation = generation;
        this.serverBusy = serverBusy;
        this.saves = saves;
        this.saved = saved;
        this.store = store;
    }

    @Override
    public TileKey next() {
        // Tiles holding chunks the server just saved are rebuilt first.
        Long packed;
        while (saves != null && (packed = saves.poll()) != null) {
            // Save notifications pack chunk x in the high 32 bits and chunk z in the low 32, so
            // x=2, z=-3 unpacks back to (2, -3).
            dirty.add(TileAssembler.tileOf((int) (packed >> 32), packed.intValue()));
        }
        for (TileKey key : dirty) {
            // Only the caller whose remove succeeds hands the key out, so a key taken meanwhile by
            // another thread is not returned twice.
            if (!dirty.remove(key)) {
                continue;
            }
            // Recorded so produce() rebuilds this key from the saves, even if a backlog would also
            // hand it out.
            fromSaves.add(key);
            return key;
        }
        // While the server is busy with chunks, the backlog waits.
        if (serverBusy.getAsBoolean()) {
            // Counts each call that yielded nothing because chunk activity held the backlog back.
            heldByServer.incrementAndGet();
            return null;
        }
        // Player requests go ahead of the backlog: while any are waiting, nothing is produced here.
        if (requestsWaiting.getAsBoolean()) {
            return null;
        }
        TileKey key = importer == null ? null : importer.next();
        if (key == null && generation != null) {
            key = generation.next();
            if (key != null) {
                fromGeneration.add(key); // tell the two backlogs apart at production time
            }
        }
        return key;
    }

    @Override
    public BackgroundProducer.Produced produce(TileKey key) {
        // Saves are checked first, so a key that is both saved and in a backlog is rebuilt, not
        // imported or generated.
        if (fromSaves.remove(key)) {
            return rebuild(key);
        }
        if (fromGeneration.remove(key)) {
            return generation.produce(key);
        }
        return importer == null ? null : importer.produce(key);
    }

    private BackgroundProducer.Produced rebuild(TileKey key) {
        rebuilt.incrementAndGet();
        // A tile that exact generation built is rebuilt by generation, which lays the saves over it.
        boolean overGenerated = generation != null && store.readParts(key)
                .map(parts -> parts.length > GenerationProducer.MARKER_SLOT
                        && parts[GenerationProducer.MARKER_SLOT] == GenerationProducer.MARKER)
                .orElse(false);
        if (overGenerated) {
            return generation.produce(key);
        }
        SavedTiles.WithParts built = saved == null ? null : saved.build(key, 0L);
        return built == null ? null : new BackgroundProducer.Produced(built.tile(), built.parts());
    }

    /** Tiles rebuilt after chunk saves. */
    long rebuilt() {
        return rebuilt.get();
    }

    @Override
    public double progress() {
        // Generation's progress wins when both backlogs exist; NaN when there is neither.
        return generation != null ? generation.progress()
                : importer == null ? Double.NaN : importer.progress();
    }

    /** How often the backlog was held back because the server was busy with chunks. */
    long heldByServer() {
        return heldByServer.get();
    }
}
