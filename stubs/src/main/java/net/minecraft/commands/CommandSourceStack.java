// Stand-in for the game's CommandSourceStack: who runs a command (the console or a player), with which
// permission level, and where its replies go. Broadcast replies also reach the other operators online
// and the server log.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, String name, int permissionLevel, ServerPlayer player,
            boolean silent) {
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.silent = silent;
    }

    /** The same source with its replies dropped. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, name, permissionLevel, player, true);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) {
            return;
        }
        Component text = message.get();
        tell(text);
        if (broadcastToAdmins) {
            Component notice = Component.literal("[" + name + ": " + text.getString() + "]");
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && server.getPlayerList().getPermissionLevel(other.getUUID()) >= Commands.LEVEL_GAMEMASTERS) {
                    other.sendSystemMessage(notice);
                }
            }
            if (player != null) {
                server.sendSystemMessage(notice);
            }
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            tell(message);
        }
    }

    private void tell(Component text) {
        if (player != null) {
            player.sendSystemMessage(text);
        } else {
            server.sendSystemMessage(text);
        }
    }
}
