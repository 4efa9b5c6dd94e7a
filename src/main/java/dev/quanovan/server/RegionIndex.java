/*
 * Answers whether chunks have saved data by reading only the 4096-byte table at the start of each
 * region file. A region file covers a 32×32-chunk grid, and its table becomes a 1024-bit presence
 * bitmap. present() keeps the cache, keyed by packed region coordinates. saved() tests one chunk,
 * and anySaved() walks every region that a tile's square of chunks overlaps. Both use the same
 * ConcurrentHashMap-backed cache.
 */
package dev.quanovan.server;

import dev.quanovan.lod.TileKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Presence-only knowledge of which chunks have saved data, read from region headers (4 KiB
 * of offsets per .mca file). Headers are re-checked at most every few seconds and only
 * re-read when the file's modification time changed.
 */
final class RegionIndex {
    /**
     * Within this window a cached bitmap, or a cached missing file, is returned without touching
     * the disk.
     */
    private static final long RECHECK_NANOS = 5_000_000_000L;
    private final Path directory;
    private final ConcurrentHashMap<Long, Entry> regions = new ConcurrentHashMap<>();

    RegionIndex(Path regionDirectory) {
        this.directory = regionDirectory;
    }

    /** True when any of the tile's chunks has saved data in a readable region. */
    boolean anySaved(TileKey key) {
        // A tile spans 4 << level chunks per side: level 0 is 4 chunks, level 2 is 16.
        int chunks = 4 << key.level();
        int minX = key.x() * chunks, minZ = key.z() * chunks;
        int maxX = minX + chunks - 1, maxZ = minZ + chunks - 1;
        for (int rz = minZ >> 5; rz <= maxZ >> 5; rz++) {
            for (int rx = minX >> 5; rx <= maxX >> 5; rx++) {
                long[] present = present(rx, rz);
                if (present == null) continue;
                // Each range is clipped to this region, and & 31 then gives the local offset, also
                // for negatives: tile x -1 at level 0 has minX -4 in region -1, so x0 is 28 and x1
                // is 31.
                int x0 = Math.max(minX, rx << 5) & 31, x1 = Math.min(maxX, (rx << 5) + 31) & 31;
                int z0 = Math.max(minZ, rz << 5) & 31, z1 = Math.min(maxZ, (rz << 5) + 31) & 31;
                for (int z = z0; z <= z1; z++)
                    for (int x = x0; x <= x1; x++) {
                        int index = x + z * 32;
                        // Bit i lives in word i >> 6 at position i & 63, so index 70 is word 1,
                        // bit 6.
                        if ((present[index >> 6] & (1L << (index & 63))) != 0L) return true;
                    }
            }
        }
        return false;
    }

    boolean saved(int chunkX, int chunkZ) {
        long[] present = present(chunkX >> 5, chunkZ >> 5);
        if (present == null) return false;
        int index = (chunkX & 31) + (chunkZ & 31) * 32;
        return (present[index >> 6] & (1L << (index & 63))) != 0L;
    }

    private long[] present(int regionX, int regionZ) {
        // Masking regionZ stops its sign extension from overwriting regionX in the upper 32 bits.
        long id = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        long now = System.nanoTime();
        Entry entry = regions.get(id);
        if (entry != null && now - entry.checkedNanos < RECHECK_NANOS) return entry.present();
        Path file = directory.resolve("r." + regionX + "." + regionZ + ".mca");
        long modified;
        try {
            modified = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException missing) {
            // A missing file is cached as absent too, so it is looked for again only after the
            // recheck window.
            regions.put(id, new Entry(now, 0L, null));
            return null;
        }
        // With an unchanged timestamp the old bitmap is kept and only the recheck window restarts.
        if (entry != null && entry.modified == modified) {
            regions.put(id, new Entry(now, modified, entry.present));
            return entry.present;
        }
        long[] present = null;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer table = ByteBuffer.allocate(4096);
            // read may return fewer bytes than asked, so this loops until the table is full or the
            // file ends.
            while (table.hasRemaining() && channel.read(table) > 0) {
            }
            if (!table.hasRemaining()) {
                table.flip();
                present = new long[16];
                // Each of the 1024 four-byte entries belongs to one chunk, and a nonzero entry
                // marks it as saved; a file shorter than 4096 bytes leaves present null.
                for (int i = 0; i < 1024; i++)
                    if (table.getInt(i * 4) != 0) present[i >> 6] |= 1L << (i & 63);
            }
        } catch (IOException unreadable) {
            // An unreadable header counts as having no saved chunks.
            present = null;
        }
        regions.put(id, new Entry(now, modified, present));
        return present;
    }

    private record Entry(long checkedNanos, long modified, long[] present) {
    }
}
