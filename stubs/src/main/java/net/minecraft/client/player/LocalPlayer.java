// Stand-in for the game's player on the client: where the player is in the client level, which way it
// looks (with the previous tick's rotations the frame interpolates from), its motion, and its id on the
// server. The stand-in has no physics: the motion is kept, not applied. Each tick a moved or turned player
// is sent to the server over its connection.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    private static final double EYE_HEIGHT = 1.62;

    private final ClientLevel level;
    private final UUID uuid;
    /** The play connection this player's moves go over; null for a player of no server. */
    public final ClientPacketListener connection;
    private final Abilities abilities = new Abilities();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public float yRotO, xRotO;
    public float yHeadRot, yHeadRotO;
    public float yBodyRot, yBodyRotO;
    private double sentX = Double.NaN, sentY, sentZ;
    private float sentYRot, sentXRot;

    public LocalPlayer(ClientLevel level, UUID uuid) {
        this(level, uuid, null);
    }

    public LocalPlayer(ClientLevel level, UUID uuid, ClientPacketListener connection) {
        this.level = level;
        this.uuid = uuid;
        this.connection = connection;
    }

    /** One client tick: the position and rotation go to the server when they changed. */
    public void tick() {
        if (connection != null && (x != sentX || y != sentY || z != sentZ || yRot != sentYRot || xRot != sentXRot)) {
            sentX = x;
            sentY = y;
            sentZ = z;
            sentYRot = yRot;
            sentXRot = xRot;
            connection.sendMove(x, y, z, yRot, xRot);
        }
    }

    public ClientLevel level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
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

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The height the player sees from, which the camera takes. */
    public double getEyeY() {
        return y + EYE_HEIGHT;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing((int) Math.floor(x), (int) Math.floor(z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** What the player may do (fly); the server's copy is the one that decides. */
    public Abilities getAbilities() {
        return abilities;
    }
}
