// Stand-in for the game's player on the server: its id and name, its play connection, the level it is in,
// its position and rotation, its game mode and abilities, and the chat lines the server sent it. A teleport
// into another level is a change of dimension and fires Fabric's level change event.
package net.minecraft.server.level;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");

    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    public ServerGamePacketListenerImpl connection;
    private volatile ServerLevel level;
    private volatile double x, y, z;
    private float yRot, xRot;
    private final Abilities abilities = new Abilities();
    private volatile GameType gameMode = GameType.SURVIVAL;
    private final List<Component> chat = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        this.server = server;
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Moves the player, into another level when {@code target} is not its own; the coordinates named in
     * {@code relatives} are added to the present ones.
     */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives, float yRot,
            float xRot, boolean setCamera) {
        setPos(relatives.contains(Relative.X) ? this.x + x : x, relatives.contains(Relative.Y) ? this.y + y : y,
                relatives.contains(Relative.Z) ? this.z + z : z);
        this.yRot = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        this.xRot = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        ServerLevel origin = level;
        if (target != origin) {
            origin.players().remove(this);
            level = target;
            target.players().add(this);
            ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, origin, target);
        }
        return true;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Tells the client its abilities: the connection sends them with its next tick. */
    public void onUpdateAbilities() {
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode: creative and spectator players may fly, spectators always do. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.flying = mode == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        onUpdateAbilities();
        return true;
    }

    /** A chat line from the server to this player, kept and sent to its client (logged when it has none). */
    public void sendSystemMessage(Component message) {
        chat.add(message);
        if (connection != null) {
            connection.sendSystemMessage(message);
        } else {
            LOGGER.info("[to {}] {}", name, message.getString());
        }
    }

    /** The chat lines the server sent this player, oldest first. */
    public List<Component> chatMessages() {
        return chat;
    }

    /** A command source for this player at its operator level. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, name, server.getPlayerList().getPermissionLevel(uuid), this, false);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + name + " in " + level.dimension().identifier() + "]";
    }
}
