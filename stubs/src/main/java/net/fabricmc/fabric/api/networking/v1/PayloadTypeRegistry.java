// Stand-in for Fabric API's payload type registry: the custom payloads each direction of the play
// connection carries, each with its codec and the largest size it may be sent at.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry("client to server", 32767);
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry("server to client", 1 << 20);

    /** A registered payload type: how it is written and read, and how large it may get. */
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, int maxSize) {}

    private final String direction;
    private final int defaultMaxSize;
    private final Map<Identifier, Entry<?>> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction, int defaultMaxSize) {
        this.direction = direction;
        this.defaultMaxSize = defaultMaxSize;
    }

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    public <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        registerLarge(type, codec, defaultMaxSize);
    }

    /** Registers a payload type that may be larger than the direction's usual limit. */
    public <T extends CustomPacketPayload> void registerLarge(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, int maxPacketSize) {
        if (entries.putIfAbsent(type.id(), new Entry<>(codec, maxPacketSize)) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " is already registered " + direction);
        }
    }

    /** The payload's bytes through its registered codec; an unregistered or oversized payload is refused. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entries.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("payload type " + id + " is not registered " + direction);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        entry.codec().encode(buffer, payload);
        if (buffer.readableBytes() > entry.maxSize()) {
            throw new IllegalArgumentException("payload " + id + " of " + buffer.readableBytes()
                    + " bytes is over its limit of " + entry.maxSize());
        }
        return buffer.toByteArray();
    }

    /** The payload these bytes of channel {@code id} hold, or null when the channel is not registered. */
    public CustomPacketPayload decode(Identifier id, byte[] data) {
        Entry<?> entry = entries.get(id);
        return entry == null ? null : entry.codec().decode(new FriendlyByteBuf(data));
    }

    public boolean contains(Identifier id) {
        return entries.containsKey(id);
    }
}
