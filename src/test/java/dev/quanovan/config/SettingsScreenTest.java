/*
 * Drives a started game through the mod's settings: the settings file and -D properties read at
 * start, the Options gear that opens LodSettingsScreen, each widget's edit, the F3 lines and the
 * terrain shader patch. One Game, started with a config file, is shared by every test. Tests that
 * need a world join it lazily through inWorld. Each test that edits settings takes a ConfigStore
 * snapshot first, then closes the screen and restores the snapshot in finally, so the tests can
 * run in any order.
 */
package dev.quanovan.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import dev.quanovan.client.LodClient;
import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The settings file and its -D overrides, the settings screen, the F3 entry and the terrain shader patch. */
@Tag("vitrail")
class SettingsScreenTest {
    static {
        // Set in a static block so the properties are in place before GAME starts and reads them:
        // radius 8 is valid and pins over the file's 12, while msaa 2 is invalid and must be
        // reported.
        System.setProperty("quanoVan.lodRadius", "8");
        System.setProperty("quanoVan.lodMsaa", "2");
    }

    /**
     * The file gives a valid radius and quality plus a tintLevels that is not a boolean, so it
     * loads only partly.
     */
    private static final Game GAME = Game.start(Map.of("config/macos_voxel.json",
            "{\"version\": 1, \"radiusChunks\": 12, \"quality\": \"low\", \"tintLevels\": \"yes\"}"));

    /**
     * Joins once per JVM; later tests find client.level set and reuse the same world.
     */
    private static void inWorld() {
        if (GAME.client.level == null) {
            GAME.join("settings");
        }
    }

    /** Opens the Options screen and presses the gear beside its FOV slider. */
    private static LodSettingsScreen openSettings() {
        // Starts from a fresh OptionsScreen so the gear is found whatever screen was open before.
        GAME.client.gui.setScreen(new OptionsScreen(null, GAME.client.options));
        press("LOD Settings");
        // assertInstanceOf both checks the open screen and returns it cast.
        return assertInstanceOf(LodSettingsScreen.class, GAME.client.gui.screen());
    }

    private static void press(String text) {
        ((Button) GAME.widget(text)).onPress();
    }

    /**
     * The fragment source of core/terrain as the shader manager holds it now, searched for the
     * mod's patch.
     */
    private static String terrainShader() {
        return RenderSystem.getShaderManager().getShader(Identifier.withDefaultNamespace("core/terrain"),
                ShaderType.FRAGMENT);
    }

    @Test
    void theFileAndTheOverridesAreReadAtStartAndLoggedWithTheirSources() {
        // The start-up line names the file and lists each setting with its source: default, file,
        // or the -D property that pinned it.
        String sources = GameLog.containing("LOD settings (" + GAME.dir.resolve("config/macos_voxel.json")).getFirst();
        // radiusChunks shows 8 from the property rather than the file's 12, while quality low
        // comes from the file.
        assertTrue(sources.contains(", partial): enabled=true (default) radiusChunks=8 (-DquanoVan.lodRadius=8) "
                + "quality=low (file)"), sources);
        assertTrue(sources.contains("antiAliasing=false (default)") && sources.contains("tintLevels=false (default)"));
        // The bad tintLevels falls back to its default with a warning instead of failing the load.
        assertTrue(GameLog.has("tintLevels must be true or false, got 'yes'; using the default false"));
        assertTrue(GameLog.has("Ignoring -DquanoVan.lodMsaa=2: must be 1 or 4"));
        assertEquals(8, ConfigStore.get().settings().radiusChunks());
    }

