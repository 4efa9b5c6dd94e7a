package dev.quanovan.net.client;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.ReceivedLooks;
import dev.quanovan.lod.store.StoredTile;
import dev.quanovan.lod.store.TileCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The on-disk cache of one server world. Tiles live in a {@link TileCache}; look definitions live
 * in an append-only {@code looks.dat}, each batch framed by its length and read back with
 * {@link LookCodec}.
 */
final class RemoteCache implements AutoCloseable {
    /** Size above which a server's cache drops its stalest worlds. */
    static final long MAX_BYTES = 2L << 30;

    /**
     * Written first in looks.dat, followed by the fingerprint. A file that starts with anything
     * else counts as damaged.
     */
    private static final long MAGIC = 5572732076619156273L;
    /**
     * Two longs, the magic then the fingerprint, 8 bytes each.
     */
    private static final int HEADER = 16;

    private final Path directory;
    private final FileChannel looksFile;
    private final TileCache tiles;
    private final ReceivedLooks looks;

    private RemoteCache(Path directory, FileChannel looksFile, TileCache tiles, ReceivedLooks looks) {
        this.directory = directory;
        this.looksFile = looksFile;
        this.tiles = tiles;
        this.looks = looks;
    }

    /**
     * Opens (creating if needed) the cache and replays {@code looks.dat} into {@code looks}. A
     * fingerprint mismatch or damaged file drops the tile cache too. A server total over
     * {@link #MAX_BYTES} removes the server's other world directories first, stalest first.
     */
    static RemoteCache open(Path root, String server, String worldId, long fingerprint,
                            String dimension, String version, ReceivedLooks looks,
                            Consumer<String> log) throws IOException {
        Path dir = root.resolve(safe(server)).resolve(safe(worldId));
        Files.createDirectories(dir);
        // Runs before this world's files are read. This world's directory is passed as the one to
        // keep, so it is never removed here.
        enforceCap(dir.getParent(), dir, log);

        Path looksPath = dir.resolve("looks.dat");
        boolean valid = false;
        // Where the last whole frame ends; a torn tail after it is cut before new frames follow.
        long whole = HEADER;
        if (Files.isRegularFile(looksPath)) {
            byte[] bytes = Files.readAllBytes(looksPath);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A short file, a wrong magic or a different fingerprint all skip replay and drop the
            // tiles.
            if (bytes.length >= HEADER && buffer.getLong() == MAGIC
                    && buffer.getLong() == fingerprint) {
                valid = true;
                try {
                    while (buffer.remaining() >= Integer.BYTES) {
                        int frame = buffer.getInt();
                        // A zero or negative length, or one longer than what is left, ends replay.
                        // The frames before it stay loaded.
                        if (frame <= 0 || frame > buffer.remaining()) {
                            break; // torn tail from an interrupted append: keep what was whole
                        }
                        LookCodec.read(bytes, buffer.position(), frame, looks);
                        buffer.position(buffer.position() + frame);
                        whole = buffer.position();
                    }
                } catch (RuntimeException damaged) {
                    valid = false;
                }
            }
            // Only reached when the file existed. A missing file gets a fresh header below without
            // any log line.
            if (!valid) {
                log.accept("LOD server cache " + dir + " is from other block or biome ids or "
                    + "damaged; clearing it");
                deleteTiles(dir);
            }
        }
        // The truncating rewrite leaves only the header, so no stale frames follow the new
        // fingerprint.
        if (!valid) {
            ByteBuffer fresh = ByteBuffer.allocate(HEADER).putLong(MAGIC).putLong(fingerprint);
            fresh.flip();
            FileChannel reset = FileChannel.open(looksPath, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            while (fresh.hasRemaining()) {
                reset.write(fresh);
            }
            reset.close();
        }
        // APPEND puts every batch after the frames already replayed.
        FileChannel appendable = FileChannel.open(looksPath,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        try {
            appendable.truncate(whole);
            TileCache cache = TileCache.open(dir.resolve("tiles").resolve(safe(dimension)), version,
                dimension, TileCache.Options.defaults()
                    .withErrorSink((msg, error) -> log.accept(msg + ": " + error)));
            return new RemoteCache(dir, appendable, cache, looks);
        } catch (IOException | RuntimeException error) {
            appendable.close();
            throw error;
        }
    }

    private static void deleteTiles(Path directory) throws IOException {
        Path tiles = directory.resolve("tiles");
        if (!Files.exists(tiles)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(tiles)) {
            // Reverse order visits children before their directory, since a directory must be
            // empty to delete.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        }
    }

    /** Removes whole sibling world directories until the server's total is within 2 GiB. */
    static void enforceCap(Path serverDirectory, Path keep, Consumer<String> log) {
        long size = size(serverDirectory);
        // MAX_BYTES is 2L << 30, which is 2,147,483,648 bytes.
        if (size <= MAX_BYTES) {
            return;
        }
        List<Path> worlds = new ArrayList<>();
        try (Stream<Path> list = Files.list(serverDirectory)) {
            list.filter(Files::isDirectory).filter(path -> !path.equals(keep)).forEach(worlds::add);
        } catch (IOException error) {
            return;
        }
        // Oldest modification first, deleted until the total fits.
        worlds.sort(Comparator.comparingLong(path -> {
            try {
                return Files.getLastModifiedTime(path).toMillis();
            } catch (IOException gone) {
                // A world whose time cannot be read sorts as oldest and goes first.
                return 0L;
            }
        }));
        for (Path world : worlds) {
            if (size <= MAX_BYTES) {
                break;
            }
            long removed = size(world);
            try (Stream<Path> walk = Files.walk(world)) {
                walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
            }
            // Subtracts the size measured before the walk, without measuring again.
            size -= removed;
            log.accept("LOD server cache over 2 GiB for " + serverDirectory.getFileName()
                + ": removed " + world);
        }
    }

    /**
     * Replaces characters unsafe in a file name with underscores, and prefixes an underscore to an
     * empty name, "." or "..", so the result always names an entry of its own folder.
     */
    static String safe(String name) {
        // Each disallowed character becomes one underscore. For example, "a b/c" becomes "a_b_c",
        // and "a:b" and "a/b" both become "a_b".
        String cleaned = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
            // Gives "_", "_." or "_..", so the name never points at the folder itself or its
            // parent.
            return "_" + cleaned;
        }
        return cleaned;
    }

    /** Appends one length-framed batch of look definitions to {@code looks.dat}. */
    synchronized void appendDefinitions(byte[] definitions) {
        // An empty batch is skipped, because a zero length frame would stop replay in open at that
        // point.
        if (definitions.length == 0) {
            return;
        }
        // The big-endian int length matches the getInt in open, which relies on it to detect a
        // torn tail.
        ByteBuffer frame = ByteBuffer.allocate(Integer.BYTES + definitions.length)
            .putInt(definitions.length).put(definitions);
        frame.flip();
        // The method is synchronized, so concurrent appends cannot interleave their bytes within
        // one frame.
        try {
            while (frame.hasRemaining()) {
                looksFile.write(frame);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** A cached tile's look and the hash under which it is cached. */
    record Cached(ColumnTile look, long hash) {}

    Optional<Cached> read(TileKey key) {
        Optional<StoredTile> stored = tiles.read(key);
        // Only tiles stored with exactly one hash are usable here.
        if (stored.isEmpty() || stored.get().parts().length != 1) {
            return Optional.empty();
        }
        return Optional.of(new Cached(stored.get().tile(), stored.get().parts()[0]));
    }

    void write(ColumnTile look, long hash) {
        tiles.write(look, false, new long[] { hash });
    }

    /** Total bytes under a directory; a missing one is empty. */
    static long size(Path directory) {
        if (!Files.isDirectory(directory)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(directory)) {
            return walk.filter(Files::isRegularFile).mapToLong(path -> {
                try {
                    return Files.size(path);
                } catch (IOException gone) {
                    return 0L;
                }
            }).sum();
        } catch (IOException error) {
            // A walk that fails reports 0, which keeps enforceCap from removing anything.
            return 0;
        }
    }

    Path directory() {
        return directory;
    }

    @Override
    public synchronized void close() {
        // The finally block closes looks.dat even when closing the tile cache throws.
        try {
            tiles.close();
        } finally {
            try {
                looksFile.close();
            } catch (IOException ignored) {
            }
        }
    }
}
