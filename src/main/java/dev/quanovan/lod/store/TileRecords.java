/*
 * Turns a ColumnTile with its stale flag and part signatures into one byte array, and turns that
 * array back into a StoredTile. encode fills a body whose size bodyLength derives from the layer
 * bits, deflates it, and puts a fixed header and the parts in front of it. decode reads the same
 * header through header(), inflates into a body of the length those bits imply, and reads the
 * arrays back. parts() uses header() alone. encode and decode must put and read the fields in the
 * same order, because nothing in the body marks where one array ends.
 */
package dev.quanovan.lod.store;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The binary record of a stored tile. The same bytes are written to the disk cache and sent from
 * server to client, so {@link #decode} trusts nothing in them: any malformed or truncated record
 * is an {@link IOException}.
 *
 * <p>Layout: a plain header (magic, stale byte, layer bits, source, minY, generation, parts), then
 * the column arrays deflated. The header stays plain so the stale flag can be rewritten in place
 * and the parts read without inflating the columns.
 */
public final class TileRecords {
    private static final int MAGIC = 0x4C4F4431; // "LOD1"
    /** Offset of the stale byte, 0 or 1. */
    static final int STALE_OFFSET = 4;
    /**
     * Header bytes: magic 4, stale 1, layers 1, source 1, minY 4, generation 8 and part count 4,
     * so 23 in all. The parts follow it at 8 bytes each.
     */
    private static final int HEADER = 4 + 1 + 1 + 1 + 4 + 8 + 4;
    /**
     * One bit per optional group of arrays. A tile with runs and tops has layers 1 | 4 = 5.
     */
    private static final int RUNS = 1;
    private static final int WALLS = 2;
    private static final int TOPS = 4;
    /**
     * Any other source byte is an ordinal into SOURCES, so header() rejects values at or past its
     * length.
     */
    private static final int NO_SOURCE = 0xFF;
    /** More parts than any producer writes (16 chunks and a marker), with room to spare. */
    private static final int MAX_PARTS = 4096;
    private static final int CELLS = ColumnTile.CELLS;
    /** Bytes per cell of each part of the body. */
    private static final int BASE_CELL = 2 + 2 + 4 + 4 + 1 + 1;
    private static final int RUNS_CELL = 2 + 2 + 4 + 1 + 1;
    private static final int WALLS_CELL = 4 + 4 + 1 + 1 + 4 + 1 + 1;
    private static final int TOPS_CELL = 4 + 1;
    private static final TileSource[] SOURCES = TileSource.values();

    private TileRecords() {
    }

    /**
     * An optional group that is null is left out of the body, and its bit stays clear so decode
     * skips it too.
     */
    public static byte[] encode(ColumnTile tile, boolean stale, long[] parts) {
        int layers = (tile.runs() != null ? RUNS : 0) | (tile.walls() != null ? WALLS : 0)
                | (tile.tops() != null ? TOPS : 0);
        // The puts below fill exactly bodyLength(layers) bytes, so body.array() is the whole body
        // with no unused tail.
        ByteBuffer body = ByteBuffer.allocate(bodyLength(layers));
        putShorts(body, tile.surfaceArray());
        putShorts(body, tile.waterArray());
        putInts(body, tile.surfaceColorArray());
        putInts(body, tile.waterColorArray());
        body.put(tile.materialArray()).put(tile.lightArray());
        ColumnTile.Runs runs = tile.runs();
        if (runs != null) {
            putShorts(body, runs.bottom());
            putShorts(body, runs.ground());
            putInts(body, runs.groundColor());
            body.put(runs.groundMaterial()).put(runs.groundLight());
        }
        ColumnTile.Walls walls = tile.walls();
        if (walls != null) {
            putInts(body, walls.sideColor());
            putInts(body, walls.subColor());
            body.put(walls.subMaterial()).put(walls.subDepth());
            putInts(body, walls.rockColor());
            body.put(walls.rockMaterial()).put(walls.rockDepth());
        }
        ColumnTile.Tops tops = tile.tops();
        if (tops != null) {
            putInts(body, tops.color());
            body.put(tops.material());
        }

        // Fastest level: most of a tile is runs of equal values, which even it packs well, and
        // workers encode on every store write.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        byte[] packed;
        try {
            deflater.setInput(body.array());
            deflater.finish();
            // The first guess is a quarter of the body plus 64 bytes. The loop doubles the array
            // whenever it is full, so a body that packs poorly still fits.
            packed = new byte[body.capacity() / 4 + 64];
            int length = 0;
            while (!deflater.finished()) {
                if (length == packed.length) packed = java.util.Arrays.copyOf(packed, packed.length * 2);
                length += deflater.deflate(packed, length, packed.length - length);
            }
            packed = java.util.Arrays.copyOf(packed, length);
        } finally {
            deflater.end();
        }

        // For example, 3 parts and 1000 packed bytes give 23 + 24 + 1000 = 1047 bytes.
        ByteBuffer record = ByteBuffer.allocate(HEADER + parts.length * Long.BYTES + packed.length);
        // header() reads these fields in this order; changing one side alone breaks every stored
        // record.
        record.putInt(MAGIC).put((byte) (stale ? 1 : 0)).put((byte) layers)
                .put((byte) (tile.source() == null ? NO_SOURCE : tile.source().ordinal()))
                .putInt(tile.minY()).putLong(tile.generation()).putInt(parts.length);
        for (long part : parts) record.putLong(part);
        record.put(packed);
        return record.array();
    }

    public static StoredTile decode(byte[] record, TileKey key) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(record);
        Header header = header(in);
        int layers = header.layers;
        // The body length follows from the layer bits alone, so inflated columns of any other
        // length are caught below.
        byte[] raw = new byte[bodyLength(layers)];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(record, in.position(), in.remaining());
            int length = 0;
            while (length < raw.length && !inflater.finished()) {
                int n = inflater.inflate(raw, length, raw.length - length);
                // Producing nothing while the inflater wants more input means the stream stopped
                // early. Without this check the loop would never end.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Tile record for " + key + " is truncated");
                }
                length += n;
            }
            // The columns must fill the body exactly and be the last thing in the record.
            if (length != raw.length || !inflater.finished() && inflater.inflate(new byte[1]) != 0
                    || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new IOException("Tile record for " + key + " has a body of the wrong length");
            }
        } catch (DataFormatException malformed) {
            throw new IOException("Tile record for " + key + " is damaged", malformed);
        } finally {
            inflater.end();
        }

        ByteBuffer body = ByteBuffer.wrap(raw);
        // The arrays are read in encode's put order.
        short[] surface = shorts(body);
        short[] water = shorts(body);
        int[] surfaceColor = ints(body);
        int[] waterColor = ints(body);
        byte[] material = bytes(body);
        byte[] light = bytes(body);
        // The constructor arguments follow the order in which encode put each group's arrays.
        ColumnTile.Runs runs = (layers & RUNS) == 0 ? null
                : new ColumnTile.Runs(shorts(body), shorts(body), ints(body), bytes(body), bytes(body));
        ColumnTile.Walls walls = (layers & WALLS) == 0 ? null
                : new ColumnTile.Walls(ints(body), ints(body), bytes(body), bytes(body), ints(body),
                        bytes(body), bytes(body));
        ColumnTile.Tops tops = (layers & TOPS) == 0 ? null : new ColumnTile.Tops(ints(body), bytes(body));
        ColumnTile tile = new ColumnTile(key, header.minY, surface, water, surfaceColor, waterColor, material,
                light, runs, walls, tops, header.source, header.generation);
        return new StoredTile(tile, header.stale, header.parts);
    }

    /** The parts in a record's header, without inflating its columns. */
    static long[] parts(byte[] record) throws IOException {
        return header(ByteBuffer.wrap(record)).parts;
    }

    private record Header(boolean stale, int layers, TileSource source, int minY, long generation,
            long[] parts) {}

    /**
     * Leaves the buffer just past the parts, which is where decode starts inflating.
     */
    private static Header header(ByteBuffer in) throws IOException {
        try {
            if (in.getInt() != MAGIC) throw new IOException("Not a tile record");
            // The read is signed, so only 0 and 1 pass: for any other value, stale >>> 1 is
            // non-zero, negative bytes included.
            int stale = in.get();
            int layers = in.get() & 0xFF;
            int source = in.get() & 0xFF;
            if (stale >>> 1 != 0 || (layers & ~(RUNS | WALLS | TOPS)) != 0
                    || source != NO_SOURCE && source >= SOURCES.length) {
                throw new IOException("Tile record header is damaged");
            }
            int minY = in.getInt();
            long generation = in.getLong();
            int count = in.getInt();
            // The count is compared with the bytes left before any array is allocated. For
            // example, 10 parts with only 40 bytes remaining is rejected.
            if (count < 0 || count > MAX_PARTS || count > in.remaining() / Long.BYTES) {
                throw new IOException("Tile record names " + count + " parts");
            }
            // A record with zero parts returns the shared NO_PARTS array.
            long[] parts = count == 0 ? StoredTile.NO_PARTS : new long[count];
            for (int i = 0; i < count; i++) parts[i] = in.getLong();
            return new Header(stale == 1, layers, source == NO_SOURCE ? null : SOURCES[source], minY,
                    generation, parts);
        } catch (BufferUnderflowException truncated) {
            throw new IOException("Tile record is truncated", truncated);
        }
    }

    /**
     * With walls only, a cell takes 14 + 16 = 30 bytes, so the body is 30 * CELLS bytes.
     */
    private static int bodyLength(int layers) {
        int perCell = BASE_CELL + ((layers & RUNS) != 0 ? RUNS_CELL : 0)
                + ((layers & WALLS) != 0 ? WALLS_CELL : 0) + ((layers & TOPS) != 0 ? TOPS_CELL : 0);
        return perCell * CELLS;
    }

    private static void putShorts(ByteBuffer out, short[] values) {
        // The view starts at the buffer's position but moves only its own position, so the buffer
        // is advanced by hand. Only the first CELLS values are written.
        out.asShortBuffer().put(values, 0, CELLS);
        out.position(out.position() + CELLS * Short.BYTES);
    }

    private static void putInts(ByteBuffer out, int[] values) {
        out.asIntBuffer().put(values, 0, CELLS);
        out.position(out.position() + CELLS * Integer.BYTES);
    }

    private static short[] shorts(ByteBuffer in) {
        short[] values = new short[CELLS];
        // The array holds exactly CELLS values, and the view's reads do not move the outer buffer,
        // so the next line advances it.
        in.asShortBuffer().get(values);
        in.position(in.position() + CELLS * Short.BYTES);
        return values;
    }

    private static int[] ints(ByteBuffer in) {
        int[] values = new int[CELLS];
        in.asIntBuffer().get(values);
        in.position(in.position() + CELLS * Integer.BYTES);
        return values;
    }

    private static byte[] bytes(ByteBuffer in) {
        byte[] values = new byte[CELLS];
        // The byte get moves the buffer itself, so no manual advance is needed here.
        in.get(values);
        return values;
    }
}
