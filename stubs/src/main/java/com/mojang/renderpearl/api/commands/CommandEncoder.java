// Stand-in for the render library's command encoder: it opens render passes and submits the frame.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public interface CommandEncoder {
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, GpuTextureView depth);

    /** Hands the recorded passes to the GPU queue. */
    void submit();
}
