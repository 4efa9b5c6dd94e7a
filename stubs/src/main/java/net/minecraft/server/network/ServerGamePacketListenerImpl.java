// Stand-in for the game's server end of one player's play connection: the player and the wire towards
// their client. The server ticks it, and tells it when the player has left; a connection to a client in
// the same process overrides both to keep that client's world in step.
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

    /** Server thread, once a tick. */
    public void tick() {
    }

    /** Server thread: the player has left the server. */
    public void onDisconnect() {
    }
}
