/*
 * Drives the Metal LOD renderer from the START_MAIN level render event with a fixed square of
 * synthetic tiles. The first frame whose camera is ready creates the renderer on the main target,
 * activates it in MetalFrameHooks and uploads the square. Each later frame passes a new LodFrame
 * with the same tile list, and once SyntheticSquare.WINDOW_NANOS have passed since the window
 * began, it logs the encode and GPU times and restarts the window. A failed start sets failed, and
 * from then on every frame returns at once.
 */
package dev.quanovan.render.metal.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.TileKey;
import dev.quanovan.render.dev.SyntheticSquare;
import dev.quanovan.render.metal.MetalFrameHooks;
import dev.quanovan.render.metal.MetalLodRenderer;
import dev.quanovan.render.metal.QueueTimings;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The Metal test harness ({@code -DquanoVan.metalTest=true}), run instead of the LOD client: at the
 * first frame in a world it opens the Metal renderer on the main target, uploads a square of
 * synthetic tiles around the camera, hands it every frame's camera, and logs the encode and GPU
 * times every few seconds. Where the renderer cannot start, it says so once and stays out of the
 * frame.
 */
public final class MetalTestHarness {
    /**
     * This stays null until start succeeds and is never replaced afterwards.
     */
    private MetalLodRenderer renderer;
    /**
     * SyntheticSquare.upload fills this once, and every setFrame gets the same list unchanged.
     */
    private final List<TileKey> tiles = new ArrayList<>();
    private boolean failed;
    /**
     * This is the index given to each LodFrame, counted from the first frame drawn.
     */
    private long frame;
    private long windowStart;

    private MetalTestHarness() {
    }

    public static void register() {
        MetalTestHarness harness = new MetalTestHarness();
        LevelRenderEvents.START_MAIN.register(harness::frame);
    }

    private void frame(LevelTerrainRenderContext context) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Frames before the camera has a position are skipped without trying to start, so the
        // square is centred on a real camera position.
        if (failed || !SyntheticSquare.ready(camera)) {
            return;
        }
        RenderTarget target = context.gameRenderer().mainRenderTarget();
        // start runs only while renderer is null; once it succeeds, later frames go straight to
        // setFrame.
        if (renderer == null && !start(target, camera)) {
            return;
        }
        renderer.setFrame(SyntheticSquare.frame(frame++, camera, target,
                MetalFrameHooks.levelProjection(camera.projectionMatrix)), tiles);
        long now = System.nanoTime();
        if (now - windowStart >= SyntheticSquare.WINDOW_NANOS) {
            report(now);
        }
    }

    private boolean start(RenderTarget target, CameraRenderState camera) {
        try {
            renderer = MetalLodRenderer.create(target, FabricLoader.getInstance().getGameDir());
        } catch (Exception | LinkageError error) {
            failed = true;
            VoxelClient.LOGGER.error("Metal test harness: the Metal LOD renderer could not start", error);
            return false;
        }
        MetalFrameHooks.activate(renderer);
        SyntheticSquare.upload(renderer, camera, tiles);
        VoxelClient.LOGGER.info("Metal test harness: {} synthetic tiles of level {} around {}, {} KiB resident",
                tiles.size(), SyntheticSquare.LEVEL, camera.pos, renderer.residentBytes() >> 10);
        // The first window begins after the upload, so upload time is not counted in the first
        // report.
        windowStart = System.nanoTime();
        return true;
    }

    private void report(long now) {
        // As the log format reads them, index 0 of each array is the time in milliseconds and
        // index 1 is the number of frames.
        double[] encode = MetalFrameHooks.takeCpuTimes();
        double[] gpu = QueueTimings.lodGpuSince(windowStart);
        MetalLodRenderer.Stats stats = renderer.stats();
        // The window restarts before the null check, so a disabled renderer is logged once per
        // window and not every frame.
        windowStart = now;
        if (stats == null) {
            VoxelClient.LOGGER.info("Metal test harness: the renderer is disabled");
            return;
        }
        VoxelClient.LOGGER.info(String.format(java.util.Locale.ROOT,
                "Metal test harness: %d frames encoded in %.3f ms each, GPU %.3f ms over %d frames "
                        + "(min %.3f, max %.3f), %d draws, %d triangles, %d meshes, %d GPU errors",
                (int) encode[1], encode[0], gpu[0], (int) gpu[1], stats.minGpuMs(), stats.maxGpuMs(),
                stats.lastDraws(), stats.lastTriangles(), stats.liveMeshes(), stats.gpuErrors()));
    }
}
