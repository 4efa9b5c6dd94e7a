/*
 * Exercises ConfigFile reading and writing. A missing file yields defaults that survive a write
 * and a read back. Bad or unknown entries are each reported and fall back to defaults. A file that
 * is not an object of settings yields defaults with a single report.
 */
package dev.quanovan.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConfigFileTest {
    /**
     * Defaults depend on the machine, so every read and every default in these tests uses this
     * same one.
     */
    private static final Machine MACHINE = new Machine(8, 32L << 30);

    @Test
    void missingFileGivesDefaultsThatWriteAndReadBack(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config").resolve("macos_voxel.json");
        // Passing fail as the log sink makes any reported line fail the test, so a missing file
        // must be read without reporting anything.
        ConfigFile.Loaded missing = ConfigFile.read(file, MACHINE, line -> fail(line));
        assertEquals(ConfigFile.Status.MISSING, missing.status());
        assertEquals(LodConfig.defaults(MACHINE), missing.config());

        LodConfig edited = missing.config().withRadiusChunks(5000).withGenerationThreads(30)
                .withPackQuality(LodConfig.PackQuality.LOW).withDistantFog(LodConfig.FogStrength.OFF);
        // The file sits in a config directory that does not exist yet, so this write has to create
        // it.
        ConfigFile.write(file, edited);
        // The pack quality is written lower-cased under the key shaderPackQuality.
        assertTrue(Files.readString(file).contains("\"shaderPackQuality\": \"low\""));
        ConfigFile.Loaded loaded = ConfigFile.read(file, MACHINE, line -> fail(line));
        assertEquals(ConfigFile.Status.LOADED, loaded.status());
        assertEquals(edited, loaded.config());
        assertEquals(LodConfig.KEYS, List.copyOf(loaded.fromFile()));
    }

    @Test
    void badNumbersNonPlainValuesAndUnknownKeysAreReported(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("macos_voxel.json");
        Files.writeString(file, """
                {"version": 1, "radiusChunks": 4, "quality": "ULTRA", "gpuMemoryGiB": 2.5,
                 "distantFog": ["off"], "tintLevels": true, "colour": "red"}""");
        List<String> log = new ArrayList<>();
        ConfigFile.Loaded loaded = ConfigFile.read(file, MACHINE, log::add);
        LodConfig defaults = LodConfig.defaults(MACHINE);

        assertEquals(defaults.withQuality(LodConfig.Quality.ULTRA).withTintLevels(true), loaded.config());
        // Only keys whose values were accepted count as coming from the file; version is accepted
        // without appearing here or in the log.
        assertEquals(List.of("quality", "tintLevels"), List.copyOf(loaded.fromFile()));
        assertEquals(4, log.size(), log::toString);
        assertTrue(log.get(0).contains("radiusChunks must be a whole number of at least 8, got '4'"));
        assertTrue(log.get(1).contains("gpuMemoryGiB must be a whole number from 1 to 16, got '2.5'"));
        assertTrue(log.get(2).contains("distantFog is not a plain value"));
        assertTrue(log.get(3).endsWith("unknown key 'colour' ignored"));
    }

    @Test
    void unreadableFileGivesDefaults(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("macos_voxel.json");
        // A top-level JSON array is not an object of settings, so the whole file is treated as
        // unreadable.
        Files.writeString(file, "[1, 2]");
        List<String> log = new ArrayList<>();
        ConfigFile.Loaded loaded = ConfigFile.read(file, MACHINE, log::add);
        assertEquals(ConfigFile.Status.UNREADABLE, loaded.status());
        assertEquals(LodConfig.defaults(MACHINE), loaded.config());
        assertEquals(1, log.size());
    }
}
