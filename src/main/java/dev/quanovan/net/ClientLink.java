package dev.quanovan.net;

import java.util.function.Consumer;

/**
 * The client's side of the LOD exchange with one server connection: says Hello when the server
 * can take it, keeps the current Welcome, and hands tile messages on while the session is live.
 * Anything that ends the session (a refusal, a Bye from either side, a message it cannot read)
 * leaves it for the rest of the connection and tells the listener why, so the client falls back
 * to building its LODs itself.
 *
 * State is written before a message goes out, so a reply delivered inside {@code send} (or a
 * {@link #bye} from inside {@link Listener#welcome}) finds the link already in its new state.
 */
public final class ClientLink {
    public interface Listener {
        /** The server accepted, or started a new session after a dimension change. */
        void welcome(LodMessage.Welcome welcome);

        /** No server LODs on this connection, or no more of them. */
        void fallback(State state, String reason);

        void tiles(LodMessage.Tiles tiles);

        void changed(LodMessage.Changed changed);
    }

    public enum State {
        /** Not in a world. */
        DISCONNECTED,
        /** The world runs on this client's own server, which builds LODs in-process. */
        INTEGRATED,
        /** Server LODs are off in this client's settings. */
        DISABLED,
        /** The server does not take the LOD channel: it runs without the mod. */
        UNSUPPORTED,
        /** Hello sent, no answer yet. */
        WAITING,
        ACTIVE,
        REFUSED,
        /** Left by a Bye from either side. */
        ENDED,
        /** The server sent a message this client could not read; it was told Bye. */
        FAILED
    }

    private final Consumer<byte[]> send;
    private final Listener listener;

    // Written on the network and client threads, read by the F3 line and the remote session.
    private volatile State state = State.DISCONNECTED;
    private volatile LodMessage.Welcome welcome;
    private volatile String reason = "not connected";

    public ClientLink(Consumer<byte[]> send, Listener listener) {
        this.send = send;
        this.listener = listener;
    }

    /** A world was joined: say Hello when the server can be asked, else tell the listener why not. */
    public void connected(boolean integrated, boolean canSend, boolean serverEnabled, int radiusChunks,
            int rateKiBps) {
        welcome = null;
        if (integrated) {
            fallBack(State.INTEGRATED, "integrated server; LODs are built in-process");
        } else if (!serverEnabled) {
            fallBack(State.DISABLED, "server LODs are off in the settings");
        } else if (!canSend) {
            fallBack(State.UNSUPPORTED, "the server does not have the mod");
        } else {
            state = State.WAITING;
            reason = "hello sent, waiting for the server";
            send.accept(LodCodec.encode(new LodMessage.Hello(LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION,
                    LodProtocol.TILE_FORMAT, LodProtocol.MIXTURE_LIMIT, radiusChunks, rateKiBps)));
        }
    }

    /** One message from the server. Messages after the session ended are dropped. */
    public void receive(byte[] data) {
        LodMessage message;
        try {
            message = LodCodec.decodeClientbound(data);
        } catch (ProtocolException error) {
            if (live()) {
                leave(State.FAILED, "protocol error: " + error.getMessage());
            }
            return;
        }
        if (!live()) {
            return;
        }
        switch (message) {
            case LodMessage.Welcome next -> {
                // A later Welcome replaces the first: the player changed dimension.
                welcome = next;
                state = State.ACTIVE;
                listener.welcome(next);
            }
            case LodMessage.Refuse refuse -> fallBack(State.REFUSED, "refused: " + refuse.reason()
                    + " (the server speaks protocol " + refuse.minVersion() + "-" + refuse.maxVersion() + ")");
            case LodMessage.Tiles tiles -> {
                if (state == State.ACTIVE) {
                    listener.tiles(tiles);
                }
            }
            case LodMessage.Changed changed -> {
                if (state == State.ACTIVE) {
                    listener.changed(changed);
                }
            }
            // The server has dropped the session already; no Bye goes back.
            case LodMessage.Bye bye -> fallBack(State.ENDED, "ended by the server: " + bye.reason());
            default -> leave(State.FAILED, "unexpected message kind " + message.kind());
        }
    }

    /** Leave the exchange for the rest of this connection, telling the server why. */
    public void bye(String reason) {
        if (live()) {
            leave(State.ENDED, reason);
        }
    }

    /** The connection closed; the next join starts over. */
    public void disconnected() {
        welcome = null;
        state = State.DISCONNECTED;
        reason = "not connected";
    }

    public State state() {
        return state;
    }

    /** The live session's Welcome, or null. */
    public LodMessage.Welcome welcome() {
        return welcome;
    }

    /** The F3 line. */
    public String statusLine() {
        // The welcome is kept only while the session is live.
        LodMessage.Welcome current = welcome;
        if (current != null) {
            return "LOD server: session " + current.session() + " in " + current.dimension() + ", protocol "
                    + current.version() + ", world " + current.worldId();
        }
        return "LOD server: " + reason;
    }

    private boolean live() {
        return state == State.WAITING || state == State.ACTIVE;
    }

    private void leave(State next, String why) {
        fallBack(next, why);
        send.accept(LodCodec.encode(new LodMessage.Bye(false, why)));
    }

    private void fallBack(State next, String why) {
        welcome = null;
        state = next;
        reason = why;
        listener.fallback(next, why);
    }
}
