// Stand-in for the game's dedicated server: a process that is only a server, open to the network from
// the start, with the commands of a dedicated server.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldFolder, long seed) {
        super(worldFolder, seed);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    @Override
    public boolean isPublished() {
        return true;
    }

    @Override
    protected Commands.CommandSelection commandSelection() {
        return Commands.CommandSelection.DEDICATED;
    }
}
