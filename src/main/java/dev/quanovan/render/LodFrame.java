package dev.quanovan.render;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Per-frame camera and fog state for the aerial tiles.
 *
 * <p>The LOD near/far are applied by rewriting the projection's depth row.
 */
public record LodFrame(
        long frameIndex,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc view,
        Matrix4fc projection,
        int width,
        int height,
        /** Depth range the projection is rewritten to. */
        float lodNear,
        float lodFar,
        int vanillaRadiusBlocks,
        int lodRadiusBlocks,
        Vector4fc fogColor,
        float fogStart,
        float fogEnd,
        /** World-space vector toward the sun. */
        Vector3fc sunDirection,
        /** 0 at night, 1 at noon. */
        float skyBrightness) {
}
