// Stand-in for Fabric API's client play networking: receivers of the custom payloads the server sends,
// and sending over the client's play connection, both through the registered payload codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The play connection while the client is in a world. */
    private static volatile ClientPacketListener connection;

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }

    /** False when the channel has a receiver already. The type must be registered server to client. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().contains(type.id())) {
            throw new IllegalArgumentException("payload type " + type.id() + " is not registered server to client");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the server takes this channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener current = connection;
        return current != null && current.accepts(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener current = connection;
        if (current == null) {
            throw new IllegalStateException("cannot send " + payload.type().id() + ": not connected to a server");
        }
        current.send(payload.type().id(), PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** The play connection is up: sends go over it from now on, and JOIN listeners are told. */
    public static void joined(ClientPacketListener handler, Minecraft client) {
        connection = handler;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
    }

    /** The play connection closed. */
    public static void left(Minecraft client) {
        ClientPacketListener handler = connection;
        connection = null;
        if (handler != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        }
    }

    /** A payload from the server, read through its codec; a channel with no receiver is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] data, Minecraft client) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.playS2C().decode(channel, data), new Context(client));
        }
    }
}
