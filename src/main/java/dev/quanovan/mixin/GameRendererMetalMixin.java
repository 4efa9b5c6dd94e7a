package dev.quanovan.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.quanovan.render.metal.MetalFrameHooks;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins the Metal LOD renderer to the frame: the level projection as the renderer builds it, and
 * the composite inside the main level pass once the opaque terrain is drawn, so the LODs fill only
 * what the terrain left as sky.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMetalMixin {
    @Inject(method = "getProjectionMatrix", at = @At("RETURN"))
    private void quanoVan$captureLevelProjection(
        final float fovDegrees,
        final CallbackInfoReturnable<Matrix4f> callback
    ) {
        MetalFrameHooks.captureLevelProjection(callback.getReturnValue());
    }

    @Inject(
        method = "renderLevel",
        at = @At(
            value = "INVOKE",
            shift = At.Shift.AFTER,
            target = "Lnet/minecraft/client/renderer/GameRenderer;"
                + "renderSolidTerrain(Lcom/mojang/renderpearl/api/commands/RenderPass;)V"
        )
    )
    private void quanoVan$afterSolidTerrain(final CallbackInfo callback, @Local final RenderPass pass) {
        MetalFrameHooks.afterSolidTerrain(pass, ((GameRenderer) (Object) this).mainRenderTarget());
    }
}