    @Test
    void theGearOpensTheSettingsWhichSaveOnCloseReopenTheSessionAndClearTheCache() throws IOException {
        inWorld();
        Path cache = LodClient.worldCacheDirectory();
        // The world's cache directory exists only once the session has written tiles, so frames
        // run for up to 20 s until it appears.
        GAME.until(() -> Files.isDirectory(cache), 20_000, "a tile cache");
        GAME.client.gui.setScreen(new OptionsScreen(null, GAME.client.options));
        AbstractWidget gear = GAME.widget("LOD Settings"), fov = GAME.widget("FOV");
        // The gear sits 4 pixels left of the FOV slider, on the same row.
        assertEquals(fov.getX() - 4 - gear.getWidth(), gear.getX());
        assertEquals(fov.getY(), gear.getY());
        // The snapshot lets finally undo every edit and save this test makes.
        ConfigStore.Snapshot before = ConfigStore.get().snapshot();
        try {
            // A mark is the count of lines logged so far; since(mark, ...) searches only the lines
            // that follow it.
            int mark = GameLog.mark();
            openSettings();
            assertFalse(GameLog.since(mark, "Options icon button pressed: opening the LOD settings over OptionsScreen")
                    .isEmpty());

            // A setting the session follows live needs no new session.
            press("Horizon culling");
            press("Done");
            assertTrue(GameLog.since(mark, "need a reload").isEmpty());

            // One that reshapes the session is saved on close, and the session reopens with it.
            openSettings();
            press("Saved chunks");
            assertFalse(GameLog.since(mark, "LOD settings changed: useSavedChunks true -> false").isEmpty());
            press("Done");
            assertInstanceOf(OptionsScreen.class, GAME.client.gui.screen());
            // Read after Done, because the settings are saved when the screen closes.
            String file = Files.readString(ConfigStore.get().file());
            // Only edited keys join the file's own: the pinned radius stays out of it.
            assertTrue(file.contains("\"useSavedChunks\": false") && file.contains("\"radiusChunks\": 12"), file);
            assertFalse(GameLog.since(mark, "LOD settings changed that need a reload; reopening the LOD session from "
                    + "the cache").isEmpty());
            // Waits for the reopened session to log the edited useSavedChunks value, false.
            GAME.untilLogged(mark, "saved import false", 5_000);

            // Clear asks first, then empties the world's cache.
            openSettings();
            // The cache size is filled in after the screen opens, so frames run until the label
            // shows a number with a binary unit.
            GAME.until(() -> GAME.widget("Cache: ").getMessage().getString().matches("Cache: \\d+ [KMG]iB"), 5_000,
                    "the cache size");
            // The size text after the label, reused to match the confirm dialog's wording.
            String size = GAME.widget("Cache: ").getMessage().getString().substring("Cache: ".length());
            press("Clear cache");
            assertInstanceOf(ConfirmScreen.class, GAME.client.gui.screen());
            assertTrue(GAME.widget("This deletes " + size + " of distant terrain").visible);
            press("Clear");
            // Confirming returns to the settings screen; the deletion itself is awaited in the
            // log.
            assertInstanceOf(LodSettingsScreen.class, GAME.client.gui.screen());
            GAME.untilLogged(mark, "LOD cache cleared: " + cache, 5_000);
        } finally {
            GAME.client.gui.setScreen(null);
            ConfigStore.get().restore(before);
        }
    }

