package dev.quanovan.dev;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The dev switches of an automated run: a command after joining, the probes, and the exit watchdog. */
@Tag("vitrail")
class DevToolsTest {
    static {
        System.setProperty("quanoVan.lodRadius", "8");
        // The probes wait 100 server ticks after the player joins; the watchdog gives them that time.
        System.setProperty("quanoVan.exitAfterSeconds", "9");
        System.setProperty("quanoVan.devCommand", "/time set 1000");
        System.setProperty("quanoVan.devCommandDelay", "0");
        System.setProperty("quanoVan.probeLooks", "true");
        System.setProperty("quanoVan.probeSources", "true");
        System.setProperty("quanoVan.probeExactNoise", "true");
        System.setProperty("quanoVan.probeNoiseHeights", "true");
    }

    @Test
    void theCommandRunsAfterJoiningTheProbesReportAndTheWatchdogEndsTheRun() {
        Game game = Game.start().join("dev");
        // The game's own frame loop, until the watchdog stops it.
        game.client.run();
        assertTrue(GameLog.has("Dev watchdog armed: normal shutdown after 9 s"));
        assertTrue(GameLog.has("Dev command ran: time set 1000"));
        long time = game.server().overworld().getDayTime();
        assertTrue(time >= 1000 && time < 1200, "time " + time);
        assertTrue(GameLog.has("Look probe: start at 0, 0 in minecraft:overworld"));
        assertTrue(GameLog.has("Sources probe: start at tile 0, 0"));
        assertTrue(GameLog.has("Exact noise probe: start at 0, 0"));
        assertTrue(GameLog.has("Noise height probe around 0, 0 in minecraft:overworld: "));
        assertTrue(GameLog.has("Dev exit: exitAfterSeconds=9 reached"));
        // Stopping the client closes the LOD session and leaves the world.
        assertTrue(GameLog.has("LOD session closed"));
        assertTrue(GameLog.has("Saved the world \"dev\""));
    }
}
