/*
 * Measures how long the Vulkan surface takes to acquire its next texture and to present, and
 * reports each duration to QueueTimings separately.
 */
package dev.quanovan.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import dev.quanovan.render.metal.QueueTimings;

import org.spongepowered.asm.mixin.Mixin;

/** Times surface texture acquire and present into the queue timings. */
@Mixin(VulkanGpuSurface.class)
public abstract class VulkanGpuSurfaceTimingMixin {
    /**
     * The whole method is wrapped, so the time includes everything acquireNextTexture does.
     */
    @WrapMethod(method = "acquireNextTexture")
    private void quanoVan$timeAcquire(final Operation<Void> original) {
        final long start = System.nanoTime();
        try {
            original.call();
        } finally {
            // In finally, so the duration is reported even if acquire throws.
            QueueTimings.acquired(System.nanoTime() - start);
        }
    }

    @WrapMethod(method = "present")
    private void quanoVan$timePresent(final Operation<Void> original) {
        final long start = System.nanoTime();
        try {
            original.call();
        } finally {
            // Reported the same way as acquire, but under its own present figure.
            QueueTimings.presented(System.nanoTime() - start);
        }
    }
}
