// Stand-in for the render library's Vulkan command encoder: passes are recorded as objects, and each
// submit waits, as the real one does, for the frame that used the same resources to complete, which
// here it already has.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public class VulkanCommandEncoder implements CommandEncoder {
    private static final int FRAMES_IN_FLIGHT = 2;

    private long submitted;
    private long completed;

    VulkanCommandEncoder() {
    }

    @Override
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, GpuTextureView depth) {
        return new RenderPass(label.get());
    }

    @Override
    public void submit() {
        submitted++;
        if (submitted > FRAMES_IN_FLIGHT) {
            awaitSubmitCompletion(submitted - FRAMES_IN_FLIGHT, Long.MAX_VALUE);
        }
        // Nothing runs on a GPU, so the submit is complete as soon as it is made.
        completed = submitted;
    }

    public boolean awaitSubmitCompletion(long submitIndex, long timeoutNanos) {
        return submitIndex <= completed;
    }
}
