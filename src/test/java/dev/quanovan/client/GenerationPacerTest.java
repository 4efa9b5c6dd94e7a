package dev.quanovan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class GenerationPacerTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    void stepsDownUnderPausesAndUpAfterCalm() {
        AtomicLong pauseMillis = new AtomicLong();
        GenerationPacer pacer = new GenerationPacer(6, pauseMillis::get, true, 0);
        assertEquals(6, pacer.allowed());
        // 300 ms of pauses in the window is over the budget: one task less per second while it lasts.
        pauseMillis.set(300);
        pacer.update(SECOND);
        assertEquals(5, pacer.allowed());
        pacer.update(SECOND + SECOND / 2);
        assertEquals(5, pacer.allowed());
        pacer.update(2 * SECOND);
        assertEquals(4, pacer.allowed());
        // The pauses leave the window at 11 s, but a task more comes only 10 s after the last change.
        pacer.update(11 * SECOND);
        assertEquals(4, pacer.allowed());
        pacer.update(12 * SECOND);
        assertEquals(5, pacer.allowed());
        pacer.update(13 * SECOND);
        assertEquals(5, pacer.allowed());
        assertEquals(2, pacer.decreases());
        assertEquals(1, pacer.increases());

        // Fast mode lets the pacer keep counting; going smooth again starts from the full allowance.
        pacer.setSmooth(false, 14 * SECOND);
        pacer.setSmooth(true, 15 * SECOND);
        assertEquals(6, pacer.allowed());
    }
}
