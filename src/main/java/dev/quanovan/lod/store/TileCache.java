package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * The tile cache of one world and dimension on disk: one {@link TileRecords} file per tile, under
 * a folder per level.
 *
 * <p>Writes, stale marks and deletes are queued and applied by one writer thread; until then a read
 * sees the queued change, so the store reads as if every call had completed. The queue is bounded
 * in bytes through {@link #awaitWriteCapacity}. A cache written for another game version or
 * dimension is cleared on open, since its tiles were built by other terrain rules.
 */
public final class TileCache implements TileStore {
    /** Queued record bytes above which {@link #awaitWriteCapacity} waits. */
    private static final long MAX_PENDING_BYTES = 64L << 20;
    private static final String VERSION_FILE = "version";
    private static final int FORMAT = 1;

    /** What the cache does with its failures; nothing by default. */
    public static final class Options {
        private static final Options DEFAULTS = new Options((message, error) -> { });
        private final BiConsumer<String, Throwable> errorSink;

        private Options(BiConsumer<String, Throwable> errorSink) {
            this.errorSink = errorSink;
        }

        public static Options defaults() {
            return DEFAULTS;
        }

        public Options withErrorSink(BiConsumer<String, Throwable> errorSink) {
            return new Options(java.util.Objects.requireNonNull(errorSink));
        }
    }

    /** A queued change: a whole record to write, or a stale mark or delete when record is null. */
    private record Pending(byte[] record, boolean delete) {
        long bytes() {
            return record == null ? 0 : record.length;
        }
    }

    private static final Pending MARK_STALE = new Pending(null, false);
    private static final Pending DELETE = new Pending(null, true);

    private final Path directory;
    private final BiConsumer<String, Throwable> errorSink;
    private final ConcurrentHashMap<TileKey, Pending> pending = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<TileKey> queue = new LinkedBlockingQueue<>();
    private final AtomicLong pendingBytes = new AtomicLong();
    /** Waited on by flush and awaitWriteCapacity; notified whenever a change is applied. */
    private final Object progress = new Object();
    private final Thread writer;
    private volatile boolean closed;
    private final LongAdder reads = new LongAdder();
    private final LongAdder hits = new LongAdder();
    private final LongAdder writes = new LongAdder();
    private final LongAdder bytesWritten = new LongAdder();
    private final LongAdder errors = new LongAdder();

    private TileCache(Path directory, Options options) {
        this.directory = directory;
        this.errorSink = options.errorSink;
        this.writer = new Thread(this::writeLoop, "macos_voxel lod cache writer");
        writer.setDaemon(true);
    }

    /** Opens the cache in {@code dir}, creating it, or clearing it when it was written for another game version. */
    public static TileCache open(Path dir, String gameVersion, String dimension, Options options)
            throws IOException {
        Files.createDirectories(dir);
        Path versionFile = dir.resolve(VERSION_FILE);
        String version = "tiles " + FORMAT + "\n" + gameVersion + "\n" + dimension + "\n";
        String found = Files.isRegularFile(versionFile)
                ? Files.readString(versionFile, StandardCharsets.UTF_8) : null;
        if (!version.equals(found)) {
            if (found != null) {
                options.errorSink.accept("LOD cache " + dir + " was written for "
                        + found.strip().replace('\n', ' ') + "; clearing it", null);
            }
            clearLevels(dir);
            Files.writeString(versionFile, version, StandardCharsets.UTF_8);
        }
        TileCache cache = new TileCache(dir, options);
        cache.writer.start();
        return cache;
    }

    /** The cache folder of a singleplayer world's dimension; its parent holds all of the world's dimensions. */
    public static Path directoryFor(Path gameDir, String worldName, String dimension) {
        return gameDir.resolve("macos-voxel").resolve("cache").resolve(safe(worldName)).resolve(safe(dimension));
    }

    public Path directory() {
        return directory;
    }

    @Override
    public Optional<StoredTile> read(TileKey key) {
        reads.increment();
        Pending change = pending.get(key);
        byte[] record;
        if (change != null && change.record != null) {
            record = change.record;
        } else if (change != null && change.delete) {
            return Optional.empty();
        } else {
            record = readFile(key);
            if (record == null) return Optional.empty();
        }
        try {
            StoredTile stored = TileRecords.decode(record, key);
            hits.increment();
            // A mark still queued applies to the file read under it.
            return Optional.of(change == MARK_STALE ? new StoredTile(stored.tile(), true, stored.parts()) : stored);
        } catch (IOException damaged) {
            dropDamaged(key, damaged);
            return Optional.empty();
        }
    }

    @Override
    public Optional<long[]> readParts(TileKey key) {
        Pending change = pending.get(key);
        byte[] record = change != null && change.record != null ? change.record
                : change != null && change.delete ? null : readFile(key);
        if (record == null) return Optional.empty();
        try {
            return Optional.of(TileRecords.parts(record));
        } catch (IOException damaged) {
            dropDamaged(key, damaged);
            return Optional.empty();
        }
    }

    @Override
    public void write(ColumnTile tile, boolean stale, long[] parts) {
        if (closed) return;
        enqueue(tile.key(), new Pending(TileRecords.encode(tile, stale, parts), false));
        writes.increment();
    }

    @Override
    public void markStale(TileKey key) {
        if (closed) return;
        pending.compute(key, (k, old) -> {
            if (old == null) return MARK_STALE;
            if (old.record == null) return old;
            // The queued record is copied, not changed: the writer may be writing it right now.
            byte[] record = old.record.clone();
            record[TileRecords.STALE_OFFSET] = 1;
            return new Pending(record, false);
        });
        queue.add(key);
    }

    @Override
    public void delete(TileKey key) {
        if (closed) return;
        enqueue(key, DELETE);
    }

    private void enqueue(TileKey key, Pending change) {
        pendingBytes.addAndGet(change.bytes());
        Pending replaced = pending.put(key, change);
        if (replaced != null) pendingBytes.addAndGet(-replaced.bytes());
        queue.add(key);
    }

    @Override
    public void awaitWriteCapacity() {
        synchronized (progress) {
            while (pendingBytes.get() > MAX_PENDING_BYTES && !closed) {
                if (!waitForProgress()) return;
            }
        }
    }

    @Override
    public void flush() {
        synchronized (progress) {
            while (!pending.isEmpty() && writer.isAlive()) {
                if (!waitForProgress()) return;
            }
        }
    }

    /** Waits a little for the writer; false when interrupted (the interrupt is kept). */
    private boolean waitForProgress() {
        try {
            progress.wait(100);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        // The writer applies what is queued before it stops.
        closed = true;
        boolean interrupted = false;
        while (writer.isAlive()) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public String statsLine() {
        return String.format(Locale.ROOT,
                "cache reads=%d hits=%d writes=%d (%.1f MiB) pending=%d (%.1f MiB) errors=%d",
                reads.sum(), hits.sum(), writes.sum(), bytesWritten.sum() / 1_048_576.0, pending.size(),
                pendingBytes.get() / 1_048_576.0, errors.sum());
    }

    private void writeLoop() {
        while (true) {
            TileKey key;
            try {
                key = queue.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                continue;
            }
            if (key == null) {
                if (closed && queue.isEmpty()) return;
                continue;
            }
            Pending change = pending.get(key);
            // Null when an earlier turn of the same key already applied its latest change.
            if (change == null) continue;
            try {
                apply(key, change);
            } catch (IOException | RuntimeException error) {
                errors.increment();
                errorSink.accept("LOD cache could not store " + key + " in " + directory, error);
            }
            // Removed only after the file is in place, so a read sees the change or its result. A
            // newer change that replaced it meanwhile stays queued.
            if (pending.remove(key, change)) pendingBytes.addAndGet(-change.bytes());
            synchronized (progress) {
                progress.notifyAll();
            }
        }
    }

    private void apply(TileKey key, Pending change) throws IOException {
        Path file = fileOf(key);
        if (change.delete) {
            Files.deleteIfExists(file);
        } else if (change.record == null) {
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                channel.write(ByteBuffer.wrap(new byte[] { 1 }), TileRecords.STALE_OFFSET);
            } catch (NoSuchFileException absent) {
                // Nothing stored to mark.
            }
        } else {
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a reader never sees half a record.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(temporary, change.record);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            bytesWritten.add(change.record.length);
        }
    }

    private byte[] readFile(TileKey key) {
        try {
            return Files.readAllBytes(fileOf(key));
        } catch (NoSuchFileException absent) {
            return null;
        } catch (IOException error) {
            errors.increment();
            errorSink.accept("LOD cache could not read " + key + " in " + directory, error);
            return null;
        }
    }

    /** A record that does not decode is reported and deleted, so it is built again. */
    private void dropDamaged(TileKey key, IOException damage) {
        errors.increment();
        errorSink.accept("LOD cache tile " + key + " in " + directory + " is damaged; dropping it", damage);
        // Only when nothing newer is queued for the key.
        if (!closed && pending.putIfAbsent(key, DELETE) == null) queue.add(key);
    }

    private Path fileOf(TileKey key) {
        return directory.resolve("L" + key.level()).resolve(key.x() + "." + key.z() + ".tile");
    }

    private static void clearLevels(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            for (Path level : (Iterable<Path>) entries::iterator) {
                if (!Files.isDirectory(level) || !level.getFileName().toString().startsWith("L")) continue;
                try (Stream<Path> walk = Files.walk(level)) {
                    // Children before their folder, which must be empty to go.
                    for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        }
    }

    /** A name usable as one folder: unsafe characters become underscores, and "." or ".." get one in front. */
    private static String safe(String name) {
        String cleaned = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..") ? "_" + cleaned : cleaned;
    }
}
