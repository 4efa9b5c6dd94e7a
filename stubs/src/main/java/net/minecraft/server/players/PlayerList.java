// Stand-in for the game's player list of a server: the players online and their operator levels. Players
// join at the overworld's respawn point, respawn there as a new player object, and leave; leaving and
// respawning fire Fabric's disconnect and respawn events.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final MinecraftServer server;
    /** Read off the server thread too (LOD delivery looks players up by id). */
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> byId = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> operators = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return id == null ? null : byId.get(id);
    }

    /** Makes a player an operator at {@code level}; 0 takes the rights away. */
    public void op(UUID id, int level) {
        operators.put(id, level);
    }

    public int getPermissionLevel(UUID id) {
        return operators.getOrDefault(id, 0);
    }

    /** Server thread: the player enters the world at the overworld's respawn point. */
    public void placeNewPlayer(ServerPlayer player) {
        moveToSpawn(player, server.overworld());
        add(player);
        LOGGER.info("{} joined the game", player.getScoreboardName());
    }

    /** Server thread: the player's connection ended. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) {
            return;
        }
        byId.remove(player.getUUID(), player);
        player.level().players().remove(player);
        if (player.connection != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
            player.connection.onDisconnect();
        }
        LOGGER.info("{} left the game", player.getScoreboardName());
    }

    /**
     * Server thread: the player comes back as a new player object at the overworld's respawn point, on the
     * same connection; {@code alive} when it was not a death (leaving the end).
     */
    public ServerPlayer respawn(ServerPlayer player, boolean alive) {
        players.remove(player);
        player.level().players().remove(player);
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getUUID(), player.getScoreboardName());
        fresh.setGameMode(player.gameMode());
        fresh.getAbilities().mayfly = player.getAbilities().mayfly;
        fresh.connection = player.connection;
        if (fresh.connection != null) {
            fresh.connection.player = fresh;
        }
        moveToSpawn(fresh, level);
        add(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, alive);
        return fresh;
    }

    /** Server thread, on stop: every player leaves. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    private void add(ServerPlayer player) {
        players.add(player);
        byId.put(player.getUUID(), player);
        player.level().players().add(player);
    }

    private static void moveToSpawn(ServerPlayer player, ServerLevel level) {
        BlockPos spawn = level.getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, level.standingY(spawn.getX(), spawn.getZ()), spawn.getZ() + 0.5);
    }
}
