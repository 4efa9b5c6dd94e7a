package dev.quanovan.server;

import dev.quanovan.lod.color.LookCodec;
import dev.quanovan.lod.color.LookImport;
import dev.quanovan.lod.color.LookTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The look table a world's cached tiles index, persisted across restarts so its numbering stays
 * stable.
 *
 * The file is an append-only log: a fixed header carrying the magic, the format, the registry
 * fingerprint and this file's <em>epoch</em>, then one length-prefixed {@link LookCodec} record
 * per append, so recovery is a straight replay. A torn tail record (length running past the end
 * of the file) stops the replay and is cut off.
 *
 * The epoch is a random id minted whenever the file is created, and the tile cache lives in a
 * sibling {@code tiles-<epoch>} directory. Tiles written under any other epoch are never read
 * against this table; their directories are deleted in the background at open.
 *
 * A header for other block or biome ids, or a file that cannot be replayed, is replaced by a
 * fresh empty table under a new epoch, dropping the old tile cache.
 */
public final class LookStore implements AutoCloseable {
    static final String FILE = "looks.dat";

    private static final long MAGIC = 5572725492434031409L;
    private static final int FORMAT = 1;
    private static final int HEADER = 8 + 4 + 8 + 8; // magic, format, fingerprint, epoch

    /** The table's capacity. */
    static final int CAPACITY = 1 << 22;

    private final Path directory;
    private final LookTable table;
    private final long epoch;
    private final FileChannel channel;

    /** Handles below this are on disk. */
    private int persisted;

    private LookStore(Path directory, LookTable table, long epoch, FileChannel channel) {
        this.directory = directory;
        this.table = table;
        this.epoch = epoch;
        this.channel = channel;
        this.persisted = table.size(); // a resumed table is purely on disk; a fresh one is empty
    }

