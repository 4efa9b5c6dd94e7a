// Stand-in for Fabric API's server play networking: receivers of the custom payloads clients send, and
// senders to a player's connection, both through the registered payload codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    /** False when the channel has a receiver already. The type must be registered client to server. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().contains(type.id())) {
            throw new IllegalArgumentException("payload type " + type.id() + " is not registered client to server");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The channels this server takes, as a joining client is told them. */
    public static Set<Identifier> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> player.connection.send(payload.type().id(), PayloadTypeRegistry.playS2C().encode(payload));
    }

    /** A payload from the connection's client, read through its codec; a channel with no receiver is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerGamePacketListenerImpl connection, Identifier channel, byte[] data) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.playC2S().decode(channel, data), new Context(connection.player));
        }
    }
}
