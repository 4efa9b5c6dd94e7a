// Stand-in for the game's player on the server: so far its id and its play connection.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    private final UUID uuid;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
