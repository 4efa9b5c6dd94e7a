// Stand-in for the game's server end of one player's play connection: the player and the wire towards
// their client.
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Replaced when the player respawns as a new player object on this connection. */
    public ServerPlayer player;
    private final BiConsumer<Identifier, byte[]> toClient;

    public ServerGamePacketListenerImpl(ServerPlayer player, BiConsumer<Identifier, byte[]> toClient) {
        this.player = player;
        this.toClient = toClient;
        player.connection = this;
    }

    /** One encoded custom payload towards the client. */
    public void send(Identifier channel, byte[] data) {
        toClient.accept(channel, data);
    }
}
