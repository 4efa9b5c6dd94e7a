// Stand-in for the render library's render pass: it checks the pipelines, bindings and draws it is given.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    private final String label;
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        requireOpen();
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        requireOpen();
        if (texture.isClosed()) {
            throw new IllegalStateException("Texture bound to " + name + " is closed");
        }
    }

    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {
        requireOpen();
        if (pipeline == null) {
            throw new IllegalStateException("Draw without a pipeline in " + label);
        }
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Render pass " + label + " is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
