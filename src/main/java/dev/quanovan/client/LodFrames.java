package dev.quanovan.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.config.LodConfig;
import dev.quanovan.render.LodFrame;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Builds the per-frame {@link LodFrame} from the camera state: matrices, fog range, sun direction and
 * sky light.
 */
public final class LodFrames {
	/** Near plane of the LOD projection, in blocks. */
	public static final float LOD_NEAR = 32f;

	/** Far plane of the LOD projection: three times the LOD radius. */
	public static float lodFar(int radiusBlocks) { return radiusBlocks * 3f; }

	private LodFrames() {}

	static LodFrame capture(long frameIndex, Minecraft mc, RenderTarget target, CameraRenderState cameraState,
			Matrix4fc projection, int vanillaRadiusBlocks, int totalRadiusBlocks, LodConfig.FogStrength fogStrength) {
		Camera camera = mc.gameRenderer.mainCamera();
		float partialTicks = cameraState.cameraEntityPartialTicks;

		// The sun direction is the normalized (-sin, cos, 0) of the sun angle.
		float sunRadians = (float) Math.toRadians(camera.attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, partialTicks));
		float sunSkyFactor = camera.attributeProbe().getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, partialTicks);
		// (-sin, cos, 0) is already unit length, so normalize only absorbs rounding.
		Vector3f worldSunDir = new Vector3f((float) -Math.sin(sunRadians), (float) Math.cos(sunRadians), 0f).normalize();

		FogData fog = cameraState.fogData;
		// Fog ending at 1024 blocks or more counts as absent: its range is stretched over the LOD radius.
		boolean fogAbsent = fog.environmentalEnd >= 1024f;
		float vanillaFogEnd = fogAbsent ? totalRadiusBlocks : fog.environmentalEnd;
		// Scaled in proportion. For example, start 768 and end 1024 with a 4096-block radius give
		// a start of 3072. The end is at least 1024 here, so the division is never by zero.
		float vanillaFogStart = fogAbsent
			? fog.environmentalStart * totalRadiusBlocks / fog.environmentalEnd
			: fog.environmentalStart;

		if (fogAbsent) {
			// The strength setting places the fog within that range.
			float fogStart = fogStrength.start(vanillaFogStart, vanillaFogEnd);
			vanillaFogEnd = fogStrength.end(vanillaFogStart, vanillaFogEnd);
			vanillaFogStart = fogStart;
		}

		// The fog start is floored at 0 and the sky factor at 0.15, so the LODs never go fully
		// dark.
		return new LodFrame(
			frameIndex,
			cameraState.pos.x,
			cameraState.pos.y,
			cameraState.pos.z,
			new Matrix4f(cameraState.viewRotationMatrix),
			new Matrix4f(projection),
			target.width,
			target.height,
			LOD_NEAR,
			lodFar(totalRadiusBlocks),
			vanillaRadiusBlocks,
			totalRadiusBlocks,
			new Vector4f(fog.color),
			Math.max(0f, vanillaFogStart),
			vanillaFogEnd,
			worldSunDir,
			Math.max(0.15f, sunSkyFactor));
	}
}
