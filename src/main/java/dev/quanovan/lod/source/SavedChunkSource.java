package dev.quanovan.lod.source;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Reads column samples from chunks already saved on disk, counting chunks
 * that are missing, skipped by the version/status gate, or fail to parse.
 */
public final class SavedChunkSource {
    private final ChunkMap storage;
    private final LevelHeightAccessor heights;
    private final PalettedContainerFactory containers;
    private final BlockColors colors;
    /**
     * The running game's data version; chunks saved under any other version are skipped, not
     * upgraded.
     */
    private final int dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
    /**
     * LongAdder counters, since parsing increments them from worker threads.
     */
    private final LongAdder missing = new LongAdder();
    private final LongAdder skipped = new LongAdder();
    private final LongAdder failed = new LongAdder();
    /**
     * From hasSkyLight of the level's dimension type.
     */
    private final boolean openSky;

    private SavedChunkSource(ChunkMap storage, LevelHeightAccessor heights, PalettedContainerFactory containers, BlockColors colors, boolean openSky) {
        this.openSky = openSky;
        this.storage = storage;
        this.heights = heights;
        this.containers = containers;
        this.colors = colors;
    }

    public static SavedChunkSource forLevel(ServerLevel level, BlockColors colors) {
        return new SavedChunkSource(
                level.getChunkSource().chunkMap,
                LevelHeightAccessor.create(level.getMinY(), level.getHeight()),
                level.palettedContainerFactory(),
                colors,
                level.dimensionType().hasSkyLight());
    }

    /** Reads the saved chunk and parses it on the given worker.
     * Empty = no usable saved data. */
    public CompletableFuture<Optional<ChunkColumns>> read(
            int chunkX, int chunkZ, long generation, Executor worker
    ) {
        // Parsing runs on the given worker, not on the thread that completes the storage read.
        return storage.read(new ChunkPos(chunkX, chunkZ)).thenApplyAsync(maybeTag -> {
            if (maybeTag.isEmpty()) {
                missing.increment();
                return Optional.empty();
            }
            return parse(maybeTag.get(), generation);
        }, worker);
    }

    /** The same read and version gate as {@link #parse}, but requiring FULL
     * status and returning the parsed chunk data instead of columns.
     * Empty = no usable saved data; nothing is counted. */
    CompletableFuture<Optional<SerializableChunkData>> readParsed(int chunkX, int chunkZ, Executor worker) {
        // Unlike read, this path leaves missing, skipped and failed untouched.
        return storage.read(new ChunkPos(chunkX, chunkZ)).thenApplyAsync(maybeTag -> maybeTag.flatMap(tag -> {
            try {
                // A tag without a data version reads as -1 and is rejected.
                if (NbtUtils.getDataVersion(tag, -1) != dataVersion
                        || !SerializableChunkData.getChunkStatusFromTag(tag).isOrAfter(ChunkStatus.FULL)) {
                    return Optional.empty();
                }
                return Optional.of(SerializableChunkData.parse(heights, containers, tag));
            } catch (RuntimeException error) {
                return Optional.empty();
            }
        }), worker);
    }

    LevelHeightAccessor heights() {
        return heights;
    }

    boolean openSky() {
        return openSky;
    }

    private Optional<ChunkColumns> parse(CompoundTag tag, long generation) {
        try {
            // Only chunks of the current data version that reached at least
            // FEATURES status are used.
            if (NbtUtils.getDataVersion(tag, -1) != dataVersion
                    || !SerializableChunkData.getChunkStatusFromTag(tag).isOrAfter(ChunkStatus.FEATURES)) {
                skipped.increment();
                return Optional.empty();
            }
            SerializableChunkData data = SerializableChunkData.parse(heights, containers, tag);
            return Optional.of(ChunkSnapshots.fromSaved(data, heights, openSky, colors, generation));
        } catch (RuntimeException error) {
            // Malformed chunks are counted and dropped, never rethrown.
            failed.increment();
            return Optional.empty();
        }
    }

    /**
     * Sums are point-in-time totals and may lag increments still running.
     */
    public long missing() { return missing.sum(); }
    public long skipped() { return skipped.sum(); }
    public long failed() { return failed.sum(); }
}
