package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TickMonitorTest {
    @Test
    void meanOfTheLastTicksAndZeroWithoutAny() {
        TickMonitor ticks = new TickMonitor();
        assertEquals(0.0, ticks.meanMs(60));
        // Ticks of 10, 20, 30 and 40 ms; an end without a start counts nothing.
        long now = 0;
        for (int ms = 10; ms <= 40; ms += 10) {
            ticks.tickStarted(now += 1_000_000_000L);
            ticks.tickEnded(now + ms * 1_000_000L);
        }
        ticks.tickEnded(now + 999_000_000L);
        assertEquals(35.0, ticks.meanMs(2), 1e-9);
        assertEquals(25.0, ticks.meanMs(60), 1e-9);
        // Past the kept history, the oldest ticks drop out.
        for (int i = 0; i < TickMonitor.CAPACITY; i++) {
            ticks.tickStarted(now += 1_000_000_000L);
            ticks.tickEnded(now + 5_000_000L);
        }
        assertEquals(5.0, ticks.meanMs(1000), 1e-9);
    }
}
