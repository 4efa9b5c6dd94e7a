// Stand-in for the game's packed integer array: fixed-width values packed into longs, a value never
// spanning two longs (so 64 / bits values per long). Heightmaps and palettes are saved in this form.
package net.minecraft.util;

public class SimpleBitStorage {
    private final long[] data;
    private final int bits;
    private final int perLong;
    private final long mask;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    /** Wraps saved data; throws when {@code data} has the wrong length for {@code bits} and {@code size}. */
    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) {
            throw new IllegalArgumentException("Bits per value out of range: " + bits);
        }
        this.bits = bits;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1;
        int length = (size + perLong - 1) / perLong;
        if (data == null) {
            data = new long[length];
        } else if (data.length != length) {
            throw new IllegalArgumentException("Expected " + length + " longs for " + size + " values of "
                    + bits + " bits, got " + data.length);
        }
        this.data = data;
    }

    public int get(int index) {
        long word = data[index / perLong];
        return (int) (word >>> (index % perLong) * bits & mask);
    }

    public void set(int index, int value) {
        int shift = (index % perLong) * bits;
        int word = index / perLong;
        data[word] = data[word] & ~(mask << shift) | (value & mask) << shift;
    }

    public long[] getRaw() {
        return data;
    }

    public int getBits() {
        return bits;
    }
}
