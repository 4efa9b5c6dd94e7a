// Stand-in for the game's client-side game mode: the mode the local player plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode;

    public MultiPlayerGameMode(GameType localPlayerMode) {
        this.localPlayerMode = localPlayerMode;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** The server changed the player's mode. */
    public void setLocalMode(GameType mode) {
        localPlayerMode = mode;
    }
}
