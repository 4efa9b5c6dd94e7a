package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.net.LodMessage;
import dev.quanovan.server.dev.FakeSessions;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Fake clients against the server's own session code, through encoded messages only. */
class FakeSessionsTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void fakesSayHelloAndWantWithinTheQuota() throws InterruptedException {
        // Two requests a second and room for 100 outstanding wants per session.
        LodMessage.Limits limits = new LodMessage.Limits(64, 100, 2, 1024, true, true);
        List<String> problems = new CopyOnWriteArrayList<>();
        FakeSessions[] fakes = new FakeSessions[1];
        LodSessions sessions = new LodSessions(() -> new LodSessions.ServerInfo(true, "world-1", 7L, limits),
                (player, bytes) -> fakes[0].receive(player, bytes), problems::add);
        fakes[0] = new FakeSessions(2, 100, -50, OVERWORLD, (player, bytes) -> sessions.receive(player, OVERWORLD, bytes));
        Map<UUID, FakeSessions.Position> positions = new ConcurrentHashMap<>();
        boolean[] running = {true};
        fakes[0].start(() -> running[0], position -> positions.put(position.id(), position));
        try {
            long deadline = System.nanoTime() + 10_000_000_000L;
            while (System.nanoTime() < deadline && !(positions.size() == 2 && positions.keySet().stream()
                    .allMatch(id -> sessions.session(id) != null && sessions.session(id).outstanding() > 0))) {
                Thread.sleep(50);
            }
            // Keep asking for a while: the fakes must pace themselves under the server's bank.
            Thread.sleep(1500);
        } finally {
            running[0] = false;
        }
        assertEquals(2, positions.size());
        for (FakeSessions.Position position : positions.values()) {
            assertTrue(fakes[0].owns(position.id()));
            assertTrue(Math.hypot(position.x() - 100.5, position.z() + 49.5) > 1, "the fakes fly away from the spawn");
            LodSessions.Session session = sessions.session(position.id());
            assertNotNull(session, "each fake was welcomed");
            // Wanted well past 100 tiles (some cancelled as the fake flies on), but never asked more
            // than the server keeps.
            assertTrue(session.outstanding() > 50 && session.outstanding() <= 100, "outstanding " + session.outstanding());
            assertEquals(0, session.dropped);
        }
        assertTrue(sessions.statusLine().contains("hello 2, refused 0, protocol errors 0, stale 0, over quota 0"),
                sessions.statusLine());
        assertEquals(List.of(), problems);
        assertTrue(fakes[0].statusLine().contains("2 welcomes, 0 ended"), fakes[0].statusLine());
    }
}
