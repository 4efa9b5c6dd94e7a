// Stand-in for the game's camera: where the frame is seen from, which way it looks, and the time of
// day its environment attributes are read at.
package net.minecraft.client;

import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private long dayTime;
    private final EnvironmentAttributeProbe attributeProbe = new EnvironmentAttributeProbe(() -> dayTime);

    /** Places the camera for a frame; yRot 0 looks toward +Z, xRot above 0 looks down. */
    public void setup(Vec3 position, float yRot, float xRot, long dayTime) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.dayTime = dayTime;
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public EnvironmentAttributeProbe attributeProbe() {
        return attributeProbe;
    }
}
