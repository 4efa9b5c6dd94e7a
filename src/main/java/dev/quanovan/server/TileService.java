package dev.quanovan.server;

import dev.quanovan.lod.TileKey;

import java.util.List;
import java.util.function.Consumer;

/** The tiles of one dimension as the dispatcher sees them: what can be served, what is ready. */
interface TileService {
    /** A wanted tile and its priority: its distance from the nearest asking player, 0 for holes. */
    record Request(TileKey key, double distance) {}

    /** Whether this dimension has data for the tile at all. */
    boolean servable(TileKey key);

    /** The tile as it may be sent now, or null while it is not ready. */
    Built current(TileKey key);

    /** Whether the ready tile is due for a rebuild. */
    boolean outdated(TileKey key);

    /**
     * One dispatcher frame: builds {@code requests} nearest first, keeps {@code held} (tiles the
     * players were sent) resident, holds background work when asked, and hands each newly ready
     * tile to {@code produced}.
     */
    void frame(List<Request> requests, List<TileKey> held, boolean holdBackground, Consumer<Built> produced);
}
