package dev.quanovan.net;

/** Versions and tile formats of the LOD exchange, and how a client and a server agree on one. */
public final class LodProtocol {
    /** The protocol versions this client speaks, lowest and highest. */
    public static final int MIN_VERSION = 1;
    public static final int MAX_VERSION = 1;

    /** The tile record format this client decodes. */
    public static final int TILE_FORMAT = 1;

    /** The most looks one mixture may blend that this client resolves; servers ask for 8 or more. */
    public static final int MIXTURE_LIMIT = 8;

    private LodProtocol() {}

    /**
     * The highest version both ranges hold, or -1 when they do not meet. Client 1-3 and server 2-5
     * agree on 3; client 1-1 and server 2-2 agree on nothing.
     */
    public static int negotiate(int clientMin, int clientMax, int serverMin, int serverMax) {
        int highest = Math.min(clientMax, serverMax);
        return highest >= Math.max(clientMin, serverMin) ? highest : -1;
    }
}
