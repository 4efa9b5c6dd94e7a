// Stand-in for Fabric API's PacketSender: sends custom payloads over one play connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    /** Sends the payload, then tells {@code written} it went out: with null, or with why it failed. */
    default void sendPacket(CustomPacketPayload payload, Consumer<Throwable> written) {
        Throwable failure = null;
        try {
            sendPacket(payload);
        } catch (RuntimeException error) {
            failure = error;
        }
        written.accept(failure);
    }
}
