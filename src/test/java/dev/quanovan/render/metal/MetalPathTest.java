package dev.quanovan.render.metal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.config.LodConfig;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;
import dev.quanovan.lod.TileKey;
import dev.quanovan.render.LodFrame;

import java.lang.foreign.MemorySegment;
import java.lang.reflect.Constructor;
import java.util.List;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Without Vitrail the LODs go to the Metal renderer, which needs macOS on Apple silicon. */
@Tag("game")
class MetalPathTest {
    private static final String FAILED = "LOD rendering disabled: the session could not start";
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @Test
    void theMetalRendererFailsItsPlatformCheckAndLodsStayOffUntilSwitchedOnAgain() {
        game.join("metal");
        game.untilLogged(FAILED, 10_000);
        assertEquals("LOD: disabled after an error (see the log)", Game.debugLines().getLast());
        // No Metal renderer is active, so the vanilla fog stays where it is.
        assertEquals(0.0F, MetalFrameHooks.fogPushBlocks());

        // No frame retries the open on its own.
        game.frames(30);
        assertEquals(1, GameLog.containing(FAILED).size());

        // Switching LODs off and on again clears the failure: the next frame tries once more.
        ConfigStore.get().change(config -> config.withEnabled(false));
        assertEquals("LOD: off in the settings", Game.debugLines().getLast());
        ConfigStore.get().change(config -> config.withEnabled(true));
        game.until(() -> GameLog.containing(FAILED).size() == 2, 5_000, "a second try");
        assertEquals("LOD: disabled after an error (see the log)", Game.debugLines().getLast());
    }

    /** The fog of a Metal renderer that draws a 2048-block radius, built past its native context. */
    @Test
    void aDrawingMetalRendererPushesBothFogBandsOutToItsRadius() throws Exception {
        Constructor<MetalLodRenderer> constructor =
                MetalLodRenderer.class.getDeclaredConstructor(MetalNative.class, MemorySegment.class);
        constructor.setAccessible(true);
        MetalLodRenderer renderer = constructor.newInstance(null, MemorySegment.NULL);
        renderer.setFrame(new LodFrame(1, 0, 80, 0, new Matrix4f(), new Matrix4f(), 16, 16, 8, 4096, 256, 2048,
                new Vector4f(), 0, 0, new Vector3f(0, 1, 0), 1), List.of(new TileKey(0, 0, 0)));
        MetalFrameHooks.activate(renderer);
        try {
            // 16 chunks: a render-distance band of 192 to 256 and clear air's band of 768 to 1024.
            FogData fog = new FogRenderer().setupFog(16, 1.0F);
            assertEquals(1984.0F, fog.renderDistanceStart);
            assertEquals(2048.0F, fog.renderDistanceEnd);
            assertEquals(1536.0F, fog.environmentalStart);
            assertEquals(2048.0F, fog.environmentalEnd);

            ConfigStore.get().change(config -> config.withDistantFog(LodConfig.FogStrength.OFF));
            fog = new FogRenderer().setupFog(16, 1.0F);
            assertEquals(2_000_000_000F, fog.environmentalEnd);
        } finally {
            MetalFrameHooks.deactivate(renderer);
        }
    }
}
