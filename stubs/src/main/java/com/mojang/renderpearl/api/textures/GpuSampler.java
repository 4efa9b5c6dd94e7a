// Stand-in for the render library's sampler: how a pass reads a texture.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
