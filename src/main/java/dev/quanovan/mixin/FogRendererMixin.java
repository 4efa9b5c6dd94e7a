package dev.quanovan.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.quanovan.config.ConfigStore;
import dev.quanovan.config.LodConfig;
import dev.quanovan.render.metal.MetalFrameHooks;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Once vanilla has set the render-distance fog band, pushes it out to the radius reported by
 * {@link MetalFrameHooks#fogPushBlocks()} when that lies further away, and rescales a far
 * environmental band to match using the configured fog strength.
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {
    /**
     * Runs right after setupFog stores renderDistanceEnd, so the band read here is the value
     * vanilla just wrote.
     */
    @Inject(
        method = "setupFog",
        at = @At(
            value = "FIELD",
            opcode = Opcodes.PUTFIELD,
            shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/fog/FogData;renderDistanceEnd:F"
        )
    )
    private void quanoVan$pushRenderDistanceFog(
        final CallbackInfoReturnable<FogData> callback,
        @Local final FogData fog
    ) {
        final float radius = MetalFrameHooks.fogPushBlocks();
        // Fog is never pulled closer. A push radius at or inside vanilla's end leaves every value
        // unchanged.
        if (radius <= fog.renderDistanceEnd) {
            return;
        }
        // Keep the band width and move the whole band so that it ends at the pushed radius.
        final float width = fog.renderDistanceEnd - fog.renderDistanceStart;
        // For example, a 192 to 256 band pushed to 1024 keeps its width of 64 and becomes 960 to
        // 1024.
        fog.renderDistanceStart = radius - width;
        fog.renderDistanceEnd = radius;
        // Only an environmental band that already ends at 1024 blocks or more is rescaled.
        if (fog.environmentalEnd >= 1024.0F && radius > fog.environmentalEnd) {
            // For example, an environmental band of 512 to 1024 with a radius of 2048 gives a
            // factor of 2 and a start of 1024. The fog strength then picks the final start and end
            // from that start and the radius.
            final float factor = radius / fog.environmentalEnd;
            final float start = fog.environmentalStart * factor;
            final LodConfig.FogStrength fogStrength = ConfigStore.fog();
            fog.environmentalStart = fogStrength.start(start, radius);
            fog.environmentalEnd = fogStrength.end(start, radius);
        }
    }
}