    @Test
    void eachWidgetEditsItsOwnSetting() {
        inWorld();
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put("Distant terrain", "enabled");
        keys.put("Quality:", "quality");
        keys.put("Quality with a shader pack", "shaderPackQuality");
        keys.put("LOD Distance", "radiusChunks");
        keys.put("Saved chunks", "useSavedChunks");
        keys.put("Exact generation", "exactGeneration");
        keys.put("Server LODs", "serverLods");
        keys.put("Generation threads", "generationThreads");
        keys.put("Generation:", "generationSpeed");
        keys.put("GPU memory", "gpuMemoryGiB");
        keys.put("Fog", "distantFog");
        keys.put("Anti-aliasing", "antiAliasing");
        keys.put("Ripple filter", "rippleFilter");
        keys.put("Chunk dissolve", "chunkDissolve");
        keys.put("Tint levels", "tintLevels");
        keys.put("Horizon culling", "horizonCulling");
        keys.put("F3 entry", "debugOverlay");
        // Every setting key needs one entry, so a key added to LodConfig.KEYS without a widget
        // here changes the count and fails.
        assertEquals(LodConfig.KEYS.size(), keys.size());
        ConfigStore.Snapshot before = ConfigStore.get().snapshot();
        try {
            openSettings();
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                int mark = GameLog.mark();
                AbstractWidget widget = GAME.widget(entry.getKey());
                // Cycle buttons are pressed; other widgets get the right arrow, or the left one
                // when the right arrow is not handled, so each moves by one step.
                if (widget instanceof CycleButton<?> button) {
                    button.onPress();
                } else if (!widget.keyPressed(GuiEventListener.KEY_RIGHT)) {
                    widget.keyPressed(GuiEventListener.KEY_LEFT);
                }
                // The thread slider reaches no further than this machine's cores allow.
                boolean movable = !entry.getValue().equals("generationThreads")
                        || LodConfig.maxThreads(Runtime.getRuntime().availableProcessors()) > 1;
                // Exactly one change line per widget; the space after the key stops a key from
                // matching a longer key that starts with it.
                assertEquals(movable ? 1 : 0, GameLog.since(mark, "LOD settings changed: " + entry.getValue() + " ")
                        .size(), entry.getKey());
            }
            // An edit lifts the -D override of its setting for the rest of the run.
            assertFalse(ConfigStore.get().overridden("radiusChunks"));
        } finally {
            GAME.client.gui.setScreen(null);
            ConfigStore.get().restore(before);
        }
    }

    @Test
    void theF3EntryShowsTheLodLinesWhileItsSettingIsOn() {
        inWorld();
        // More than two mod lines means the session is running.
        GAME.until(() -> Game.debugLines().size() > 2, 10_000, "a session");
        GAME.client.debugEntries.setOverlayVisible(true);
        try {
            // With debugOverlay off, the mod adds no lines even while F3 is shown.
            assertEquals(List.of(), f3());
            ConfigStore.get().change(config -> config.withDebugOverlay(true));
            List<String> lines = f3();
            assertEquals("LOD server: integrated server; LODs are built in-process", lines.getFirst());
            // The radius 8 pinned at start shows in the second line.
            assertTrue(lines.get(1).startsWith("LOD vitrail: 8 chunks, cell <= 4 px"), lines::toString);
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("LOD tiles: ")), lines::toString);
            GAME.client.debugEntries.setOverlayVisible(false);
            // Hiding F3 empties the lines again.
            assertEquals(List.of(), f3());
        } finally {
            GAME.client.debugEntries.setOverlayVisible(false);
            // Turns debugOverlay back off for the other tests.
            ConfigStore.get().change(config -> config.withDebugOverlay(false));
        }
    }

    private static List<String> f3() {
        // The lines the F3 entries give for the client's current level.
        return GAME.client.debugEntries.lines(GAME.client.level, null, null, false);
    }

    @Test
    void theTerrainShaderLetsChunksBeyondTheLodNearPlaneShowAndDissolvesThemWhenAsked() {
        inWorld();
        // One frame so the terrain shader is compiled before its source is read.
        GAME.frames(1);
        String plain = terrainShader();
        // Without chunk dissolve, the patch only adds its near-plane marker and no discard.
        assertTrue(plain.contains("macos_voxel: beyond the LOD near plane") && !plain.contains("discard"), plain);
        ConfigStore.Snapshot before = ConfigStore.get().snapshot();
        try {
            int mark = GameLog.mark();
            openSettings();
            press("Chunk dissolve");
            press("Done");
            // Closing the screen reloads the resources; the next frame compiles the terrain shaders again.
            GAME.frames(1);
            assertTrue(terrainShader().contains("discard;"));
            assertFalse(GameLog.since(mark, "Chunk dissolve applied to minecraft:shaders/core/terrain.fsh").isEmpty());
        } finally {
            GAME.client.gui.setScreen(null);
            ConfigStore.get().restore(before);
        }
    }
}
