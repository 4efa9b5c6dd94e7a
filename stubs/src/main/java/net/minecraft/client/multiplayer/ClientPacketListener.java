// Stand-in for the game's client end of the play connection: the registries the server shares, the custom
// payload channels the server takes, and the wire towards it, which also carries what the player does
// (moving, typing a command, breaking or placing a block) to the player's end on the server.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ClientPacketListener {
    private final RegistryAccess registries;
    private final Set<Identifier> serverChannels;
    private final BiConsumer<Identifier, byte[]> toServer;
    private final Consumer<Consumer<ServerGamePacketListenerImpl>> toServerGame;

    /** {@code toServerGame} runs each of the player's actions against its end on the server, on that thread. */
    public ClientPacketListener(RegistryAccess registries, Set<Identifier> serverChannels,
            BiConsumer<Identifier, byte[]> toServer, Consumer<Consumer<ServerGamePacketListenerImpl>> toServerGame) {
        this.registries = registries;
        this.serverChannels = Set.copyOf(serverChannels);
        this.toServer = toServer;
        this.toServerGame = toServerGame;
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

    public void sendMove(double x, double y, double z, float yRot, float xRot) {
        toServerGame.accept(end -> end.handleMove(x, y, z, yRot, xRot));
    }

    /** A command line as typed, with or without its slash. */
    public void sendCommand(String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        toServerGame.accept(end -> end.handleCommand(line));
    }

    public void sendBreakBlock(BlockPos pos) {
        toServerGame.accept(end -> end.handleBlockChange(pos, Blocks.AIR.defaultBlockState()));
    }

    public void sendPlaceBlock(BlockPos pos, BlockState state) {
        toServerGame.accept(end -> end.handleBlockChange(pos, state));
    }
}
