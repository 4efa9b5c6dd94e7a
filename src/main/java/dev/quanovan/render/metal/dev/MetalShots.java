package dev.quanovan.render.metal.dev;

import dev.quanovan.VoxelClient;
import dev.quanovan.dev.DevScreenshots;
import dev.quanovan.render.metal.MetalFrameHooks;
import dev.quanovan.render.metal.MetalLodRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Metal screenshots ({@code -DquanoVan.metalShots}, any value but false): once the Metal renderer
 * has drawn for a few seconds, saves the main target as composited (the LODs only where the terrain
 * left sky), then once more with Minecraft's depth ignored (the LOD image over every pixel), and logs
 * a one-shot probe of Minecraft's depth buffer, which tells whether the sky holds the depth the
 * composite tests for.
 */
public final class MetalShots {
    private static final long SETTLE_NANOS = 3_000_000_000L;
    private static final String[] LABELS = {"metal-lod", "metal-lod-everywhere"};

    private long firstSeen;
    private int shot;
    private volatile boolean saving;

    private MetalShots() {
    }

    public static void register() {
        MetalShots shots = new MetalShots();
        LevelRenderEvents.END_MAIN.register(context -> shots.afterMain(context.gameRenderer()));
    }

    private void afterMain(GameRenderer gameRenderer) {
        MetalLodRenderer renderer = MetalFrameHooks.active();
        if (renderer == null || saving || shot == LABELS.length) {
            return;
        }
        long now = System.nanoTime();
        if (firstSeen == 0) {
            firstSeen = now;
        }
        if (now - firstSeen < SETTLE_NANOS) {
            return;
        }
        String label = LABELS[shot];
        if (shot == 0) {
            renderer.requestDepthProbe(line -> VoxelClient.LOGGER.info("Metal shots: Minecraft depth {}", line));
        }
        saving = true;
        DevScreenshots.capture(gameRenderer.mainRenderTarget(), label, path -> {
            VoxelClient.LOGGER.info("Metal shots: {} {}", label, path == null ? "not saved" : "saved to " + path);
            saving = false;
        });
        shot++;
        // The next frame composites over every pixel for the second shot; after it, as before.
        renderer.setIgnoreMinecraftDepth(shot == 1);
    }
}
