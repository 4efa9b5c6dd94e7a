/*
 * Times each submit() call on a Vulkan command encoder and reports to QueueTimings both its total
 * duration and the part spent inside awaitSubmitCompletion. The outer wrapper resets a per-encoder
 * counter and times the whole call. The inner wrapper adds each fence wait to that counter while
 * the call runs. The finally block then reports both figures.
 */
package dev.quanovan.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import dev.quanovan.render.metal.QueueTimings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Records each {@code encoder.submit()} and its fence waits into the queue timings. */
@Mixin(VulkanCommandEncoder.class)
public abstract class VulkanCommandEncoderSubmitMixin {
    /**
     * Shared by the two wrappers on the same encoder instance, and reset at the start of every
     * submit.
     */
    @Unique
    private long quanoVan$waitNanos;

    @WrapMethod(method = "submit")
    private void quanoVan$timeSubmit(final Operation<Void> original) {
        final long start = System.nanoTime();
        // Cleared first so waits from an earlier submit are not counted again. For example, a 5 ms
        // submit with waits of 1 ms and 2 ms reports 5 ms total and 3 ms waiting.
        this.quanoVan$waitNanos = 0L;
        try {
            original.call();
        } finally {
            // In finally, so a submit that throws is still reported.
            QueueTimings.submitted(System.nanoTime() - start, this.quanoVan$waitNanos);
        }
    }

    @WrapOperation(method = "submit", at = @At(
        value = "INVOKE",
        target = "Lcom/mojang/renderpearl/backend/vulkan/VulkanCommandEncoder;"
            + "awaitSubmitCompletion(JJ)Z"))
    private boolean quanoVan$timeFenceWait(
        final VulkanCommandEncoder encoder, final long submitIndex, final long timeout,
        final Operation<Boolean> original) {
        final long start = System.nanoTime();
        try {
            return original.call(encoder, submitIndex, timeout);
        } finally {
            // Added rather than assigned, because one submit may wait on a fence several times.
            this.quanoVan$waitNanos += System.nanoTime() - start;
        }
    }
}