    /** Open (or create) the store under a world's cache directory, replaying any prior session.
     * A fingerprint mismatch or a corrupt file is replaced by a fresh table under a new epoch,
     * so its tile directory goes to background deletion. */
    public static LookStore open(Path worldDirectory, long fingerprint, Consumer<String> log)
            throws IOException {
        Files.createDirectories(worldDirectory);
        Path file = worldDirectory.resolve(FILE);
        LookTable table = new LookTable(CAPACITY);
        // Zero means no usable epoch. It stays zero when no file exists or when replay throws, and
        // a minted epoch is never zero.
        long epoch = 0;
        if (Files.isRegularFile(file)) {
            try {
                epoch = replay(file, fingerprint, table);
            } catch (IOException | RuntimeException e) {
                log.accept("LOD look table " + file + " unusable (" + e.getMessage()
                        + "); cached LOD tiles are dropped");
                // The failed replay may have half-filled the table, so it is replaced by an empty
                // one.
                table = new LookTable(CAPACITY);
            }
        }
        if (epoch == 0) {
            // First creation or a replaced file: mint a fresh epoch and write the empty file the
            // appends will join. Staged and renamed, so a crash mid-write never leaves a file
            // without its header.
            epoch = new SecureRandom().nextLong() & Long.MAX_VALUE | 1;
            // The epoch just minted is (random & Long.MAX_VALUE) | 1, which is non-negative and
            // odd, so never the zero that means unset.
            ByteBuffer header = ByteBuffer.allocate(HEADER)
                    .putLong(MAGIC).putInt(FORMAT).putLong(fingerprint).putLong(epoch).flip();
            // Staged in the same directory, so the move is a rename within one directory.
            Path temporary = file.resolveSibling(FILE + ".tmp");
            try (FileChannel out = FileChannel.open(temporary, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                while (header.hasRemaining()) out.write(header);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        // APPEND makes every write land at the current end of the file, after the header and any
        // replayed records.
        FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        LookStore store = new LookStore(worldDirectory, table, epoch, channel);
        // Runs after the epoch is fixed, because tilesDirectory() names the directory to keep.
        store.deleteOtherEpochs(log);
        return store;
    }

    /** Rebuild the table from the file's records, cut off a torn tail and return its epoch. Throws
     * when the file is not a look table, was written for another fingerprint, or a replayed look
     * does not get its original handle back. */
    private static long replay(Path file, long fingerprint, LookTable table) throws IOException {
        byte[] data = Files.readAllBytes(file);
        ByteBuffer in = ByteBuffer.wrap(data);
        // The length test comes first, so a short file is reported as not a look table rather than
        // underflowing the buffer.
        if (data.length < HEADER || in.getLong() != MAGIC || in.getInt() != FORMAT) {
            throw new IOException("not a look table");
        }
        if (in.getLong() != fingerprint) {
            throw new IOException("written for other block or biome ids");
        }
        long epoch = in.getLong();
        LookImport replayed = LookImport.intoWith(table, translate -> {
            while (in.remaining() >= 4) {
                int length = in.getInt();
                // A zero or negative length also ends the replay; records read before it stay in
                // the table. The position goes back to the end of the last whole record.
                if (length <= 0 || length > in.remaining()) {
                    in.position(in.position() - 4);
                    break; // torn tail
                }
                LookCodec.read(data, in.position(), length, translate);
                in.position(in.position() + length);
            }
        });
        // The torn tail is cut, so the next append starts where the whole records end.
        if (in.position() < data.length) {
            try (FileChannel out = FileChannel.open(file, StandardOpenOption.WRITE)) {
                out.truncate(in.position());
            }
        }
        // Physical handles must survive a reopen — the tile payloads on disk index them.
        for (int handle = 1; handle < table.size(); handle++) {
            // Checked for every handle from 1 up to the table's size.
            if (replayed.map(handle) != handle) {
                throw new IOException("look " + handle + " did not come back as itself");
            }
        }
        return epoch;
    }

    /** Delete, each on its own virtual thread, every sibling tile directory this epoch does not
     * own. A failed listing is logged. */
    private void deleteOtherEpochs(Consumer<String> log) {
        String keep = tilesDirectory().getFileName().toString();
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                // Only directories named tiles-* other than this epoch's are touched; files and
                // other names are left alone.
                if (!name.startsWith("tiles-") || name.equals(keep) || !Files.isDirectory(entry)) {
                    continue;
                }
                // On its own thread, so open() does not wait for the deletion.
                Thread.ofVirtual().name("macos_voxel old LOD tiles").start(() -> deleteTree(entry, log));
            }
        } catch (IOException e) {
            log.accept("LOD cache directory " + directory + " could not be listed: " + e);
        }
    }

    private static void deleteTree(Path root, Consumer<String> log) {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // Best effort; a later open tries again.
                }
            });
        } catch (IOException e) {
            log.accept("Old LOD tiles " + root + " could not be deleted: " + e);
        }
    }

    public LookTable table() {
        return table;
    }

    /** The tile cache directory of this table's epoch. */
    public Path tilesDirectory() {
        // toHexDigits(long) gives 16 lowercase digits; epoch 1 names tiles-0000000000000001.
        return directory.resolve("tiles-" + HexFormat.of().toHexDigits(epoch));
    }

    /**
     * Make {@code handle} durable: when it is not yet on disk, append every unpersisted entry up
     * to the table's current size as <em>one</em> record, so a tile naming it is never written
     * before its looks.
     */
    public synchronized void persistUpTo(int handle) {
        // Handles below persisted are already on disk, so nothing is written.
        if (handle < persisted) return;
        int to = table.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The record covers the whole unpersisted range, not just up to handle, so the file always
        // holds an unbroken prefix of the table.
        LookCodec.writeRange(table, persisted, to, bytes);
        ByteBuffer out = ByteBuffer.allocate(4 + bytes.size())
                .putInt(bytes.size()).put(bytes.toByteArray()).flip();
        try {
            while (out.hasRemaining()) channel.write(out);
            // Advanced only after the whole record is written; a failed append leaves it unchanged
            // and throws.
            persisted = to;
        } catch (IOException e) {
            throw new UncheckedIOException("LOD look table append failed", e);
        }
    }

    public synchronized int persisted() {
        return persisted;
    }

    /** Append whatever is not yet on disk, then close the file. */
    @Override
    public synchronized void close() {
        try {
            // size - 1 is the last handle, so this appends the whole remainder.
            if (table.size() > persisted) persistUpTo(table.size() - 1);
        } finally {
            try {
                // Closed even when the final append throws; a failure to close is ignored.
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }
}
