package dev.quanovan.render.metal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Frame hooks for the native Metal aerial tiles.
 */
public final class MetalFrameHooks {

    /**
     * Readers copy this into a local once, so the null check and the later calls use the same
     * renderer.
     */
    private static volatile MetalLodRenderer active;

    // The captured level projection, copied into its own Matrix4f so it never
    // aliases a matrix being mutated elsewhere.
    private static final Matrix4f LEVEL_PROJECTION = new Matrix4f();
    private static volatile boolean projectionCaptured;

    private static long encodeNanos;
    private static int timedFrames;

    private MetalFrameHooks() {
    }

    public static void activate(MetalLodRenderer renderer) {
        active = renderer;
    }

    public static MetalLodRenderer active() {
        return active;
    }

    static void deactivate(MetalLodRenderer renderer) {
        // This only clears the field for the renderer that is active. A closing renderer therefore
        // cannot unset a newer one.
        if (active == renderer) {
            active = null;
        }
    }

    public static void captureLevelProjection(Matrix4fc projection) {
        LEVEL_PROJECTION.set(projection);
        projectionCaptured = true;
    }

    /** The level projection if captured, else the fallback. */
    public static Matrix4fc levelProjection(Matrix4fc fallback) {
        // The flag is never reset, so after the first capture the fallback is never returned.
        return projectionCaptured ? LEVEL_PROJECTION : fallback;
    }

    public static float fogPushBlocks() {
        MetalLodRenderer renderer = active;
        return renderer == null ? 0.0F : renderer.activeRadiusBlocks();
    }

    public static void afterSolidTerrain(RenderPass pass, RenderTarget mainTarget) {
        MetalLodRenderer renderer = active;
        if (renderer == null || !renderer.wantsDraw()) {
            return;
        }
        long start = System.nanoTime();
        // CPU time of this pass alone; zero means it isn't available.
        long cpuStart = QueueTimings.encodeCpuNow();
        boolean drawn = renderer.renderLods(mainTarget);
        long encoded = System.nanoTime() - start;
        // The CPU time is only recorded when a start value was available.
        if (cpuStart != 0) QueueTimings.lodEncodeCpu(QueueTimings.encodeCpuNow() - cpuStart);
        QueueTimings.lodEncode(encoded);
        encodeNanos += encoded;
        timedFrames++;
        // The composite step is skipped when renderLods reports that nothing was drawn.
        if (drawn) {
            renderer.composite(pass);
        }
    }

    /** {@code [avgEncodeMillis, frames]} since the last call. */
    public static double[] takeCpuTimes() {
        // max(timedFrames, 1) gives 0.0 when no frames were timed. Example: 6,000,000 ns over 3
        // frames gives 2.0 ms.
        double[] result = {(encodeNanos / 1.0e6) / Math.max(timedFrames, 1), timedFrames};
        encodeNanos = 0;
        timedFrames = 0;
        return result;
    }
}
