// Stand-in for Fabric API's entity level change events, fired by the server when a player has moved to
// another level (dimension).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL =
            Event.create(listeners -> (player, origin, destination) -> {
                for (AfterPlayerChange listener : listeners) {
                    listener.afterChangeLevel(player, origin, destination);
                }
            });

    private ServerEntityLevelChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
