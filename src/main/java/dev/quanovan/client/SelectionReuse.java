/*
 * Decides whether the last tile selection still fits the current frame. It compares against a
 * snapshot that selected records: camera position, forward and right axes, two projection terms,
 * radii, split factor, residency version, frame and time. needsSelection, wantsRefresh and
 * mustReselect each use their own tolerances. Each answers true while reuse is disabled, before
 * the first selected call, and after invalidate.
 */
package dev.quanovan.client;

import org.joml.Matrix4fc;

final class SelectionReuse
{
    static final double MOVE_BLOCKS = 1.0;
    static final double TURN_DEGREES = 2.5;
    private static final double COS_TURN = Math.cos(Math.toRadians(TURN_DEGREES));
    private static final double COS_HALF_TURN = Math.cos(Math.toRadians(TURN_DEGREES / 2.0));
    static final long RESIDENCY_NANOS = 50_000_000L;
    static final int MAX_AGE_FRAMES = 60;

    private final boolean enabled;
    private boolean valid;
    private double x;
    private double y;
    private double z;
    private float fx;
    private float fy;
    private float fz;
    private float rx;
    private float ry;
    private float rz;
    private float m00;
    private float m11;
    private int vanillaRadius;
    private int radius;
    private double split;
    private long residencyVersion;
    private long frame;
    private long nanos;

    SelectionReuse(boolean enabled)
    {
        this.enabled = enabled;
    }

    boolean needsSelection(
        long frameIndex,
        long nowNanos,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc viewRotation,
        Matrix4fc projection,
        int vanillaRadiusBlocks,
        int radiusBlocks,
        double splitFactor,
        long residencyVersion
    )
    {
        if (!this.enabled || !this.valid)
        {
            return true;
        }
        long age = frameIndex - this.frame;
        // A negative age, from a frame counter that went backwards, also forces a new selection.
        if (age >= MAX_AGE_FRAMES || age < 0L || this.inputsChanged(projection, vanillaRadiusBlocks, radiusBlocks, splitFactor))
        {
            return true;
        }
        if (!this.near(cameraX, cameraY, cameraZ, viewRotation, MOVE_BLOCKS, COS_TURN))
        {
            return true;
        }
        // Residency changes are batched: a new version forces selection only once 50 ms have
        // passed since the snapshot.
        return residencyVersion != this.residencyVersion && nowNanos - this.nanos >= RESIDENCY_NANOS;
    }

    /** True when the camera moved, turned or the field of view widened beyond what the last selection covers. */
    boolean mustReselect(
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc viewRotation,
        Matrix4fc projection
    )
    {
        if (!this.enabled || !this.valid)
        {
            return true;
        }
        // Checks only whether the view is still covered, not age, radii or residency.
        double widening = this.wideningDegrees(projection);
        if (widening >= TURN_DEGREES)
        {
            return true;
        }
        // Widening uses up part of the turn allowance: 1 degree of widening leaves 1.5 degrees of
        // turn.
        double cosTurn = widening == 0.0 ? COS_TURN : Math.cos(Math.toRadians(TURN_DEGREES - widening));
        return !this.near(cameraX, cameraY, cameraZ, viewRotation, MOVE_BLOCKS, cosTurn);
    }

    /** Stricter check than needsSelection: half the age, movement and turn thresholds. */
    boolean wantsRefresh(
        long frameIndex,
        long nowNanos,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc viewRotation,
        Matrix4fc projection,
        int vanillaRadiusBlocks,
        int radiusBlocks,
        double splitFactor,
        long residencyVersion
    )
    {
        if (!this.enabled || !this.valid)
        {
            return true;
        }
        long age = frameIndex - this.frame;
        if (age >= MAX_AGE_FRAMES / 2L || age < 0L)
        {
            return true;
        }
        if (residencyVersion != this.residencyVersion && nowNanos - this.nanos >= RESIDENCY_NANOS)
        {
            return true;
        }
        if (this.inputsChanged(projection, vanillaRadiusBlocks, radiusBlocks, splitFactor))
        {
            return true;
        }
        return !this.near(cameraX, cameraY, cameraZ, viewRotation, MOVE_BLOCKS / 2.0, COS_HALF_TURN);
    }

