// Stand-in for the game's camera state of one rendered frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public boolean initialized;
    public Vec3 pos;
    public float xRot;
    public float yRot;
    /** The camera's rotation alone: positions are camera-relative when it is applied. */
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public FogData fogData = new FogData();
    public float cameraEntityPartialTicks;
}
