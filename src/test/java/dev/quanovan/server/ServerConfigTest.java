/*
 * Checks that loading server settings survives bad input. locate renames a file under the old name
 * and logs it. load keeps the default for each bad, non-plain or unknown key and logs one line for
 * it, and clamps resumeTickMs to pauseTickMs. A file that is not JSON gives the plain defaults
 * with one line.
 */
package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {
    private static final String SETTINGS = "Metalith server settings";

    @Test
    void badValuesKeepTheirDefaultsWithALineEachAndResumeStaysWithinPause(@TempDir Path dir) throws Exception {
        Path old = dir.resolve(ServerConfig.OLD_FILE_NAME);
        Files.writeString(old, """
                {"version": 1, "enabled": "yes", "workers": 4.0, "maxRadiusChunks": 4, "playerKiBps": 2048,
                 "exposedWallBandsOnly": [true], "pauseTickMs": 20, "resumeTickMs": 50, "colour": 3}""");
        List<String> log = new ArrayList<>();
        Path file = ServerConfig.locate(dir, log::add);
        ServerConfig config = ServerConfig.load(file, 8, null, log::add);

        // Only playerKiBps and pauseTickMs are taken from the file as written; resumeTickMs is
        // expected at 20, not the file's 50, because 50 is above pauseTickMs 20.
        ServerConfig expected = ServerConfig.with(ServerConfig.defaults(8),
                Map.of("playerKiBps", "2048", "pauseTickMs", "20", "resumeTickMs", "20"), message -> {});
        assertEquals(expected, config);
        // The list is compared in order: the rename line comes first, the non-plain value next,
        // then the bad and unknown keys in file order, and the resume clamp last.
        assertEquals(List.of(
                SETTINGS + ": renamed " + old + " to " + file,
                SETTINGS + ": exposedWallBandsOnly is not a plain value; using the default",
                SETTINGS + ": enabled must be true or false, got 'yes'; keeping true",
                SETTINGS + ": workers must be a whole number from 1 to 64, got '4.0'; keeping 2",
                SETTINGS + ": maxRadiusChunks must be a whole number from 8 to 4096, got '4'; keeping 1024",
                SETTINGS + ": unknown key 'colour' ignored",
                SETTINGS + ": resumeTickMs 50 above pauseTickMs 20; using 20"), log);

        // Not JSON: the defaults, with one line.
        log.clear();
        // A truncated object, so parsing fails outright rather than key by key.
        Files.writeString(file, "{ \"enabled\": ");
        assertEquals(ServerConfig.defaults(8), ServerConfig.load(file, 8, null, log::add));
        assertEquals(1, log.size());
        assertTrue(log.getFirst().startsWith(SETTINGS + " are not valid JSON"), log::toString);
    }
}
