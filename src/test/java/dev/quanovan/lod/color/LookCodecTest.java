package dev.quanovan.lod.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class LookCodecTest {
    private static final TestBases BASES = new TestBases();

    /// Base looks, a mean, a vine tint over a positional look, a shade of that, and one look apart.
    private static int[] looks(LookTable table) {
        LookSpaces.Space space = new LookSpaces(table).forLevel(0);
        int a = space.base(0, 1), b = space.base(4, 0), p = space.base(TestBases.POSITIONAL, 2);
        ColorSpace.Mean mean = space.mean();
        mean.add(a);
        mean.add(b);
        int m = mean.opaqueMean();
        int v = space.vineTint(m, new int[] {p}, new float[] {0.5f}, 1, 2);
        int s = space.shade(v, 0.6f);
        int apart = space.lerp(space.base(2, 0), b, 0.25f);
        return new int[] {a, b, p, m, v, s, apart};
    }

    @Test
    void aClosureReadBackResolvesTheSameAndIsSentOnce() {
        LookTable table = new LookTable(1 << 10);
        int[] h = looks(table);
        int s = h[5], apart = h[6];
        LookCodec.KnownHandles known = new LookCodec.KnownHandles();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LookCodec.writeClosure(table, new int[] {s, 0, s, apart}, 3, known, out);
        // The shade and the five looks under it; the last root is beyond the count.
        assertEquals(6, known.size());

        ReceivedLooks received = new ReceivedLooks(1 << 10);
        LookCodec.read(out.toByteArray(), 0, out.size(), received);
        assertEquals(6, received.size());
        assertFalse(received.defined(apart));
        LookResolver sent = new LookResolver(received, BASES), local = new LookResolver(table, BASES);
        for (int i = 0; i < 6; i++) {
            assertTrue(received.defined(h[i]));
            for (int x = -3; x < 40; x += 7) {
                assertEquals(local.resolve(h[i], x, 5), sent.resolve(h[i], x, 5));
            }
        }
        assertTrue(sent.positional(s));

        // Nothing already sent is sent again; a new root brings only what is new.
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        LookCodec.writeClosure(table, h, 6, known, again);
        assertEquals(0, again.size());
        LookCodec.writeClosure(table, h, 7, known, again);
        ReceivedLooks more = new ReceivedLooks(1 << 10);
        LookCodec.read(again.toByteArray(), 0, again.size(), more);
        assertTrue(more.defined(apart) && more.defined(apart - 1));
        assertEquals(2, more.size());
    }

    @Test
    void malformedBatchesThrowAndAReplayKeepsEveryHandle() {
        LookTable table = new LookTable(1 << 10);
        looks(table);
        ByteArrayOutputStream range = new ByteArrayOutputStream();
        LookCodec.writeRange(table, 1, table.size(), range);
        byte[] bytes = range.toByteArray();

        // Into the table that holds them, and into a fresh one, every handle comes back as itself.
        int size = table.size();
        for (LookTable target : new LookTable[] {table, new LookTable(1 << 10)}) {
            LookImport replay = LookImport.intoWith(target, sink -> LookCodec.read(bytes, 0, bytes.length, sink));
            for (int handle = 1; handle < size; handle++) {
                assertEquals(handle, replay.map(handle));
            }
            assertEquals(size, target.size());
        }

        byte[][] malformed = {
            java.util.Arrays.copyOf(bytes, bytes.length - 1), // ends inside a record
            {1, 42, 0}, // no such kind
            {1, LookTable.OPAQUE, 2, 0, 0}, // too many operands
            {1, LookTable.BLEND, 2, 5, 0}, // refers to a later look
            {1, LookTable.BASE, 2, 0, 0, 0, LookTable.BASE, 2, 1, 1}, // the same handle twice
            {1, LookTable.BASE, 2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1}, // a number over 32 bits
            {9, LookTable.BASE, 2, 0, 0}, // beyond what the receiver holds
        };
        for (byte[] data : malformed) {
            assertThrows(IllegalArgumentException.class, () -> LookCodec.read(data, 0, data.length, new ReceivedLooks(8)));
        }
        // A range whose earlier looks were never imported.
        ByteArrayOutputStream later = new ByteArrayOutputStream();
        LookCodec.writeRange(table, 4, table.size(), later);
        assertThrows(IllegalArgumentException.class, () -> LookImport.intoWith(new LookTable(64),
                sink -> LookCodec.read(later.toByteArray(), 0, later.size(), sink)));
    }
}
