package dev.quanovan.lod;

import java.nio.ByteBuffer;

/// The vertex layout of tile meshes, 16 bytes per vertex: tile-local position as three u16, the light
/// level as u16, the colour as R, G, B, A bytes, a material byte, a normal code byte and two bytes of
/// padding.
public final class MeshLayout {
    public static final int STRIDE = 16;
    public static final int POSITION_OFFSET = 0;
    public static final int META_OFFSET = 6;
    public static final int COLOR_OFFSET = 8;
    public static final int MATERIAL_OFFSET = 12;
    public static final int NORMAL_OFFSET = 13;
    public static final int INDEX_BYTES = 4;

    /// The u16 bound; larger positions are rejected.
    public static final int MAX_COORDINATE = 0xffff;

    /// Face-direction codes written to the normal byte.
    public static final byte NORMAL_DOWN = 0;
    public static final byte NORMAL_UP = 1;
    public static final byte NORMAL_NORTH = 2;
    public static final byte NORMAL_SOUTH = 3;
    public static final byte NORMAL_WEST = 4;
    public static final byte NORMAL_EAST = 5;

    private MeshLayout() {
    }

    /// Appends one vertex in the layout above.
    public static void put(ByteBuffer buffer, int x, int y, int z, int light, int argb, int material, int normal) {
        // ORing the three values yields a negative result exactly when any of them is negative.
        if ((x | y | z) < 0 || x > MAX_COORDINATE || y > MAX_COORDINATE || z > MAX_COORDINATE) {
            throw new IllegalArgumentException("Vertex outside u16 range: " + x + ", " + y + ", " + z);
        }
        // Values up to 65535 fit the u16 bits even though they read negative as a Java short.
        // Light keeps only its low byte. ARGB is reordered to R, G, B, A. The fields total 16
        // bytes, matching STRIDE.
        buffer.putShort((short) x).putShort((short) y).putShort((short) z)
                .putShort((short) (light & 0xff))
                .put((byte) (argb >>> 16)).put((byte) (argb >>> 8)).put((byte) argb).put((byte) (argb >>> 24))
                .put((byte) material).put((byte) normal)
                .putShort((short) 0);
    }
}
