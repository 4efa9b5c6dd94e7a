// Stand-in for the render library's pipeline description, built with a builder from optional snippets.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/**
 * Holds a pipeline's settings, set through a Builder. builder() applies its snippets in argument
 * order, so a later snippet's non-null vertex shader or bind group layout replaces an earlier one,
 * and with* calls made afterwards override both. The topology starts as TRIANGLES, and build()
 * throws IllegalStateException unless a location and both shaders are set.
 */
public final class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final Identifier fragmentShader;
    private final BindGroupLayout bindGroupLayout;
    private final PrimitiveTopology topology;
    private final ColorTargetState colorTarget;
    private final DepthStencilState depthStencil;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.bindGroupLayout = builder.bindGroupLayout;
        this.topology = builder.topology;
        this.colorTarget = builder.colorTarget;
        this.depthStencil = builder.depthStencil;
    }

    /** A shared part of several pipelines, applied before the pipeline's own settings. */
    public record Snippet(String vertexShader, BindGroupLayout bindGroupLayout) {}

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            if (snippet.vertexShader() != null) builder.vertexShader = snippet.vertexShader();
            if (snippet.bindGroupLayout() != null) builder.bindGroupLayout = snippet.bindGroupLayout();
        }
        return builder;
    }

    /** The vertex shader, a path under the default namespace's shaders. */
    public String getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private Identifier fragmentShader;
        private BindGroupLayout bindGroupLayout;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private ColorTargetState colorTarget;
        private DepthStencilState depthStencil;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String vertexShader) {
            this.vertexShader = vertexShader;
            return this;
        }

        public Builder withFragmentShader(Identifier fragmentShader) {
            this.fragmentShader = fragmentShader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayout = layout;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTarget = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencil = state;
            return this;
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("A pipeline needs a location and both shaders");
            }
            return new RenderPipeline(this);
        }
    }
}
