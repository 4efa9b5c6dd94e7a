// Stand-in for the render library's colour target state: blending, format and write mask.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
}
