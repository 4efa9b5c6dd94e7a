/*
 * Checks that ViewDetail's milestones fire only once, that a tile wait is recorded only for a tile
 * that stays in view until it arrives, and what the window report counts.
 */
package dev.quanovan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.TileKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ViewDetailTest {
    private static final long MS = 1_000_000L;

    @Test
    void milestonesFireOnceAndWaitsEndWhenTilesArrive() {
        ViewDetail view = new ViewDetail(0);
        TileKey near = new TileKey(0, 0, 0), far = new TileKey(2, 1, 1);
        assertFalse(view.frame(100 * MS, 2, 1).level0Complete());
        view.trackWaits(100 * MS, List.of(near, far), key -> false);
        // The far tile leaves the view unfilled: no wait is recorded for it.
        view.trackWaits(200 * MS, List.of(near), key -> false);
        ViewDetail.Milestones level0 = view.frame(300 * MS, 1, 0);
        assertTrue(level0.level0Complete());
        assertFalse(level0.viewComplete());
        // near arrives at 300 ms after being waited on since 100 ms, so one wait of 200 ms is
        // recorded.
        view.trackWaits(300 * MS, List.of(), Set.of(near)::contains);
        assertTrue(view.frame(400 * MS, 0, 0).viewComplete());
        // The view is still complete at 500 ms, but the milestone was already reported at 400 ms
        // and does not fire again.
        assertFalse(view.frame(500 * MS, 0, 0).viewComplete());
        assertEquals(300L, view.level0CompleteMs());
        assertEquals(400L, view.viewCompleteMs());
        assertNull(new ViewDetail(0).viewCompleteMs());

        Map<String, Object> window = view.window(500 * MS, 250 * MS);
        // A 250 ms window ending at 500 ms takes the frames at 300, 400 and 500 ms, but not the
        // one at 100 ms.
        assertEquals(3, window.get("sampledFrames"));
        assertEquals(1, window.get("waits"));
        assertEquals(200.0, window.get("waitMsMax"));
        assertEquals(0, window.get("stillWaiting"));
    }
}
