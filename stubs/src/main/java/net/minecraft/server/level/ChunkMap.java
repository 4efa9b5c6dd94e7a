// Stand-in for the game's chunk storage of a server level: chunk tags saved into region files under the
// dimension's folder (region/), read and written in order on one IO thread.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

public class ChunkMap implements AutoCloseable {
    private final ServerLevel level;
    private final RegionFileStorage regions;
    private final ExecutorService io;

    public ChunkMap(ServerLevel level, Path dimensionFolder) {
        this.level = level;
        this.regions = new RegionFileStorage(dimensionFolder.resolve("region"));
        this.io = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon()
                .name("chunk-io " + level.dimension().identifier()).factory());
    }

    /** The saved tag of a chunk, or empty when none is saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Optional.ofNullable(regions.read(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, io);
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) {
        return CompletableFuture.runAsync(() -> {
            try {
                regions.write(pos, tag);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, io);
    }

    /** Saves a chunk: its data is copied now and written on the IO thread. */
    public CompletableFuture<Void> save(ChunkAccess chunk) {
        return write(chunk.getPos(), SerializableChunkData.copyOf(level, chunk).write());
    }

    @Override
    public void close() throws IOException {
        io.shutdown();
        try {
            io.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        regions.close();
    }
}
