// Stand-in for the game's integrated server: the server a singleplayer client runs in-process for its own
// player, who owns it (every permission). It is closed to others until opened to the LAN.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private volatile boolean published;

    public IntegratedServer(Path worldFolder, long seed, UUID owner) {
        super(worldFolder, seed);
        getPlayerList().op(owner, Commands.LEVEL_OWNERS);
    }

    @Override
    public boolean isPublished() {
        return published;
    }

    /** Opens the world to players on the local network; false when it is open already. */
    public boolean publishServer() {
        if (published) {
            return false;
        }
        published = true;
        LOGGER.info("Local game hosted on the LAN");
        return true;
    }

    @Override
    protected Commands.CommandSelection commandSelection() {
        return Commands.CommandSelection.INTEGRATED;
    }
}
