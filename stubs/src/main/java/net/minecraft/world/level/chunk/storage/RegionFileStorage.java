// Stand-in for the game's region files: saved chunk tags, 32x32 chunks per file r.<x>.<z>.mca in one folder.
// A file starts with one 4096-byte sector of 1024 entries (sector offset << 8 | sector count, 0 = absent,
// chunk index x + 32 * z); each chunk is an int byte length, a compression byte (2 = zlib) and its deflated
// tag, in whole sectors. A rewritten chunk reuses its sectors when it fits, else moves to the end.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public final class RegionFileStorage implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final byte ZLIB = 2;

    private final Path folder;
    /**
     * Every region file opened stays open until close; the game keeps a bounded cache of open
     * region files and closes the least recently used ones.
     */
    private final Map<Long, RandomAccessFile> open = new HashMap<>();

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    public Path folder() {
        return folder;
    }

    /** The saved tag of a chunk, or null when none is saved. */
    public synchronized CompoundTag read(ChunkPos pos) throws IOException {
        RandomAccessFile file = file(pos, false);
        if (file == null) {
            return null;
        }
        int entry = entry(file, pos);
        if (entry == 0) {
            return null;
        }
        file.seek((long) (entry >>> 8) * SECTOR);
        int length = file.readInt();
        if (length < 1 || length > (entry & 0xFF) * SECTOR - 4) {
            throw new IOException("Bad length " + length + " for chunk " + pos);
        }
        byte compression = file.readByte();
        // Only zlib is read here; the game also reads gzip, uncompressed and LZ4 chunks.
        if (compression != ZLIB) {
            throw new IOException("Unknown compression " + compression + " for chunk " + pos);
        }
        byte[] packed = new byte[length - 1];
        file.readFully(packed);
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(packed))) {
            return NbtIo.read(new DataInputStream(in));
        }
    }

    public synchronized void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            NbtIo.write(tag, out);
        }
        int length = bytes.size() + 1;
        int sectors = (length + 4 + SECTOR - 1) / SECTOR;
        // Throws for a chunk over 255 sectors, where the game saves such a chunk to a separate
        // .mcc file beside the region.
        if (sectors > 0xFF) {
            throw new IOException("Chunk " + pos + " too large to save: " + length + " bytes");
        }
        RandomAccessFile file = file(pos, true);
        int entry = entry(file, pos);
        // Data may start at sector 1, while the game's region files keep a second 4096-byte header
        // sector of timestamps, so their data starts at sector 2; the game also tracks freed
        // sectors and can place a chunk in any free run, not only at the end.
        long offset = entry != 0 && (entry & 0xFF) >= sectors ? entry >>> 8 : Math.max(1, (file.length() + SECTOR - 1) / SECTOR);
        file.seek(offset * SECTOR);
        file.writeInt(length);
        file.writeByte(ZLIB);
        file.write(bytes.toByteArray());
        long end = (offset + sectors) * SECTOR;
        if (file.length() < end) {
            file.setLength(end);
        }
        file.seek(4L * index(pos));
        file.writeInt((int) offset << 8 | sectors);
    }

    private static int index(ChunkPos pos) {
        return (pos.x() & 31) + 32 * (pos.z() & 31);
    }

    private static int entry(RandomAccessFile file, ChunkPos pos) throws IOException {
        if (file.length() < SECTOR) {
            return 0;
        }
        file.seek(4L * index(pos));
        return file.readInt();
    }

    private RandomAccessFile file(ChunkPos pos, boolean create) throws IOException {
        int regionX = pos.x() >> 5;
        int regionZ = pos.z() >> 5;
        long key = (long) regionX << 32 | regionZ & 0xFFFFFFFFL;
        RandomAccessFile file = open.get(key);
        if (file != null) {
            return file;
        }
        Path path = folder.resolve("r." + regionX + "." + regionZ + ".mca");
        if (!Files.exists(path)) {
            if (!create) {
                return null;
            }
            Files.createDirectories(folder);
        }
        file = new RandomAccessFile(path.toFile(), "rw");
        if (file.length() < SECTOR) {
            file.setLength(SECTOR);
        }
        open.put(key, file);
        return file;
    }

    @Override
    public synchronized void close() throws IOException {
        for (RandomAccessFile file : open.values()) {
            file.close();
        }
        open.clear();
    }
}
