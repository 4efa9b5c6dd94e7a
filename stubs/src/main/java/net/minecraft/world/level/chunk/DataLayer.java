// Stand-in for the game's light data of one section: a 0..15 value per block, two per byte.
package net.minecraft.world.level.chunk;

public final class DataLayer {
    public static final int SIZE = 2048;

    private final byte[] data;

    public DataLayer() {
        // Allocates all 2048 bytes at once; the game's DataLayer leaves them unallocated until
        // first written.
        this(new byte[SIZE]);
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) {
            throw new IllegalArgumentException("Light data must be " + SIZE + " bytes, got " + data.length);
        }
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 0xF;
    }

    public void set(int x, int y, int z, int value) {
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(0xF << shift) | (value & 0xF) << shift);
    }

    public byte[] getData() {
        return data;
    }

    public DataLayer copy() {
        return new DataLayer(data.clone());
    }
}
