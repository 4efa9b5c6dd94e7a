// Stand-in for a pipeline the device has compiled: the description with the shader sources it was built from.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline, String vertexSource, String fragmentSource) {
}
