package dev.quanovan.server;

import dev.quanovan.lod.TileKey;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;
import dev.quanovan.net.LodProtocol;
import dev.quanovan.net.ProtocolException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The server side of the LOD connection: what each player's client asked for and is still
 * waiting on.
 *
 * The class is transport-blind: it parses client messages, answers them through a {@link
 * Transport}, and hands the outstanding wants back through {@link #snapshot}. Protocol violations
 * get one Bye and then ignored traffic, so a corrupt client never gets the server to parse on.
 */
public final class LodSessions {
    /** Delivers encoded server messages to a player's client, in order. */
    public interface Transport {
        /**
         * Implementations are called while this class's lock is held, so they should not call back
         * into this class from another thread and wait for it.
         */
        void send(UUID player, byte[] message);

        /** Sends the message, then runs {@code written}. */
        default void send(UUID player, byte[] message, Runnable written) {
            // Runs written only after send returns; if send throws, written never runs.
            send(player, message);
            written.run();
        }
    }

    /** What the server offers a session: whether serving is on, the world and its limits. */
    public record ServerInfo(
            boolean enabled,
            String worldId,
            long registryFingerprint,
            LodMessage.Limits limits) {}

    /** One client still served a view of this tick — its demands and its bandwidth allowance. */
    public record View(
            UUID player,
            int session,
            String dimension,
            int radiusChunks,
            int rateKiBps,
            List<LodMessage.WantEntry> wants) {}

    /** Session lifecycle events. */
    public interface Listener {
        /** A client's session is up — at Hello, or again under a new id after a dimension change. */
        default void started(UUID player, int session, String dimension) {}

        /** A client's session is over (bye, protocol violation, or disconnect). */
        default void ended(UUID player) {}
    }

    /** One client's live session. Fields are only touched under the class lock. */
    public static final class Session {
        final UUID player;
        int id;
        String dimension;
        final int version;

        /** What the client asked to see, clamped to the server's cap at Hello. */
        final int radiusChunks;

        int rateKiBps;

        /** Demanded and not yet answered, insertion-ordered: the newest demand supersedes. */
        final LinkedHashMap<TileKey, LodMessage.WantEntry> outstanding = new LinkedHashMap<>();

        long dropped;

        /**
         * Credit of want-equivalent messages ({@link #admit}): refills at the server's request
         * quota per second and banks up to two seconds. Negative until the first message.
         */
        double requestTokens = -1;

        long refilledNanos;

        /** Want-equivalent messages refused over the session's lifetime. */
        long refusedMessages;

        Session(
                UUID player,
                int id,
                String dimension,
                int version,
                int radiusChunks,
                int rateKiBps) {
            this.player = player;
            this.id = id;
            this.dimension = dimension;
            this.version = version;
            this.radiusChunks = radiusChunks;
            this.rateKiBps = rateKiBps;
        }

        public int id() {
            return id;
        }

        public String dimension() {
            return dimension;
        }

        public int radiusChunks() {
            return radiusChunks;
        }

        public int outstanding() {
            return outstanding.size();
        }
    }

    /** Refused messages after which a session is ended as a request flood. */
    static final int FLOOD_MESSAGES = 200;

    /** What one cancel costs against the request bank ({@link #admit}), as a fraction of a want. */
    static final double CANCEL_COST = 0.2;

    /** Process-wide session ids; the id of a superseded session stops matching. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Supplier<ServerInfo> info;
    private final Transport transport;
    private final Consumer<String> problems;
    /**
     * Starts as a no-op, so events fired before listener(...) is set are dropped.
     */
    private volatile Listener listener =
            new Listener() {};

    private final Map<UUID, Session> sessions = new HashMap<>();

    /** Players whose current session already ended, until that connection disconnects. */
    private final Map<UUID, String> closed = new HashMap<>();

    // Diagnostics for the admin's status line.
    private long helloCount, refusals, protocolErrors, staleMessages, refusedRequests;

    public LodSessions(
            Supplier<ServerInfo> info, Transport transport, Consumer<String> problems) {
        this.info = info;
        this.transport = transport;
        this.problems = problems;
    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Handle one inbound client message. Messages of a player whose session was ended for a
     * violation are ignored until that player disconnects; wants, cancels and rate changes are
     * charged against the session's request bank.
     */
    public synchronized void receive(UUID player, String dimension, byte[] bytes) {
        // Checked before decoding, so a client ended for a violation costs no parsing until it
        // disconnects. A plain Bye does not put the player here, so that player may send Hello
        // again.
        if (closed.containsKey(player)) return;

        LodMessage message;
        try {
            message = LodCodec.decodeServerbound(bytes);
        } catch (ProtocolException error) {
            end(player, "protocol error: " + error.getMessage());
            return;
        }
        switch (message) {
            case LodMessage.Hello hello -> hello(player, dimension, hello);
            // current runs before admit, so a message for a stale session id is counted as stale
            // and is not charged to the bank.
            case LodMessage.Want want ->
                    current(player, want.session())
                            .filter(s -> admit(s, 1.0))
                            .ifPresent(s -> want(s, want));
            // Cancels are charged too, at a fifth of a want, so they cannot be spammed for free.
            case LodMessage.Cancel cancel ->
                    current(player, cancel.session())
                            .filter(s -> admit(s, CANCEL_COST))
                            .ifPresent(
                                    session -> {
                                        for (TileKey key : cancel.keys()) {
                                            session.outstanding.remove(key);
                                        }
                                    });
            case LodMessage.Rate rate ->
                    current(player, rate.session())
                            .filter(s -> admit(s, 1.0))
                            .ifPresent(session -> session.rateKiBps = rate.kiBps());
            // Leaving by Bye does not mark the player closed, so a later Hello starts a fresh
            // session.
            case LodMessage.Bye ignored -> {
                if (sessions.remove(player) != null) listener.ended(player);
            }
            // Any other decoded kind ends the session, the same as a decode failure.
            default -> end(player, "unexpected message kind " + message.kind());
        }
    }

    private void hello(UUID player, String dimension, LodMessage.Hello hello) {
        helloCount++;
        ServerInfo server = info.get();
        // A negative result means no version was agreed.
        int version = LodProtocol.negotiate(
                hello.minVersion(),
                hello.maxVersion(),
                1,
                1);
        LodMessage.Refuse refuse = null;
        if (!server.enabled()) {
            refuse = new LodMessage.Refuse(2, "LOD serving is off on this server",
                    1, 1);
        } else if (version < 0) {
            refuse = new LodMessage.Refuse(1,
                    "protocol " + hello.minVersion() + "-" + hello.maxVersion() + " not supported",
                    1, 1);
        } else if (hello.tileFormat() != 1 || hello.mixtureLimit() < 8) {
            // The only tile format the server serves; nothing to fall back to.
            refuse = new LodMessage.Refuse(3,
                    "tile format " + hello.tileFormat() + " with mixtures of " + hello.mixtureLimit(),
                    1, 1);
        }
        // Runs before the refusal is sent, so a refused repeat Hello still ends the player's
        // previous session. ended fires before any started of the replacement.
        if (sessions.remove(player) != null) listener.ended(player); // a new hello supersedes
        if (refuse != null) {
            refusals++;
            transport.send(player, LodCodec.encode(refuse));
            return;
        }
        // Only the radius is clamped; the requested rate is taken as sent.
        Session session = new Session(
                player,
                NEXT_ID.getAndIncrement(),
                dimension,
                version,
                Math.min(hello.radiusChunks(), server.limits().maxRadiusChunks()),
                hello.rateKiBps());
        sessions.put(player, session);
        welcome(session, server);
        // Fired after the Welcome is sent, so listeners see the session only once the client has
        // been sent its id.
        listener.started(player, session.id, dimension);
    }

    private void welcome(Session session, ServerInfo server) {
        transport.send(
                session.player,
                LodCodec.encode(new LodMessage.Welcome(
                        session.version,
                        server.worldId(),
                        server.registryFingerprint(),
                        session.dimension,
                        session.id,
                        server.limits())));
    }

    /**
     * Charge a want-equivalent message against the request bank, false when it is refused:
     * the credit refills at the request quota per second and banks up to two seconds, so a
     * catching-up view spends banked credit but only the steady rate is sustainable. A
     * refused message is not acted on, and {@link #FLOOD_MESSAGES} refusals end the session.
     */
    private boolean admit(Session session, double cost) {
        int rate = info.get().limits().requestsPerSecond();
        long now = System.nanoTime();
        if (session.requestTokens < 0) {
            session.requestTokens = 2.0 * rate; // two seconds of credit to open with
        } else {
            // With 50 requests per second the bank caps at 100; 40 tokens left and 0.5 s idle
            // refill to 65.
            session.requestTokens = Math.min(
                    2.0 * rate,
                    session.requestTokens + (now - session.refilledNanos) / 1e9 * rate);
        }
        // Stamped on every call, refused or not, so each interval is credited exactly once.
        session.refilledNanos = now;
        if (session.requestTokens >= cost) {
            session.requestTokens -= cost;
            return true;
        }
        session.refusedMessages++;
        refusedRequests++;
        // This counts refusals over the session's lifetime, not consecutive ones. end() removes
        // the session, and the false return keeps this message from being acted on.
        if (session.refusedMessages >= FLOOD_MESSAGES) {
            end(session.player, "request flood (" + session.refusedMessages
                    + " messages over " + rate + " per second)");
        }
        return false;
    }

    private void want(Session session, LodMessage.Want want) {
        int limit = info.get().limits().maxOutstanding();
        for (LodMessage.WantEntry entry : want.entries()) {
            // At the cap only a re-demand of an already wanted key fits; new keys are dropped,
            // so a client cannot pin unbounded server bookkeeping.
            if (session.outstanding.size() >= limit && !session.outstanding.containsKey(entry.key())) {
                session.dropped++;
            } else {
                // Putting an existing key replaces its entry but keeps the key's original place in
                // the insertion order.
                session.outstanding.put(entry.key(), entry);
            }
        }
    }

    /** The session this message belongs to, or empty (counting a stale straggler) otherwise. */
    private Optional<Session> current(UUID player, int id) {
        Session session = sessions.get(player);
        if (session != null && session.id == id) return Optional.of(session);
        // Also counted when the player has no session at all.
        staleMessages++;
        return Optional.empty();
    }

    private void end(UUID player, String reason) {
        protocolErrors++;
        if (sessions.remove(player) != null) listener.ended(player);
        // Marked closed before the Bye is sent, so anything the client sends afterwards is dropped
        // at receive.
        closed.put(player, reason);
        transport.send(player, LodCodec.encode(new LodMessage.Bye(true, reason)));
        problems.accept("LOD session of " + player + " ended: " + reason);
    }

    /** The player's dimension changed; their in-flight wants belong to the old one. */
    public synchronized void dimensionChanged(UUID player, String dimension) {
        Session session = sessions.get(player);
        if (session == null || session.dimension.equals(dimension)) return;
        // The Session object is kept, so the request bank, refusal count, radius and rate carry
        // over. Only the id, dimension and wants reset.
        session.id = NEXT_ID.getAndIncrement(); // any in-flight traffic of the old id is stale now
        session.dimension = dimension;
        session.outstanding.clear();
        // The new Welcome carries the new id; wants still sent under the old id now count as
        // stale.
        welcome(session, info.get());
        listener.started(player, session.id, dimension);
    }

    public synchronized void disconnected(UUID player) {
        if (sessions.remove(player) != null) listener.ended(player);
        closed.remove(player);
    }

    /**
     * The sessions to build for this tick, wants ordered on the player's side: hole fixes
     * before coverage. At most {@code maxWants} entries per client, never more than the client
     * asked for.
     */
    public synchronized List<View> snapshot(int maxWants) {
        List<View> views = new ArrayList<>(sessions.size());
        for (Session session : sessions.values()) {
            // With maxWants 3 and outstanding [c1, h1, c2, h2] (h marks a hole), the view is h1,
            // h2, c1.
            List<LodMessage.WantEntry> wants = new ArrayList<>(Math.min(maxWants, session.outstanding.size()));
            // Wants are copied, not removed; they stay outstanding until answered, cancelled or
            // cleared.
            for (LodMessage.WantEntry want : session.outstanding.values()) {
                if (wants.size() >= maxWants) break;
                if (want.hole()) wants.add(want);
            }
            for (LodMessage.WantEntry want : session.outstanding.values()) {
                if (wants.size() >= maxWants) break;
                if (!want.hole()) wants.add(want);
            }
            views.add(new View(
                    session.player,
                    session.id,
                    session.dimension,
                    session.radiusChunks,
                    session.rateKiBps,
                    wants));
        }
        return views;
    }

    /** A tile of this session went out; it no longer needs serving. */
    public synchronized void answered(UUID player, int session, TileKey key) {
        Session current = sessions.get(player);
        // The id check keeps a tile built for a superseded session from clearing a key the new
        // session demands again.
        if (current != null && current.id == session) current.outstanding.remove(key);
    }

    /** Close one client's live session and tell its mod why the connection is ending. */
    public synchronized void bye(UUID player, String reason) {
        // Unlike end(), this leaves the player out of closed, so the client may send Hello again.
        // With no live session, nothing is sent.
        if (sessions.remove(player) != null) {
            listener.ended(player);
            transport.send(player, LodCodec.encode(new LodMessage.Bye(true, reason)));
        }
    }

    public synchronized Session session(UUID player) {
        return sessions.get(player);
    }

    public synchronized int active() {
        return sessions.size();
    }

    public synchronized String statusLine() {
        int outstanding = 0;
        for (Session session : sessions.values()) outstanding += session.outstanding.size();
        return "sessions " + sessions.size()
                + " (hello " + helloCount
                + ", refused " + refusals
                + ", protocol errors " + protocolErrors
                + ", stale " + staleMessages
                + ", over quota " + refusedRequests
                + "), outstanding " + outstanding;
    }
}
