package dev.quanovan.render.vitrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;
import dev.vitrail.render.DistantDraw;
import dev.vitrail.render.PackChain;


import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** LODs through the Vitrail mod's shader pack, and the switch to Metal when no pack draws them. */
@Tag("vitrail")
class VitrailRendererTest {
    static {
        System.setProperty("quanoVan.lodRadius", "8");
    }

    @Test
    void uploadedTilesReachThePackEachFrameAndWithoutAPackTheWorldSwitchesToMetal() {
        Game game = Game.start().join("vitrail");
        game.until(() -> DistantDraw.lastDrawn(true) != null, 20_000, "a draw");
        assertTrue(VitrailBridge.enabled());
        for (int frame = 0; frame < 3; frame++) {
            Object drawn = DistantDraw.lastDrawn(true);
            game.frames(1);
            assertNotSame(drawn, DistantDraw.lastDrawn(true), "frame " + frame + " was not drawn");
        }
        DistantDraw.Drawn drawn = DistantDraw.lastDrawn(true);
        assertTrue(drawn.sections() > 0 && drawn.pieces() > 0 && drawn.triangles() > 0, drawn::toString);
        // The pack's DhDepth answers with the LOD volume it draws.
        assertEquals(8 * 16, drawn.depth().renderDistanceBlocks(), drawn::toString);

        // The pack goes, and a new session finds none: its renderer never draws.
        PackChain.unload();
        int mark = GameLog.mark();
        ConfigStore.get().change(config -> config.withEnabled(false));
        assertFalse(VitrailBridge.enabled());
        ConfigStore.get().change(config -> config.withEnabled(true));
        game.untilLogged(mark, "Vitrail declined the LOD opaque half", 10_000);
        // Five seconds of client ticks later the world goes to Metal, which cannot start here.
        for (int tick = 0; tick < 100; tick++) {
            game.client.tick();
        }
        assertFalse(GameLog.since(mark, "No shader pack draws the LODs; switching this world to the Metal renderer")
                .isEmpty());
        game.untilLogged(mark, "LOD rendering disabled: the session could not start", 5_000);
        assertEquals("LOD: disabled after an error (see the log)", Game.debugLines().getLast());
    }
}
