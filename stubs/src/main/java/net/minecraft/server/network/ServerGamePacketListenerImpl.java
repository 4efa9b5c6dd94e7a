// Stand-in for the game's server end of one player's play connection: the player and the wire towards
// their client. The server ticks it, and tells it when the player has left; a connection to a client in
// the same process overrides these and the senders of chat and block changes to keep that client's world
// in step. What the client does (moving, typing a command, breaking or placing a block) is handled here,
// on the server thread.
package net.minecraft.server.network;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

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

    /** A chat line towards the client. */
    public void sendSystemMessage(Component message) {
    }

    /** A block of the player's level changed; the client gets it when it has that chunk. */
    public void sendBlockUpdate(BlockPos pos, BlockState state) {
    }

    /** Server thread, once a tick. */
    public void tick() {
    }

    /** Server thread: the player has left the server. */
    public void onDisconnect() {
    }

    /** Server thread: the client moved its player within its level. */
    public void handleMove(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(player.level(), x, y, z, Set.of(), yRot, xRot, false);
    }

    /** Server thread: the player typed a command. */
    public void handleCommand(String command) {
        LOGGER.info("{} issued server command: /{}", player.getScoreboardName(), command);
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Server thread: the player broke a block (air) or placed one; spectators touch nothing. */
    public void handleBlockChange(BlockPos pos, BlockState state) {
        if (player.gameMode() != GameType.SPECTATOR) {
            player.level().setBlock(pos, state);
        }
    }
}
