// Stand-in for the game's fog setup: a render-distance band over the last quarter of the loaded
// distance, clear air's far environmental band, and a colour that darkens with the sky light.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    /** Clear air: the environment's fog starts and ends far beyond any render distance. */
    private static final float CLEAR_AIR_START = 768.0F;
    private static final float CLEAR_AIR_END = 1024.0F;

    public FogData setupFog(int renderDistanceChunks, float skyLight) {
        FogData fog = new FogData();
        float end = renderDistanceChunks * 16.0F;
        // The environmental band is set first: the render-distance band is the last one written.
        fog.environmentalStart = CLEAR_AIR_START;
        fog.environmentalEnd = CLEAR_AIR_END;
        fog.renderDistanceStart = end * 0.75F;
        fog.renderDistanceEnd = end;
        fog.skyEnd = end;
        fog.color.set(0.7F * skyLight, 0.8F * skyLight, 1.0F * skyLight, 1.0F);
        return fog;
    }
}
