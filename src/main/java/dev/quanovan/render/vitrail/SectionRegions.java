package dev.quanovan.render.vitrail;

import dev.quanovan.lod.MeshLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Arithmetic for the section regions Vitrail draws.
 */
final class SectionRegions {
    /** Side length of one section region, in blocks. */
    static final int REGION_BLOCKS = 32768;

    private SectionRegions() {}

    static int regionOrigin(int tileOrigin) {
        // floorDiv rounds negative origins down: -1 gives -32768, not 0, and 32768 gives 32768.
        return Math.floorDiv(tileOrigin, REGION_BLOCKS) * REGION_BLOCKS;
    }

    /**
     * Copies 16-byte vertices into {@code target}, adding {@code dx} and {@code dz} to each vertex's
     * unsigned 16-bit X (offset 0) and Z (offset 4) words.
     *
     * <p>Returns false if either shift is negative or a shifted coordinate no longer fits in 16 bits;
     * throws if the source is not whole vertices or the target is too small.
     */
    static boolean rebase(ByteBuffer vertices, int dx, int dz, ByteBuffer target) {
        if (dx < 0 || dz < 0) return false;
        // The duplicate leaves the caller's position, limit and byte order untouched.
        ByteBuffer source = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        target.clear().order(ByteOrder.LITTLE_ENDIAN);
        // The whole buffer from index 0 up to its limit is copied, whatever its current position.
        int bytes = source.limit();
        if (bytes % MeshLayout.STRIDE != 0 || target.capacity() < bytes) {
            throw new IllegalArgumentException("Bad vertex buffer or target: " + bytes + " / " + target.capacity());
        }
        // The bulk put moves the target's position to bytes, and the edits below use absolute
        // indexes. flip then sets the limit to bytes.
        target.put(source.position(0));
        for (int at = 0; at < bytes; at += MeshLayout.STRIDE) {
            int x = Short.toUnsignedInt(target.getShort(at)) + dx;
            int z = Short.toUnsignedInt(target.getShort(at + 4)) + dz;
            // For example, x 65000 with dx 600 gives 65600, so the method returns false. The
            // target is then left partly shifted and unflipped.
            if (x > MeshLayout.MAX_COORDINATE || z > MeshLayout.MAX_COORDINATE) return false;
            target.putShort(at, (short) x);
            target.putShort(at + 4, (short) z);
        }
        target.flip();
        return true;
    }
}
