package dev.quanovan.render.metal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Without Vitrail the LODs go to the Metal renderer, which needs macOS on Apple silicon. */
@Tag("game")
class MetalPathTest {
    private static final String FAILED = "LOD rendering disabled: the session could not start";

    @Test
    void theMetalRendererFailsItsPlatformCheckAndLodsStayOffUntilSwitchedOnAgain() {
        Game game = Game.start().join("metal");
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
}
