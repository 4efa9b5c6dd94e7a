/*
 * Drives a ClientLink against a real LodSessions with no network between them. Each side's sender
 * appends encoded bytes to a queue, and pump carries them across until both queues are empty.
 * Mutable fields steer each test: serving feeds the ServerInfo the sessions read, wire can rewrite
 * a client message before it is queued, and onWelcome runs inside the listener's welcome. Listener
 * calls are logged as strings in events and server warnings in problems, and the tests assert on
 * both lists.
 */
package dev.quanovan.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.TileKey;
import dev.quanovan.server.LodSessions;
import dev.quanovan.server.ServerConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

/** The client's link against the server's own session code, joined by queues of encoded messages. */
class ClientLinkTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * One player for the whole test instance. Every message pump delivers is attributed to it.
     */
    private final UUID player = UUID.randomUUID();
    private final ArrayDeque<byte[]> toServer = new ArrayDeque<>();
    private final ArrayDeque<byte[]> toClient = new ArrayDeque<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> problems = new ArrayList<>();
    private boolean serving = true;
    /**
     * Passes bytes through unchanged unless a test swaps it.
     */
    private UnaryOperator<byte[]> wire = bytes -> bytes;
    private Runnable onWelcome = () -> {};

    /**
     * The supplier builds ServerInfo each time it is called, so a later change to serving takes
     * effect on the next Hello.
     */
    private final LodSessions sessions = new LodSessions(
            () -> new LodSessions.ServerInfo(serving, "world-1", 0x1234L, ServerConfig.defaults(8).limits()),
            (to, bytes) -> toClient.add(bytes), problems::add);
    /**
     * Outgoing client bytes go through wire before they are queued, which lets a test forge what
     * the server receives.
     */
    private final ClientLink link = new ClientLink(bytes -> toServer.add(wire.apply(bytes)), new ClientLink.Listener() {
        @Override
        public void welcome(LodMessage.Welcome welcome) {
            events.add("welcome " + welcome.dimension());
            onWelcome.run();
        }

        @Override
        public void fallback(ClientLink.State state, String reason) {
            events.add(state + ": " + reason);
        }

        @Override
        public void tiles(LodMessage.Tiles tiles) {
            events.add("tiles " + tiles.entries().size());
        }

        @Override
        public void changed(LodMessage.Changed changed) {
            events.add("changed " + changed.keys().size());
        }
    });

    /** Delivers queued messages both ways until both queues are empty. */
    private void pump() {
        // The server queue is served first. Any reply lands in toClient and is delivered on a
        // later pass, so the loop ends only when neither side has anything left to send.
        while (!toServer.isEmpty() || !toClient.isEmpty()) {
            if (!toServer.isEmpty()) {
                sessions.receive(player, OVERWORLD, toServer.poll());
            } else {
                link.receive(toClient.poll());
            }
        }
    }

    private int join() {
        // The three flags are false, true, true here, and the no-Hello test flips each one in
        // turn. The 48 comes back as the session's radiusChunks.
        link.connected(false, true, true, 48, 0);
        pump();
        // -1 marks a join that got no Welcome, for example after a refusal.
        return link.welcome() == null ? -1 : link.welcome().session();
    }

    @Test
    void helloWelcomeMakesTheLinkActive() {
        int session = join();
        assertEquals(ClientLink.State.ACTIVE, link.state());
        assertEquals(List.of("welcome " + OVERWORLD), events);
        assertEquals(48, sessions.session(player).radiusChunks());
        assertEquals("world-1", link.welcome().worldId());
        assertTrue(link.statusLine().startsWith("LOD server: session " + session + " in " + OVERWORLD), link.statusLine());

        // Delivered straight to the link, bypassing pump. An unavailable entry still counts as one
        // tile entry for the listener.
        link.receive(LodCodec.encode(new LodMessage.Tiles(session, new byte[0],
                List.of(LodMessage.TileEntry.unavailable(new TileKey(1, 2, 3), 2, 3000)))));
        link.receive(LodCodec.encode(new LodMessage.Changed(session, List.of(new TileKey(0, 0, 0)))));
        assertEquals(List.of("welcome " + OVERWORLD, "tiles 1", "changed 1"), events);
    }

    @Test
    void noHelloWhereTheServerCannotServe() {
        link.connected(true, true, true, 48, 0);
        link.connected(false, true, false, 48, 0);
        link.connected(false, false, true, 48, 0);
        assertTrue(toServer.isEmpty());
        assertEquals(ClientLink.State.UNSUPPORTED, link.state());
        assertEquals("LOD server: the server does not have the mod", link.statusLine());
        // Each of the three connected calls reports one fallback event, though none sends
        // anything.
        assertEquals(3, events.size());
    }

    @Test
    void aRefusedHelloFallsBackWithItsReason() {
        // A client of later versions than the server speaks.
        wire = bytes -> bytes[0] == 1 ? LodCodec.encode(new LodMessage.Hello(2, 3, 1, 8, 48, 0)) : bytes;
        join();
        assertEquals(ClientLink.State.REFUSED, link.state());
        assertNull(link.welcome());
        assertEquals(List.of("REFUSED: refused: protocol 2-3 not supported (the server speaks protocol 1-1)"), events);
        // A refused Hello leaves no session open on the server.
        assertEquals(0, sessions.active());

        wire = bytes -> bytes;
        // Read by the session supplier on the next Hello, which the server refuses because serving
        // is off.
        serving = false;
        join();
        assertEquals("LOD server: refused: LOD serving is off on this server (the server speaks protocol 1-1)",
                link.statusLine());
    }

    @Test
    void byeFromEitherSideEndsTheSession() {
        // The client leaves from inside welcome, as it does when the registries differ.
        onWelcome = () -> link.bye("block or biome ids differ from the server's");
        join();
        assertEquals(ClientLink.State.ENDED, link.state());
        assertEquals(0, sessions.active());
        // A Bye from the client is not a server warning, so problems stays empty.
        assertTrue(problems.isEmpty(), problems::toString);

        // A plain Bye lets the client say Hello again; then the server ends it.
        onWelcome = () -> {};
        // After a plain Bye, the link can send a Hello again and a new session opens.
        join();
        assertEquals(1, sessions.active());
        sessions.bye(player, "server stopping");
        pump();
        assertEquals(ClientLink.State.ENDED, link.state());
        assertEquals("LOD server: ended by the server: server stopping", link.statusLine());

        // Tiles after the end are not handed on.
        int before = events.size();
        // Session 1 is arbitrary. An ENDED link does not pass tiles to the listener at all.
        link.receive(LodCodec.encode(new LodMessage.Tiles(1, new byte[0], List.of())));
        assertEquals(before, events.size());

        // A server message the client cannot read ends the session from the client's side.
        join();
        // Kind 99 is not a known message. The client answers with a Bye that pump carries to the
        // server, closing its session.
        link.receive(new byte[] {99});
        pump();
        assertEquals(ClientLink.State.FAILED, link.state());
        assertEquals(0, sessions.active());

        link.disconnected();
        assertEquals("LOD server: not connected", link.statusLine());
    }

    @Test
    void aFloodOfWantsEndsTheSessionWithAWarning() {
        int session = join();
        // 300 Wants, more than the 200 messages the flood warning names.
        for (int i = 0; i < 300; i++) {
            toServer.add(LodCodec.encode(new LodMessage.Want(session,
                    List.of(new LodMessage.WantEntry(new TileKey(0, i, 0), i, false, 0L)))));
        }
        pump();
        // Exactly one warning although 300 messages were sent, so the session ended once and the
        // rest were not reported again.
        assertEquals(1, problems.size());
        assertTrue(problems.getFirst().startsWith("LOD session of " + player + " ended: request flood (200 messages"),
                problems.getFirst());
        assertEquals(ClientLink.State.ENDED, link.state());
        assertTrue(link.statusLine().contains("request flood"), link.statusLine());
        assertEquals(0, sessions.active());
    }
}
