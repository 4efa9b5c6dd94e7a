package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.quanovan.lod.color.LookTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LodDispatcherTest {
    @Test
    void slowTicksHoldTheBackgroundUntilTheyAreFastAgain() {
        TickMonitor ticks = new TickMonitor();
        LodSessions sessions = new LodSessions(() -> null, (player, message) -> {}, problem -> {});
        // Held above 40 ms a tick, released below 30.
        LodDispatcher dispatcher = new LodDispatcher(sessions, new LookTable(16), ServerConfig.defaults(4),
                dimension -> null, Map.of(), (player, message) -> {}, ticks, true);
        long now = 0;
        for (int ms : new int[] {20, 45, 35, 25, 35}) {
            for (int i = 0; i < 60; i++) {
                ticks.tickStarted(now += 1_000_000_000L);
                ticks.tickEnded(now + ms * 1_000_000L);
            }
            dispatcher.step(0.05);
        }
        // Held at 45 ms, still at 35 (between the two), released at 25 and not held again at 35.
        assertEquals(2, dispatcher.pausedFrames());
        // An operator's hold holds whatever the ticks say.
        dispatcher.operatorHold(true);
        dispatcher.step(0.05);
        assertEquals(3, dispatcher.pausedFrames());
    }

    @Test
    void aSlowWriteLowersThePlayersRateAndAFastOneUnderItsLimitRaisesIt() {
        long slow = 150_000_000L, fast = 10_000_000L, middling = 50_000_000L;
        assertEquals(0.7, LodDispatcher.adjustRate(1.0, slow, false), 1e-9);
        assertEquals(LodDispatcher.MIN_RATE_FACTOR, LodDispatcher.adjustRate(0.06, slow, true), 1e-9);
        assertEquals(0.59, LodDispatcher.adjustRate(0.49, fast, true), 1e-9);
        assertEquals(1.0, LodDispatcher.adjustRate(0.95, fast, true), 1e-9);
        // Not limited, or neither slow nor fast: unchanged.
        assertEquals(0.49, LodDispatcher.adjustRate(0.49, fast, false), 1e-9);
        assertEquals(0.49, LodDispatcher.adjustRate(0.49, middling, true), 1e-9);
    }
}