    private boolean inputsChanged(
        Matrix4fc projection,
        int vanillaRadiusBlocks,
        int radiusBlocks,
        double splitFactor
    )
    {
        // Projection terms are compared exactly, so any change in the float value counts.
        return vanillaRadiusBlocks != this.vanillaRadius
            || radiusBlocks != this.radius
            || splitFactor != this.split
            || projection.m00() != this.m00
            || projection.m11() != this.m11;
    }

    double wideningDegrees(Matrix4fc projection)
    {
        if (projection.m00() == this.m00 && projection.m11() == this.m11)
        {
            return 0.0;
        }
        // In a perspective projection, atan(1 / m11) is half the vertical field of view and atan(1
        // / m00) half the horizontal one, so each difference is the gain in half-angle. For
        // example, vertical 70 to 75 degrees gives 2.5; narrowing gives 0.
        double x = Math.atan(1.0 / Math.abs(projection.m00())) - Math.atan(1.0 / Math.abs(this.m00));
        double y = Math.atan(1.0 / Math.abs(projection.m11())) - Math.atan(1.0 / Math.abs(this.m11));
        return Math.max(0.0, Math.toDegrees(Math.max(x, y)));
    }

    private boolean near(
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc viewRotation,
        double blocks,
        double cosTurn
    )
    {
        double dx = cameraX - this.x;
        double dy = cameraY - this.y;
        double dz = cameraZ - this.z;
        // Comparing squared distance with the squared limit avoids a square root.
        if (dx * dx + dy * dy + dz * dz > blocks * blocks)
        {
            return false;
        }
        // Forward is the negated third row of the view rotation and right is its first row;
        // checking both catches roll as well as yaw and pitch.
        return within(
            -viewRotation.m02(),
            -viewRotation.m12(),
            -viewRotation.m22(),
            this.fx,
            this.fy,
            this.fz,
            cosTurn
        )
            && within(viewRotation.m00(), viewRotation.m10(), viewRotation.m20(), this.rx, this.ry, this.rz, cosTurn);
    }

    void selected(
        long frameIndex,
        long nowNanos,
        double cameraX,
        double cameraY,
        double cameraZ,
        Matrix4fc viewRotation,
        Matrix4fc projection,
        int vanillaRadiusBlocks,
        int radiusBlocks,
        double splitFactor,
        long residencyVersion
    )
    {
        // Every later check compares against these values, so this must be called after each
        // selection it is meant to judge.
        this.valid = true;
        this.frame = frameIndex;
        this.nanos = nowNanos;
        this.x = cameraX;
        this.y = cameraY;
        this.z = cameraZ;
        this.fx = -viewRotation.m02();
        this.fy = -viewRotation.m12();
        this.fz = -viewRotation.m22();
        this.rx = viewRotation.m00();
        this.ry = viewRotation.m10();
        this.rz = viewRotation.m20();
        this.m00 = projection.m00();
        this.m11 = projection.m11();
        this.vanillaRadius = vanillaRadiusBlocks;
        this.radius = radiusBlocks;
        this.split = splitFactor;
        this.residencyVersion = residencyVersion;
    }

    void invalidate()
    {
        this.valid = false;
    }

    double turnMarginRadians()
    {
        // About 0.0617 radians (3.54 degrees) when enabled, and 0 otherwise.
        return this.enabled ? Math.sqrt(2.0) * Math.toRadians(TURN_DEGREES) : 0.0;
    }

    private static boolean within(
        float ax,
        float ay,
        float az,
        float bx,
        float by,
        float bz,
        double cosTurn
    )
    {
        // Divides by the product of the lengths, so the vectors need not be unit length; a cosTurn
        // of cos(2.5 degrees) ≈ 0.99905 accepts up to 2.5 degrees between them.
        double cos = (ax * bx + ay * by + az * bz)
            / Math.sqrt((ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz));
        return cos >= cosTurn;
    }
}
