/*
 * Gives FrameCosts three timing marks from the client main loop: the start of each tick, and the
 * start and end of each renderFrame call.
 */
package dev.quanovan.mixin;

import dev.quanovan.client.FrameCosts;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class FrameCostsMixin {
    /** Marks the start of each client frame for {@link FrameCosts}. */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void quanoVan$costsFrameStart(final boolean renderLevel, final CallbackInfo callback) {
        // HEAD of runTick, before any of the tick's work.
        FrameCosts.frameStart();
    }

    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void quanoVan$costsRenderStart(final boolean renderLevel, final CallbackInfo callback) {
        // Paired with the RETURN hook below, which brackets the whole render.
        FrameCosts.renderFrameStart();
    }

    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void quanoVan$costsRenderEnd(final boolean renderLevel, final CallbackInfo callback) {
        // Reads the frame time from Minecraft once the render has returned. A renderFrame that
        // throws skips this hook, so no end mark is recorded for that frame.
        FrameCosts.renderFrameEnd(((Minecraft) (Object) this).getFrameTimeNs());
    }
}
