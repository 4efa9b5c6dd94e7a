/*
 * Loads saved chunks from a world's region folder into a sink, nearest to a center chunk first.
 * start runs a virtual driver thread that lists region files and builds the chunk coordinates
 * between the inner and outer radius, sorted by distance. It then issues one read per chunk on a
 * two-thread parser pool, with a semaphore holding at most 16 reads in flight. Each finished read
 * offers any chunk it found to the sink and returns its permit. Counters let other threads follow
 * progress, and close stops the driver and the pool.
 */
package dev.quanovan.client;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.source.SavedChunkSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class SavedChunkImporter implements AutoCloseable
{
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final int IN_FLIGHT = 16;

    private final SavedChunkSource source;
    private final Path regionDirectory;
    private final ExactChunks sink;
    private final int centerX;
    private final int centerZ;
    private final int innerRadiusChunks;
    private final int radiusChunks;
    private final ExecutorService parsers = Executors.newFixedThreadPool(
        2,
        Thread.ofPlatform().name("macos_voxel saved-chunk parser ", 0).daemon().factory()
    );
    /**
     * One permit per outstanding read: the driver takes one before each read, and the completion
     * handler gives it back whatever the outcome.
     */
    private final Semaphore slots = new Semaphore(IN_FLIGHT);
    private final AtomicLong requested = new AtomicLong();
    private final AtomicLong found = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private volatile boolean closed;
    private volatile long totalCandidates;
    /**
     * Stays zero until every read has completed; finished tests it.
     */
    private volatile long finishedNanos;
    private final long startNanos = System.nanoTime();
    private Thread driver;

    SavedChunkImporter(SavedChunkSource source, Path regionDirectory, ExactChunks sink,
                           int centerChunkX, int centerChunkZ, int innerRadiusChunks, int radiusChunks)
    {
        this.source = source;
        this.regionDirectory = regionDirectory;
        this.sink = sink;
        this.centerX = centerChunkX;
        this.centerZ = centerChunkZ;
        this.innerRadiusChunks = innerRadiusChunks;
        this.radiusChunks = radiusChunks;
    }

    void start()
    {
        this.driver = Thread.ofVirtual().name("macos_voxel saved-chunk import").start(this::run);
    }

    private void run()
    {
        try
        {
            long[] candidates = this.collectCandidates();
            this.totalCandidates = candidates.length;
            for (long packed : candidates)
            {
                if (this.closed)
                {
                    return;
                }
                this.slots.acquire();
                // Catches a close that happened while the driver was waiting for a permit.
                if (this.closed)
                {
                    return;
                }
                // Reverses the packing done in collectCandidates: x from the high 32 bits, z from
                // the low 32.
                int x = (int)(packed >> 32);
                int z = (int)packed;
                this.requested.incrementAndGet();
                this.source.read(x, z, 0L, this.parsers)
                    .whenComplete((result, failure) -> {
                        try
                        {
                            // Failed reads, empty results and results arriving after close are
                            // counted as completed but not offered.
                            if (failure == null && result.isPresent() && !this.closed)
                            {
                                this.sink.offer(result.get(), false);
                                this.found.incrementAndGet();
                            }
                        }
                        finally
                        {
                            this.completed.incrementAndGet();
                            this.slots.release();
                        }
                    });
            }
            // Wait for the final reads to return their permits before calling the import finished.
            this.slots.acquire(IN_FLIGHT);
            this.finishedNanos = System.nanoTime();
            VoxelClient.LOGGER.info(
                "Saved-chunk import finished: {} of {} candidate chunks found in {} ms",
                this.found.get(), this.totalCandidates, (this.finishedNanos - this.startNanos) / 1_000_000L
            );
        }
        catch (InterruptedException ignored)
        {
            // Interruption, as sent by close, ends the import without setting finishedNanos, so
            // finished stays false.
            Thread.currentThread().interrupt();
        }
        catch (IOException | RuntimeException error)
        {
            // Listing failures and runtime errors also leave finished false.
            VoxelClient.LOGGER.warn("Saved-chunk import stopped: {}", error.toString());
        }
    }

    private long[] collectCandidates() throws IOException
    {
        if (!Files.isDirectory(this.regionDirectory))
        {
            return new long[0];
        }
        List<long[]> regions = new ArrayList<>();
        try (Stream<Path> files = Files.list(this.regionDirectory))
        {
            for (Path file : (Iterable<Path>)files::iterator)
            {
                Matcher match = REGION.matcher(file.getFileName().toString());
                // A region file no larger than its 8 KiB header holds no chunk data and is
                // skipped.
                if (match.matches() && Files.size(file) > 8192L)
                {
                    regions.add(new long[]{Integer.parseInt(match.group(1)), Integer.parseInt(match.group(2))});
                }
            }
        }
        // Squared distances are kept in long so that large radii and far coordinates cannot
        // overflow int.
        long radiusSquared = (long)this.radiusChunks * this.radiusChunks;
        long innerSquared = (long)this.innerRadiusChunks * this.innerRadiusChunks;
        List<long[]> chunks = new ArrayList<>();
        for (long[] region : regions)
        {
            for (int dz = 0; dz < 32; dz++)
            {
                for (int dx = 0; dx < 32; dx++)
                {
                    long x = region[0] * 32L + dx;
                    long z = region[1] * 32L + dz;
                    long distance = (x - this.centerX) * (x - this.centerX) + (z - this.centerZ) * (z - this.centerZ);
                    // An inner radius of 0 disables the hole; otherwise chunks at or inside it are
                    // left out, so inner 8 keeps only squared distances above 64.
                    if (distance <= radiusSquared && (this.innerRadiusChunks == 0 || distance > innerSquared))
                    {
                        chunks.add(new long[]{distance, x, z});
                    }
                }
            }
        }
        // Sorting on squared distance puts the nearest chunks first, so they are read first.
        chunks.sort((a, b) -> Long.compare(a[0], b[0]));
        long[] packed = new long[chunks.size()];
        for (int i = 0; i < packed.length; i++)
        {
            // Masking z keeps a negative z from sign-extending over x; x -1 and z -2 pack to high
            // word -1 and low word -2.
            packed[i] = (chunks.get(i)[1] << 32) | (chunks.get(i)[2] & 0xFFFF_FFFFL);
        }
        return packed;
    }

    long requested()
    {
        return this.requested.get();
    }

    long found()
    {
        return this.found.get();
    }

    long candidates()
    {
        return this.totalCandidates;
    }

    boolean finished()
    {
        return this.finishedNanos != 0L;
    }

    @Override
    public void close()
    {
        // The flag stops the driver and drops late results; the interrupt frees a driver blocked
        // in acquire.
        this.closed = true;
        if (this.driver != null)
        {
            this.driver.interrupt();
        }
        this.parsers.shutdownNow();
        try
        {
            // Waits at most 2 s for the parser threads to stop.
            this.parsers.awaitTermination(2L, TimeUnit.SECONDS);
        }
        catch (InterruptedException ignored)
        {
            Thread.currentThread().interrupt();
        }
    }
}
