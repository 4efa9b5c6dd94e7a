/*
 * Runs a whole benchmark in a fresh world with radius 8, one measured second and no warm-up, and
 * lets it stop the client itself. It then checks the single JSON report under the game directory's
 * bench folder, the server's time of day, and the log lines for the report, the exit and the
 * session close.
 */
package dev.quanovan.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.quanovan.game.Game;
import dev.quanovan.game.GameLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A benchmark run: it measures, writes its report and ends the game. */
@Tag("vitrail")
class BenchmarkTest {
    static {
        // Set in a static block so the mod reads them when Game.start runs.
        System.setProperty("quanoVan.lodRadius", "8");
        System.setProperty("quanoVan.benchSeconds", "1");
        System.setProperty("quanoVan.benchWarmupSeconds", "0");
    }

    @Test
    void theBenchmarkWritesItsReportAndEndsTheRun() throws IOException {
        Game game = Game.start().join("bench");
        // The benchmark ends the run itself; frames run until the client stops, failing after 20
        // s.
        game.until(() -> !game.client.isRunning(), 20_000, "the end of the benchmark");
        game.client.destroy();

        List<Path> reports;
        try (Stream<Path> files = Files.list(game.dir.resolve("bench"))) {
            reports = files.toList();
        }
        // One run writes exactly one report.
        assertEquals(1, reports.size());
        JsonObject report = JsonParser.parseString(Files.readString(reports.getFirst())).getAsJsonObject();
        assertEquals(Benchmark.SCHEMA, report.get("schema").getAsString());
        assertTrue(report.getAsJsonObject("frames").get("count").getAsInt() > 0);
        // The run's time of day was set on the integrated server: noon.
        long time = game.server().overworld().getDayTime();
        // Noon is day time 6000; the window up to 6400 leaves room for the day to move on while
        // the run lasts.
        assertTrue(time >= 6000 && time < 6400, "time " + time);
        JsonObject extra = report.getAsJsonObject("extra");
        assertEquals("vitrail", extra.getAsJsonObject("lod").get("renderer").getAsString());
        assertTrue(extra.getAsJsonObject("frameCosts").size() > 0 && extra.has("queue"), extra.keySet()::toString);
        assertTrue(GameLog.has("BENCH {\"schema\":\"" + Benchmark.SCHEMA + "\""));
        assertTrue(GameLog.has("Dev exit: benchmark complete"));
        assertTrue(GameLog.has("LOD session closed"));
    }
}
