/*
 * Checks the order in which RequestQueue hands out entries. An urgency class outranks priority,
 * cancelled entries vanish, reprioritised entries move, and an entry that is polled and then
 * requeued sorts back to the front. A second test shows refinement entries held back by the limit
 * given to pollNext, and the relative close comparison of doubles.
 */
package dev.quanovan.lod.stream;

import dev.quanovan.lod.TileKey;
import org.junit.jupiter.api.Test;

import static dev.quanovan.lod.stream.RequestQueue.Urgency.*;
import static org.junit.jupiter.api.Assertions.*;

class RequestQueueTest {
    private static TileKey key(int x) {
        return new TileKey(0, x, 0);
    }

    @Test
    void urgencyGoesFirstThenPriorityAndCancelledOrRequeuedEntriesFollowSuit() {
        RequestQueue queue = new RequestQueue();
        queue.enqueue(key(1), HIDDEN, -5, 1, false);
        queue.enqueue(key(2), VISIBLE, 3, 1, false);
        // Key 3 starts as COVER but is moved to HIDDEN before polling, which leaves key 5 as the
        // only COVER entry.
        queue.enqueue(key(3), COVER, 9, 1, false);
        queue.enqueue(key(4), VISIBLE, 1, 1, false);
        queue.enqueue(key(5), COVER, 2, 1, false);
        assertTrue(queue.coverQueued());

        // Key 2 is no longer wanted; key 3 becomes hidden.
        assertEquals(1, queue.cancelSome(entry -> !entry.key.equals(key(2)), 100));
        assertNull(queue.get(key(2)));
        queue.reprioritize(queue.get(key(3)), HIDDEN, -9);

        RequestQueue.Entry first = queue.pollNext(1);
        assertEquals(key(5), first.key);
        // Polling the only COVER entry clears coverQueued.
        assertFalse(queue.coverQueued());
        assertEquals(1, queue.runningCount());
        // Stale: back in the queue, where it sorts first again.
        queue.requeue(first);
        assertSame(first, queue.pollNext(1));
        queue.markReady(first);
        assertEquals(1, queue.readyCount());
        // remove takes the entry out of the ready count as well.
        queue.remove(first);
        assertEquals(0, queue.readyCount());

        assertEquals(key(4), queue.pollNext(1).key);
        // Within HIDDEN, key 3 at -9 comes out before key 1 at -5, so the smaller priority number
        // goes first.
        assertEquals(key(3), queue.pollNext(1).key);
        assertEquals(key(1), queue.pollNext(1).key);
        assertNull(queue.pollNext(1));
        // Keys 4, 3 and 1 are still counted as running. Key 5 was removed.
        assertEquals(3, queue.runningCount());
    }

    @Test
    void refinementsWaitWhileTheirLimitRuns() {
        RequestQueue queue = new RequestQueue();
        // This overload takes no urgency. The true flag marks both entries as refinements.
        queue.enqueue(key(1), 0, 1, true);
        queue.enqueue(key(2), 1, 1, true);
        assertTrue(queue.onlyRefinementsQueued());
        assertEquals(key(1), queue.pollNext(1).key);
        // With a limit of 1 and key 1 running, key 2 is held back.
        assertNull(queue.pollNext(1));
        queue.enqueue(key(3), VISIBLE, 5, 1, false);
        // A plain request passes the waiting refinement.
        assertEquals(key(3), queue.pollNext(1).key);
        // Raising the limit to 2 lets key 2 out while key 1 still runs.
        assertEquals(key(2), queue.pollNext(2).key);
        // A gap of 0.5 at 1000 counts as close, but 0.01 at 0.5 does not, so the tolerance is not
        // a fixed absolute one.
        assertTrue(RequestQueue.close(1000.0, 1000.5));
        assertFalse(RequestQueue.close(0.5, 0.51));
    }
}
