// Stand-in for the game's per-frame fog values: the render-distance band, the environment's band,
// the sky's end and the fog colour, in blocks.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float environmentalStart;
    public float environmentalEnd;
    public float skyEnd;
    public Vector4f color = new Vector4f();
}
