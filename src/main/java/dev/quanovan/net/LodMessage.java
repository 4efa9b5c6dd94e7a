package dev.quanovan.net;

import dev.quanovan.lod.TileKey;

import java.util.List;

/**
 * One message of the LOD exchange. Hello, Want, Cancel and Rate go from the client to the server;
 * Welcome, Refuse, Tiles and Changed come back; either side may send Bye. {@link LodCodec} writes
 * and reads them; session ids tie requests and answers to the Welcome they belong to.
 */
public sealed interface LodMessage {
    /** The message's name, for logs and protocol errors. */
    default String kind() {
        return getClass().getSimpleName();
    }

    /** The client's opening: the versions it speaks, what it decodes, how far and how fast it wants tiles. */
    record Hello(int minVersion, int maxVersion, int tileFormat, int mixtureLimit, int radiusChunks,
            int rateKiBps) implements LodMessage {}

    /** The server accepts: the agreed version, its world, registries, the player's dimension and session id. */
    record Welcome(int version, String worldId, long registryFingerprint, String dimension, int session,
            Limits limits) implements LodMessage {}

    /** The server declines a Hello; it speaks versions {@code minVersion} to {@code maxVersion}. */
    record Refuse(int code, String reason, int minVersion, int maxVersion) implements LodMessage {}

    /** Tiles the client wants, oldest want first. */
    record Want(int session, List<WantEntry> entries) implements LodMessage {}

    /** Wants the client no longer needs answered. */
    record Cancel(int session, List<TileKey> keys) implements LodMessage {}

    /** The client's own bandwidth cap; 0 or less leaves only the server's. */
    record Rate(int session, int kiBps) implements LodMessage {}

    /** Answers to wants, with the look definitions their records use that the session has not had yet. */
    record Tiles(int session, byte[] definitions, List<TileEntry> entries) implements LodMessage {}

    /** Tiles the client was sent that have since been rebuilt. */
    record Changed(int session, List<TileKey> keys) implements LodMessage {}

    /** The sender leaves the exchange for the rest of the connection, saying why. */
    record Bye(boolean fromServer, String reason) implements LodMessage {}

    /**
     * One wanted tile. A hole is a tile the client draws nothing for, served first; a non-zero
     * {@code cachedHash} names the copy the client holds, so an unchanged tile need not be sent.
     */
    record WantEntry(TileKey key, int id, boolean hole, long cachedHash) {}

    enum Status { TILE, UNCHANGED, UNAVAILABLE }

    /**
     * One answer. A TILE carries its record; UNCHANGED confirms the client's cached hash; UNAVAILABLE
     * says why not and when to ask again (0: no suggestion).
     */
    record TileEntry(TileKey key, Status status, boolean provisional, long hash, byte[] record, int reason,
            int retryMillis) {
        public static TileEntry tile(TileKey key, boolean provisional, long hash, byte[] record) {
            return new TileEntry(key, Status.TILE, provisional, hash, record, 0, 0);
        }

        public static TileEntry unchanged(TileKey key, long hash) {
            return new TileEntry(key, Status.UNCHANGED, false, hash, null, 0, 0);
        }

        public static TileEntry unavailable(TileKey key, int reason, int retryMillis) {
            return new TileEntry(key, Status.UNAVAILABLE, false, 0, null, reason, retryMillis);
        }
    }

    /** What the server grants each session. */
    record Limits(int maxRadiusChunks, int maxOutstanding, int requestsPerSecond, int playerKiBps,
            boolean serveGeneratedTerrain, boolean serveSavedChunks) {}
}
