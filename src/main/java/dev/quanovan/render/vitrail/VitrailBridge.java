package dev.quanovan.render.vitrail;

import dev.quanovan.VoxelClient;

import org.joml.Vector2f;

/**
 * State shared with Vitrail: the far-terrain switch and the LOD volume's depth law.
 */
public final class VitrailBridge {
    /** The far-terrain switch; only changes are logged. */
    private static volatile boolean enabled;

    /**
     * The last published terrain depth law, cached as one immutable volume so
     * readers never see scalars from two different publications.
     */
    private static volatile Volume volume;

    private record Volume(float scale, float offset, int radiusBlocks) {}
    private VitrailBridge() {}

    /** Turn the far-terrain switch on. */
    public static void enable() {
        if (!enabled) {
            enabled = true;
            VoxelClient.LOGGER.info("Vitrail far-terrain switch on: DhDepth answers the macos_voxel LOD volume");
        }
    }

    /** Turn the far-terrain switch off. */
    public static void disable() {
        if (enabled) {
            enabled = false;
            VoxelClient.LOGGER.info("Vitrail far-terrain switch off");
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    /** Publish the LOD volume's terrain depth law (blocks, both ends). */
    public static void setVolume(float near, float far, int radiusBlocks) {
        // The condition is written negated so that a NaN near or far is also rejected, since every
        // comparison with NaN is false.
        if (!(near > 0F && far > near && radiusBlocks > 0)) {
            throw new IllegalArgumentException("Invalid LOD volume: near " + near + ", far " + far
                + ", radius " + radiusBlocks);
        }
        // For example, near 16 and far 4096 give a scale of 16/4080, about 0.00392, and an offset
        // of 65536/4080, about 16.06.
        float scale = near / (far - near);
        float offset = (far * near) / (far - near);
        Volume current = volume;
        // Equal inputs keep the existing record, so only a real change publishes a new one.
        if (current == null || current.scale != scale || current.offset != offset
            || current.radiusBlocks != radiusBlocks) {
            volume = new Volume(scale, offset, radiusBlocks);
        }
    }

    /** Withdraw the published volume. */
    public static void clearVolume() {
        volume = null;
    }

    /**
     * Write the volume's scale and offset into {@code dest}. Returns whether
     * there is a published volume to answer with.
     */
    public static boolean zRow(Vector2f dest) {
        // The volume is read once, so the scale and offset written to dest always come from the
        // same publication.
        Volume current = volume;
        if (current == null) return false;
        dest.set(current.scale, current.offset);
        return true;
    }

    /** The volume's radius in blocks, or -1 when no volume is published. */
    public static int renderDistanceBlocks() {
        Volume current = volume;
        return current == null ? -1 : current.radiusBlocks;
    }
}
