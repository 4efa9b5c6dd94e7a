/*
 * While DevTools reports an automated run, makes the framerate tracker return the frame limit from
 * the options. This bypasses the tracker's own logic for lowering it. Outside such runs, vanilla
 * behaviour is unchanged.
 */
package dev.quanovan.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import dev.quanovan.dev.DevTools;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During an automated {@code DevTools} run, always uses the configured frame limit and skips the
 * tracker's other throttling.
 */
@Mixin(FramerateLimitTracker.class)
public abstract class FramerateLimitTrackerMixin {
    /**
     * The client options the tracker was built with; the configured limit is read from them.
     */
    @Shadow
    @Final
    private Options options;

    @Inject(method = "getFramerateLimit", at = @At("HEAD"), cancellable = true)
    private void quanoVan$noThrottleWhileAutomated(final CallbackInfoReturnable<Integer> callback) {
        // Evaluated on every call, so switching automation on or off takes effect at the next
        // query.
        if (DevTools.automated()) {
            // Setting a return value on a cancellable HEAD injection returns at once, so none of
            // vanilla's checks run.
            callback.setReturnValue(this.options.framerateLimit().get());
        }
    }
}
