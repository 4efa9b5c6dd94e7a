// Stand-in for the game's render system: the one GPU device, compiled pipelines (their shader sources
// found through the shader manager) and the sampler cache.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

public final class RenderSystem {
    private static volatile GpuDevice device;
    private static final ShaderManager SHADERS = new ShaderManager();
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new ConcurrentHashMap<>();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
        COMPILED.clear();
    }

    public static GpuDevice getDevice() {
        GpuDevice current = device;
        if (current == null) {
            throw new IllegalStateException("No GPU device: the renderer is not initialised");
        }
        return current;
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static ShaderManager getShaderManager() {
        return SHADERS;
    }

    /** Reads the shaders again on the next compile, as a resource reload does. */
    public static void reloadShaders() {
        SHADERS.reload();
        COMPILED.clear();
    }

    /** The pipeline compiled once per device; a missing shader fails here, as a failed compile would. */
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        getDevice();
        return COMPILED.computeIfAbsent(pipeline, p -> new CompiledRenderPipeline(p,
                SHADERS.getShader(Identifier.withDefaultNamespace(p.getVertexShader()), ShaderType.VERTEX),
                SHADERS.getShader(p.getFragmentShader(), ShaderType.FRAGMENT)));
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
