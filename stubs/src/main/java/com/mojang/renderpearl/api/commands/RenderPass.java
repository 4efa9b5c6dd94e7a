// Stand-in for the render library's render pass: it records the pipelines, bindings and draws it is given.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenderPass implements AutoCloseable {
    /** One recorded draw, with the pipeline and the textures bound at that moment. */
    public record Draw(CompiledRenderPipeline pipeline, Map<String, GpuTextureView> textures,
                       int vertices, int instances, int firstVertex, int firstInstance) {}

    private final String label;
    private final GpuTextureView color;
    private final GpuTextureView depth;
    private final List<Draw> draws = new ArrayList<>();
    private final Map<String, GpuTextureView> textures = new HashMap<>();
    private CompiledRenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label, GpuTextureView color, GpuTextureView depth) {
        this.label = label;
        this.color = color;
        this.depth = depth;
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
        textures.put(name, texture);
    }

    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {
        requireOpen();
        if (pipeline == null) {
            throw new IllegalStateException("Draw without a pipeline in " + label);
        }
        draws.add(new Draw(pipeline, Map.copyOf(textures), vertices, instances, firstVertex, firstInstance));
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("Render pass " + label + " is closed");
        }
    }

    public String label() {
        return label;
    }

    public GpuTextureView color() {
        return color;
    }

    public GpuTextureView depth() {
        return depth;
    }

    public List<Draw> draws() {
        return List.copyOf(draws);
    }

    @Override
    public void close() {
        closed = true;
    }
}
