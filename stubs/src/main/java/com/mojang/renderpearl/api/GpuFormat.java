// Stand-in for the render library's texture formats, with the bytes each pixel takes.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4),
    DEPTH32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }
}
