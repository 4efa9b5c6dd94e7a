// Stand-in for the game's client end of the play connection: the registries the server shares, the custom
// payload channels the server takes, and the wire towards it.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final RegistryAccess registries;
    private final Set<Identifier> serverChannels;
    private final BiConsumer<Identifier, byte[]> toServer;

    public ClientPacketListener(RegistryAccess registries, Set<Identifier> serverChannels,
            BiConsumer<Identifier, byte[]> toServer) {
        this.registries = registries;
        this.serverChannels = Set.copyOf(serverChannels);
        this.toServer = toServer;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public boolean accepts(Identifier channel) {
        return serverChannels.contains(channel);
    }

    /** One encoded custom payload towards the server. */
    public void send(Identifier channel, byte[] data) {
        toServer.accept(channel, data);
    }
}
