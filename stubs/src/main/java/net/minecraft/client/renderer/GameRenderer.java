// Stand-in for the game's renderer: it sets up the camera state, projection and fog of a frame, opens
// the main level pass on the main render target and fires the level render events around the
// terrain. There are no pixels: the terrain passes record nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GameRenderer {
    private static final float FOV_DEGREES = 70.0F;
    private static final float NEAR = 0.05F;
    /** The opaque chunk layers' pipeline; compiling it loads the terrain shaders. */
    private static final RenderPipeline SOLID_TERRAIN = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/solid_terrain"))
            .withVertexShader("core/terrain")
            .withFragmentShader(Identifier.withDefaultNamespace("core/terrain"))
            .build();

    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final LevelRenderState levelState = new LevelRenderState();
    private final LevelTerrainRenderContext context;
    private int renderDistanceChunks = 12;

    public GameRenderer(RenderTarget mainRenderTarget) {
        this.mainRenderTarget = mainRenderTarget;
        this.context = new LevelTerrainRenderContext(this, levelState);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public LevelRenderState levelState() {
        return levelState;
    }

    /**
     * The level's projection: reversed depth in [0, 1], the near plane at 1 and the far plane (four
     * times the render distance) at 0, so the sky clears to depth 0.
     */
    public Matrix4f getProjectionMatrix(float fovDegrees) {
        float far = Math.max(renderDistanceChunks * 16.0F * 4.0F, 64.0F);
        float aspect = mainRenderTarget.width / (float) mainRenderTarget.height;
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, far, NEAR, true);
    }

    /** One frame of the level, seen from {@code position} at the given time of day. */
    public void renderLevel(Vec3 position, float yRot, float xRot, long dayTime, int renderDistanceChunks,
                            float partialTicks) {
        this.renderDistanceChunks = renderDistanceChunks;
        mainCamera.setup(position, yRot, xRot, dayTime);
        CameraRenderState camera = levelState.cameraRenderState;
        camera.pos = position;
        camera.yRot = yRot;
        camera.xRot = xRot;
        camera.cameraEntityPartialTicks = partialTicks;
        camera.viewRotationMatrix.rotationX((float) Math.toRadians(xRot))
                .rotateY((float) Math.toRadians(yRot + 180.0F));
        camera.projectionMatrix.set(getProjectionMatrix(FOV_DEGREES));
        float skyLight = mainCamera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partialTicks);
        camera.fogData = fogRenderer.setupFog(renderDistanceChunks, skyLight);
        camera.initialized = true;

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(() -> "Main level pass",
                mainRenderTarget.getColorTextureView(), mainRenderTarget.getDepthTextureView())) {
            LevelRenderEvents.START_MAIN.invoker().onStartMain(context);
            renderSolidTerrain(pass);
            LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.invoker().onBeforeTranslucentTerrain(context);
            renderTranslucentTerrain(pass);
        }
        LevelRenderEvents.END_MAIN.invoker().onEndMain(context);
        encoder.submit();
    }

    /** The opaque chunk layers: their pipeline is bound, but the stand-in has no chunk meshes to draw. */
    private void renderSolidTerrain(RenderPass pass) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(SOLID_TERRAIN));
    }

    /** The translucent chunk layers. The stand-in draws no chunks. */
    private void renderTranslucentTerrain(RenderPass pass) {
    }
}
