package dev.quanovan.render.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.client.LodFrames;
import dev.quanovan.lod.SyntheticTiles;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesher;
import dev.quanovan.render.LodFrame;
import dev.quanovan.render.LodRenderer;

import java.util.List;

import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * What the Metal and Vitrail test modes share: a square of synthetic tiles around the camera, and
 * each frame's view of it.
 */
public final class SyntheticSquare {
    /** Level 2 tiles span 256 blocks; a ring of 2 makes a square of 5 x 5 of them. */
    public static final int LEVEL = 2;
    private static final int RING = 2;
    /** The test modes log a line this often. */
    public static final long WINDOW_NANOS = 5_000_000_000L;

    private SyntheticSquare() {
    }

    /** Whether the camera has a position to stand the square around. */
    public static boolean ready(CameraRenderState camera) {
        return camera != null && camera.initialized && camera.pos != null;
    }

    /** Uploads the square around the camera to {@code renderer} and adds its keys to {@code tiles}. */
    public static void upload(LodRenderer renderer, CameraRenderState camera, List<TileKey> tiles) {
        TileKey centre = TileKey.containing(LEVEL, (int) Math.floor(camera.pos.x), (int) Math.floor(camera.pos.z));
        TileMesher mesher = new TileMesher();
        for (int dz = -RING; dz <= RING; dz++) {
            for (int dx = -RING; dx <= RING; dx++) {
                TileKey key = new TileKey(LEVEL, centre.x() + dx, centre.z() + dz);
                renderer.upload(mesher.mesh(SyntheticTiles.tile(key)));
                tiles.add(key);
            }
        }
    }

    /** The frame that looks at the square from the camera through {@code projection}. */
    public static LodFrame frame(long index, CameraRenderState camera, RenderTarget target, Matrix4fc projection) {
        int radius = (RING + 1) * (TileKey.CELLS_PER_SIDE << LEVEL);
        return new LodFrame(index, camera.pos.x, camera.pos.y, camera.pos.z,
                new Matrix4f(camera.viewRotationMatrix), new Matrix4f(projection),
                target.width, target.height, LodFrames.LOD_NEAR, LodFrames.lodFar(radius),
                (int) camera.fogData.renderDistanceEnd, radius, new Vector4f(camera.fogData.color),
                camera.fogData.environmentalStart, camera.fogData.environmentalEnd,
                new Vector3f(0.0F, 1.0F, 0.0F), 1.0F);
    }
}
