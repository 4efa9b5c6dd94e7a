// Stand-in for the render library's texture formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32_FLOAT
}
