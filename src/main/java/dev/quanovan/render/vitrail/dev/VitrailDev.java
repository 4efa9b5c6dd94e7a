package dev.quanovan.render.vitrail.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.VoxelClient;
import dev.quanovan.lod.TileKey;
import dev.quanovan.render.dev.SyntheticSquare;
import dev.quanovan.render.vitrail.VitrailBridge;
import dev.quanovan.render.vitrail.VitrailDiagnostics;
import dev.quanovan.render.vitrail.VitrailLodRenderer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The Vitrail test mode ({@code -DquanoVan.vitrailTest=true}, the LOD client left out): at the first
 * frame in a world it uploads a square of synthetic tiles around the camera to a Vitrail renderer,
 * hands it every frame's camera, and logs what the last build drew every few seconds. With an
 * alternate diagnostic set it pins the steady and the alternate set in turn for a whole window, so
 * each line describes one set alone.
 */
public final class VitrailDev {
    /** The metal harness wins when both are asked for, as in ClientSetup. */
    private static final boolean TEST = Boolean.getBoolean("quanoVan.vitrailTest")
            && !Boolean.getBoolean("quanoVan.metalTest");

    private VitrailLodRenderer renderer;
    private final List<TileKey> tiles = new ArrayList<>();
    private boolean failed;
    private long frame;
    private long windowStart;
    private boolean alternated;

    private VitrailDev() {
    }

    public static void install() {
        if (!TEST) {
            return;
        }
        if (!FabricLoader.getInstance().isModLoaded("vitrail")) {
            VoxelClient.LOGGER.warn("Vitrail test: the vitrail mod is not loaded; nothing to test");
            return;
        }
        VitrailDev dev = new VitrailDev();
        LevelRenderEvents.START_MAIN.register(dev::frame);
    }

    private void frame(LevelTerrainRenderContext context) {
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (failed || !SyntheticSquare.ready(camera)) {
            return;
        }
        if (renderer == null && !start(camera)) {
            return;
        }
        RenderTarget target = context.gameRenderer().mainRenderTarget();
        renderer.setFrame(SyntheticSquare.frame(frame++, camera, target, camera.projectionMatrix), tiles);
        long now = System.nanoTime();
        if (now - windowStart >= SyntheticSquare.WINDOW_NANOS) {
            windowStart = now;
            VoxelClient.LOGGER.info("Vitrail test: {}", VitrailLodRenderer.lastBuildLine());
            if (VitrailDiagnostics.alternating()) {
                alternated = !alternated;
                VitrailDiagnostics.force(alternated);
            }
        }
    }

    private boolean start(CameraRenderState camera) {
        try {
            renderer = VitrailLodRenderer.create();
            SyntheticSquare.upload(renderer, camera, tiles);
        } catch (ReflectiveOperationException | RuntimeException error) {
            failed = true;
            VoxelClient.LOGGER.error("Vitrail test: the Vitrail LOD renderer could not start", error);
            return false;
        }
        VitrailBridge.enable();
        VoxelClient.LOGGER.info("Vitrail test: {} synthetic tiles of level {} around {}, {} KiB resident, diagnostics '{}'",
                tiles.size(), SyntheticSquare.LEVEL, camera.pos, renderer.residentBytes() >> 10, VitrailDiagnostics.describe());
        if (VitrailDiagnostics.alternating()) {
            VitrailDiagnostics.force(false);
        }
        windowStart = System.nanoTime();
        return true;
    }
}
