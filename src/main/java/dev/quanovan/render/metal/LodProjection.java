package dev.quanovan.render.metal;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** LOD depth-range math. */
public final class LodProjection {

    private LodProjection() {
    }

    /**
     * Rewrites the depth row of a projection so that view depth maps to NDC
     * depth over {@code [near, far]}: depth {@code near} maps to 1 and depth
     * {@code far} maps to 0.
     *
     * <pre>
     *   ndcZ   = (A * z + B) / (-z)
     *   ndcZ   = -A + B / depth
     *   A      = near / (far - near)
     *   B      = (far * near) / (far - near)
     * </pre>
     */
    public static Matrix4f withDepthRange(Matrix4fc projection, float near, float far, Matrix4f dest) {
        // Zero or negative near, or far not past near, would make far - near zero or negative.
        if (near <= 0.0F || far <= near) {
            throw new IllegalArgumentException("Bad LOD depth range " + near + ".." + far);
        }
        // Example: near 1, far 3 gives a 0.5 and b 1.5. Depth 1 gives -0.5 + 1.5 = 1, and depth 3
        // gives -0.5 + 0.5 = 0.
        float a = near / (far - near);
        float b = (far * near) / (far - near);

        dest.set(projection);
        // Row 2 becomes -a times the w row, plus b in the translation column, so clip z = -a*w +
        // b.
        dest.m02(-a * projection.m03());
        dest.m12(-a * projection.m13());
        dest.m22(-a * projection.m23());
        dest.m32(-a * projection.m33() + b);
        return dest;
    }

    /** Depth-range-rewritten projection multiplied by the view matrix. */
    public static Matrix4f viewProjection(Matrix4fc projection, Matrix4fc view, float near, float far, Matrix4f dest) {
        // The view is applied first, then the rewritten projection.
        return withDepthRange(projection, near, far, dest).mul(view);
    }
}
