// Stand-in for the render library's bind group layout: the named textures a pipeline samples.
package com.mojang.renderpearl.api.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> samplers) {
}
