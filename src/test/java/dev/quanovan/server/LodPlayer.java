package dev.quanovan.server;

import dev.quanovan.game.RunningServer;
import dev.quanovan.lod.TileKey;
import dev.quanovan.net.LodCodec;
import dev.quanovan.net.LodMessage;
import dev.quanovan.net.LodPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * A player on a running server whose LOD client is the test: its messages reach the server through the
 * payload receiver, as a client's do, and the server's answers come back decoded.
 */
final class LodPlayer {
    final RunningServer running;
    final ServerPlayer player;
    private final BlockingQueue<LodMessage> inbox = new LinkedBlockingQueue<>();
    /** The look definitions of every Tiles message received, in order. */
    final List<byte[]> definitions = new CopyOnWriteArrayList<>();

    private LodPlayer(RunningServer running, ServerPlayer player) {
        this.running = running;
        this.player = player;
    }

    /** Joins the server at its spawn; {@code opLevel} is the player's operator level. */
    static LodPlayer join(RunningServer running, String name, int opLevel) throws Exception {
        return running.call(() -> {
            var server = running.server;
            ServerPlayer player = new ServerPlayer(server, server.overworld(), UUID.nameUUIDFromBytes(name.getBytes()),
                    name);
            LodPlayer lod = new LodPlayer(running, player);
            new ServerGamePacketListenerImpl(player, lod::fromServer);
            server.getPlayerList().op(player.getUUID(), opLevel);
            server.getPlayerList().placeNewPlayer(player);
            return lod;
        });
    }

    private void fromServer(Identifier channel, byte[] data) {
        try {
            LodMessage message = LodCodec.decodeClientbound(
                    ((LodPayload) PayloadTypeRegistry.playS2C().decode(channel, data)).data());
            if (message instanceof LodMessage.Tiles tiles) {
                definitions.add(tiles.definitions());
            }
            inbox.add(message);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    void send(LodMessage message) {
        byte[] data = PayloadTypeRegistry.playC2S().encode(new LodPayload(LodCodec.encode(message)));
        running.server.execute(() -> ServerPlayNetworking.receive(player.connection, LodPayload.TYPE.id(), data));
    }

    /** The next message of this kind, skipping others; fails after 20 s. */
    <T extends LodMessage> T next(Class<T> kind) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            LodMessage message = inbox.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (message == null) {
                throw new AssertionError("no " + kind.getSimpleName() + " from the server");
            }
            if (kind.isInstance(message)) {
                return kind.cast(message);
            }
        }
    }

    /** Says Hello as a client of protocol 1 with this radius; the server's answer. */
    LodMessage hello(int radiusChunks) throws InterruptedException {
        send(new LodMessage.Hello(1, 1, 1, 8, radiusChunks, 0));
        return next(LodMessage.class);
    }

    /** Wants the keys (with the cached hash where given) and waits until each is answered. */
    Map<TileKey, LodMessage.TileEntry> want(int session, Map<TileKey, Long> cached) throws InterruptedException {
        send(new LodMessage.Want(session, cached.entrySet().stream()
                .map(want -> new LodMessage.WantEntry(want.getKey(), 0, false, want.getValue())).toList()));
        Map<TileKey, LodMessage.TileEntry> answers = new HashMap<>();
        while (!answers.keySet().containsAll(cached.keySet())) {
            for (LodMessage.TileEntry entry : next(LodMessage.Tiles.class).entries()) {
                answers.put(entry.key(), entry);
            }
        }
        return answers;
    }

    Map<TileKey, LodMessage.TileEntry> want(int session, TileKey... keys) throws InterruptedException {
        Map<TileKey, Long> none = new HashMap<>();
        for (TileKey key : keys) {
            none.put(key, 0L);
        }
        return want(session, none);
    }
}
